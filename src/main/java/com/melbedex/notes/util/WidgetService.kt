package com.melbedex.notes.util

import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.melbedex.notes.R
import com.melbedex.notes.data.notedb.Note
import com.melbedex.notes.data.notedb.NoteDatabase

/**
 * Fills the widget's list with the notes, one row each, in the order of the app's list.
 */
class WidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = WidgetFactory(applicationContext)

    private class WidgetFactory(private val context: Context) : RemoteViewsFactory {
        private var notes: List<Note> = emptyList()

        override fun onCreate() {}

        // Called off the main thread when the list's data is said to have changed
        override fun onDataSetChanged() {
            notes = NoteDatabase.getDatabase(context).noteDao().queryNotes(Utility.defaultQuery.create())
        }

        override fun onDestroy() {}

        override fun getCount(): Int = notes.size

        override fun getViewAt(position: Int): RemoteViews =
            RemoteViews(context.packageName, R.layout.widget_item).apply {
                setTextViewText(R.id.widget_item_title, notes[position].title)
                // Merged into WidgetProvider's OPEN_ACTION template when the row is clicked
                setOnClickFillInIntent(
                    R.id.widget_item_title, Intent()
                        .putExtra("com.example.notes.EXTRA_NOTE_ID", notes[position].id.toLong())
                        .putExtra("com.example.notes.EXTRA_ITEM", position)
                )
            }

        override fun getLoadingView(): RemoteViews? = null

        override fun getViewTypeCount(): Int = 1

        override fun getItemId(position: Int): Long = notes[position].id.toLong()

        override fun hasStableIds(): Boolean = true
    }
}
