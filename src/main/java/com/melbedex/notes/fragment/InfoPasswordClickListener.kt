package com.melbedex.notes.fragment

import android.os.SystemClock
import android.view.View
import android.widget.Toast
import com.melbedex.notes.R

class InfoPasswordClickListener(
    private val fragment: InfoPagerFragment,
    private val enabled: Boolean,
    private val locked: Boolean
): View.OnClickListener {

    override fun onClick(v: View?) {
        fragment.viewModel.clickEvent.value = true // Send an event to the ViewModel
        // Only click if time between last click and now is greater than 700 milliseconds
        if (SystemClock.elapsedRealtime() - fragment.lastClickTime < 700) return
        fragment.lastClickTime = SystemClock.elapsedRealtime()
        // Passwords open only when enabled and not locked; otherwise a toast explains they are
        // disabled.
        if (enabled && !locked) fragment.openPasswords()
        else
            Toast.makeText(fragment.context, fragment
                .getString(R.string.pref_passwords_disabled), Toast.LENGTH_LONG).show()
    }
}
