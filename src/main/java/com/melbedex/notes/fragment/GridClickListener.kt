/*
 * Shows the purchase offer when the grid has no children or is null and the user is not premium;
 * otherwise opens ViewDialog.
 */
package com.melbedex.notes.fragment

import android.view.View

class GridClickListener(val fragment: DrawingPagerFragment): View.OnClickListener {
    override fun onClick(v: View) {
        if (fragment.gridView?.childCount ?: 0 <= 0 && !fragment.isPremium) {
            fragment.showPurchaseDialog()
        } else fragment.ViewDialog().show(fragment.activity!!)
    }
}
