/*
 * Binds notes to list rows. getView reuses the recycled row the list passes in, finding its three
 * views through the ViewHolder kept in the row's tag, and inflates note_item only when no row is
 * given. Row ids come from each note's own id rather than its position.
 */
package com.melbedex.notes.recycler

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melbedex.notes.R
import com.melbedex.notes.data.notedb.Note
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * [ArrayAdapter] of notes: each row shows the note's title and date beside a bar in its colour.
 *
 * @param objects the notes, in the order the list shows them.
 */
class NoteAdapter(context: Context, objects: Array<Note>) : ArrayAdapter<Note>(context, 0, objects) {

    /**
     * Looks up the three views once per inflated row, so reused rows skip findViewById.
     */
    class ViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        val titleView: TextView = convertView.findViewById(R.id.note_title)
        val dateView: TextView = convertView.findViewById(R.id.note_date)
        val colorView: View = convertView.findViewById(R.id.note_color)
    }

    override fun getItemId(position: Int): Long = getItem(position)!!.id.toLong()

    /**
     * True because getItemId follows the note rather than its position in the array.
     */
    override fun hasStableIds(): Boolean = true

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        val itemView: View
        if (convertView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.note_item, parent, false)
            holder = ViewHolder(itemView)
            // Stored so that a recycled convertView hands back its holder in the else branch.
            itemView.tag = holder
        } else {
            itemView = convertView
            holder = itemView.tag as ViewHolder
        }

        val note = getItem(position)!!
        holder.titleView.text = note.title
        // Day, short month name and four-digit year, in the device's locale.
        holder.dateView.text = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(note.noteDate)
        holder.colorView.setBackgroundColor(note.noteColor)

        return itemView
    }
}
