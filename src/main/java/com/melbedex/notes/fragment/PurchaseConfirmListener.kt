/*
 * Confirming the purchase dialog closes it and starts a purchase of the first SKU in the
 * fragment's list.
 */
package com.melbedex.notes.fragment

import android.app.Activity
import android.content.DialogInterface
import android.widget.Toast
import com.melbedex.notes.R
import java.util.NoSuchElementException

class PurchaseConfirmListener(private val fragment: DrawingPagerFragment)
    : DialogInterface.OnClickListener  {
    override fun onClick(di: DialogInterface?, i: Int) {
        di!!.dismiss()
        // first() throws NoSuchElementException when skuList is empty, and the user then sees an
        // error toast.
        try{
            fragment.clipsViewModel
                .purchase(fragment.activity as Activity, fragment.skuList.first())
        }catch(e: NoSuchElementException){
            Toast.makeText(fragment.context,fragment.getString(R.string.error_occurred),Toast.LENGTH_LONG).show()
        }
    }
}
