package com.melbedex.notes.fragment

import android.os.SystemClock
import android.view.View

class InfoReminderClickListener(private val fragment: InfoPagerFragment)
    : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.viewModel.clickEvent.value = true // Send an event to the ViewModel
        // Only click if time between last click and now is greater than 700 milliseconds
        if (SystemClock.elapsedRealtime() - fragment.lastClickTime < 700) return
        fragment.lastClickTime = SystemClock.elapsedRealtime()
        fragment.showDialog()
    }
}
