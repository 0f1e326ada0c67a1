/*
 * Fills a list or grid with colour swatches. Each row reuses or inflates the color_item layout,
 * keeps a ViewHolder in the row's tag, and sets the button's background to the colour string at
 * that position.
 */
package com.melbedex.notes.recycler

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.recyclerview.widget.RecyclerView
import com.melbedex.notes.R

/**
 * [ArrayAdapter] of colors.
 *
 * @param objects the array of colors to populate the list.
 */
class ColorAdapter(context: Context, vararg objects: String) : ArrayAdapter<String>(context, 0, objects) {

    class ViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        val colorButton: View = convertView.findViewById(R.id.color_button)
    }

    private val colors = objects

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        val itemView: View

        if (convertView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.color_item, parent, false)
            holder = ViewHolder(itemView)
            itemView.tag = holder
        } else {
            itemView = convertView
            holder = itemView.tag as ViewHolder
        }

        // The cast requires the button's background to be a GradientDrawable. Color.parseColor
        // throws IllegalArgumentException for a string it cannot parse, such as a malformed hex
        // code.
        val background = holder.colorButton.background as GradientDrawable
        background.setColor(Color.parseColor(colors[position]))

        return itemView
    }
}
