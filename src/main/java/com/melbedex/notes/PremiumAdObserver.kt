/*
 * Hides the ad view and removes it from its container once the observed premium record reports an
 * entitlement; a null record or a false entitlement leaves the ad in place.
 */
package com.melbedex.notes

import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import com.melbedex.notes.billing.localdb.Premium
import com.google.android.gms.ads.AdView

internal class PremiumAdObserver(
    val adView: AdView?,
    val adContainer: LinearLayout
) : Observer<Premium> {
    override fun onChanged(p: Premium?) {
        if (p?.entitled == true) {
            adView?.visibility = View.GONE
            adContainer.removeView(adView)
        }
    }
}
