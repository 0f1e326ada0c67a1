/*
 * On tap, shows the permission message and, while the fragment still has an activity, leaves the
 * screen through back navigation.
 */
package com.melbedex.notes.fragment

import android.view.View
import android.widget.Toast
import com.melbedex.notes.R

class PermissionDeniedListener(private val fragment: DrawingPagerFragment)
    : View.OnClickListener{
    override fun onClick(v: View?) {
        Toast.makeText(fragment.context,fragment.getString(R.string.pref_header_permission),Toast.LENGTH_LONG).show()
        if(fragment.activity!=null){
            fragment.requireActivity().onBackPressed()
        }
    }
}
