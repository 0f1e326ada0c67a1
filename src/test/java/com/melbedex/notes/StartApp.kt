/*
 * Launches MainActivity through a launcher intent in Robolectric, lets its background loading
 * settle, prints the action bar title and then either the empty view's text or a "title | date"
 * line per row, and asserts the title and the empty view.
 */
package com.melbedex.notes

import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start (README): launches MainActivity as the launcher does, in Robolectric, on the
 * app's own database, and prints what its first screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Before
    fun setUp() = resetSingletons()

    @Test
    fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Lets the notes query and the updates it posts run before the list is read.
        settle()
        val title = activity.supportActionBar!!.title.toString()
        println("== $title ==")
        val list = activity.findViewById<ListView>(R.id.note_list)
        val adapter = list.adapter
        if (adapter == null || adapter.isEmpty) {
            println(activity.findViewById<TextView>(R.id.empty_view).text)
        } else {
            for (i in 0 until adapter.count) {
                val row = adapter.getView(i, null, list)
                println("${row.findViewById<TextView>(R.id.note_title).text} | ${row.findViewById<TextView>(R.id.note_date).text}")
            }
        }
        assertEquals(activity.getString(R.string.app_name), title)
        // The database is new after resetSingletons, so the list has no notes and its empty view
        // shows.
        assertEquals(View.VISIBLE, list.emptyView.visibility)
    }
}
