/*
 * Records the colour picked from a list by parsing the colour string at the tapped position into
 * the shared int holder.
 */
package com.melbedex.notes

import android.graphics.Color
import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

internal class ColorItemClickListener(
    val colorRef: Ref.IntRef,
    val colors: Array<String>
) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        colorRef.element = Color.parseColor(colors[position])
    }
}
