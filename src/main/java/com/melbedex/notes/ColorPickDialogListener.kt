/*
 * When the dialog button is pressed, applies the colour held in the int holder to the drawing
 * view; a null dialog or absent view does nothing.
 */
package com.melbedex.notes

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

internal class ColorPickDialogListener(
    val activity: DrawingActivity,
    val colorRef: Ref.IntRef
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, which: Int) {
        if (di != null) {
            getDrawView(activity)?.setColor(colorRef.element)
        }
    }
}
