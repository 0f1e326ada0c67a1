package com.melbedex.notes.fragment

import android.os.SystemClock
import android.view.View

class InfoLockClickListener(private val fragment: InfoPagerFragment)
    : View.OnClickListener {
    // Only click if time between last click and now is greater than 700 milliseconds
    override fun onClick(v: View?) {
        // The event fires on every tap, even one dropped by the debounce below.
        fragment.viewModel.clickEvent.value = true
        // A tap within 700 ms of the last accepted one is ignored.
        if (SystemClock.elapsedRealtime() - fragment.lastClickTime < 700) return
        fragment.lastClickTime = SystemClock.elapsedRealtime()
        fragment.isLocked = true
    }
}
