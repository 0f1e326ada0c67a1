/*
 * Copies the entitlement flag from each non-null Premium update into the fragment's isPremium.
 */
package com.melbedex.notes.fragment

import androidx.lifecycle.Observer
import com.melbedex.notes.billing.localdb.Premium

class PremiumObserver2(val fragment: DrawingPagerFragment)
    : Observer<Premium> {

    override fun onChanged(t: Premium?) {
        if (t != null) {
            fragment.isPremium = t.entitled
        }
    }
}
