/*
 * Forwards every click to the given fragment's refreshPager, ignoring which view was clicked.
 */
package com.melbedex.notes.fragment

import android.view.View

/**
 * Refresh pager data on click
 */
internal class RefreshPagerClickListener(private val fragment: InfoPagerFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        fragment.refreshPager()
    }
}
