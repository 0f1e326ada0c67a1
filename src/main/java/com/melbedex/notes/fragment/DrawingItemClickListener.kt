/*
 * Opens the drawing editor when a grid item is tapped, passing the fragment's note colour and
 * drawing, plus the tapped position as the drawing ID.
 */
package com.melbedex.notes.fragment

import android.content.Intent
import android.view.View
import android.widget.AdapterView
import com.melbedex.notes.DrawingActivity

class DrawingItemClickListener(private val fragment: DrawingPagerFragment)
    : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Start DrawingActivity using an intent with the noteColor as extra
        val intent = Intent(fragment.context, DrawingActivity::class.java)
        intent.putExtra("noteColor", fragment.noteColor)
        intent.putExtra("noteDrawing", fragment.noteDrawing)
        intent.putExtra("noteDrawingID", position)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // The result comes back to the fragment under request code 32.
        fragment.startActivityForResult(intent, 32)
    }
}
