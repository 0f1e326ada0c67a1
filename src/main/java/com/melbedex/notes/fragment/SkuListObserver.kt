/*
 * Stores each non-null SKU details list in the fragment, where purchase confirmation takes its
 * first entry.
 */
package com.melbedex.notes.fragment

import androidx.lifecycle.Observer
import com.melbedex.notes.billing.localdb.AugmentedSkuDetails

class SkuListObserver(val fragment: DrawingPagerFragment): Observer<List<AugmentedSkuDetails>> {
    override fun onChanged(t: List<AugmentedSkuDetails>?) {
        if (t != null) {
            fragment.skuList = t
        }
    }
}
