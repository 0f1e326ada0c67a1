/*
 * Checks the home-screen widget: its layout, the rows its list factory builds, the intents its
 * buttons and rows start, and that saving or deleting notes reaches the list. A custom shadow of
 * AppWidgetManager records the last notifyAppWidgetViewDataChanged call in the companion field
 * changed, which setUp clears along with the app singletons. Rows come from WidgetService's
 * factory, which is loaded on a worker thread, and are applied to real views so their text and
 * fill-in intents can be read.
 */
package com.melbedex.notes.options

import android.appwidget.AppWidgetManager
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.os.Looper
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import android.widget.TextView
import com.melbedex.notes.MainActivity
import com.melbedex.notes.R
import com.melbedex.notes.data.NoteRepository
import com.melbedex.notes.data.notedb.Note
import com.melbedex.notes.editor.clickDialog
import com.melbedex.notes.editor.openEditor
import com.melbedex.notes.resetSingletons
import com.melbedex.notes.util.Utility
import com.melbedex.notes.util.WidgetProvider
import com.melbedex.notes.util.WidgetService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WidgetTest.RecordingWidgetManager::class])
class WidgetTest {
    /** Records what the provider tells the manager, which Robolectric's shadow drops. */
    @Implements(AppWidgetManager::class)
    class RecordingWidgetManager : ShadowAppWidgetManager() {
        /**
         * Replaces the manager's method for the whole test run. It keeps only the latest call, so
         * tests clear changed before the step they check.
         */
        @Implementation
        fun notifyAppWidgetViewDataChanged(ids: IntArray, viewId: Int) {
            changed = ids to viewId
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val manager = shadowOf(AppWidgetManager.getInstance(app))

    @Before
    fun setUp() {
        resetSingletons()
        // changed lives in the companion and is shared across tests, so it has to be cleared here.
        changed = null
    }

    /**
     * Notes get an empty body and colour 0; only the title, date and pin vary between tests.
     */
    private fun addNote(title: String, date: Long, pin: Int) =
        NoteRepository.getInstance(app).insert(Note(title, "", date, 0, pin))

    /** The factory as the widget host gets it; the host loads it off the main thread. */
    private fun loadedFactory(): RemoteViewsService.RemoteViewsFactory =
        Robolectric.buildService(WidgetService::class.java).create().get().onGetViewFactory(Intent()).also {
            // join blocks until the load has finished, so count and the rows are ready by the time
            // the factory is returned.
            Thread { it.onDataSetChanged() }.apply { start(); join() }
        }

    @Test
    fun listShowsOneRowPerNoteInListOrder() {
        // Dates 1000, 500 and 2000 with only the 500 note pinned give the expected order: pinned
        // first, then newest first, so new (2000) comes before old (1000).
        addNote("old", 1000, 0)
        val pinnedId = addNote("pinned", 500, 1)
        addNote("new", 2000, 0)
        // createWidget runs the provider's update for a new widget id, and getViewFor returns the
        // views it set.
        val view = manager.getViewFor(manager.createWidget(WidgetProvider::class.java, R.layout.widget_main))
        assertEquals("Notes", view.findViewById<TextView>(R.id.widget_title).text.toString())
        assertEquals(R.id.empty_view, view.findViewById<ListView>(R.id.widget_list).emptyView.id)

        val factory = loadedFactory()
        // Applied as the host's list applies its rows
        val rows = (0 until factory.count).map {
            factory.getViewAt(it).apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(app, FrameLayout(app))
        }
        assertEquals(listOf("pinned", "new", "old"), rows.map { (it as TextView).text.toString() })
        // The row's fill-in response is stored as a view tag under the framework's fillInIntent
        // id, which is looked up by name; getLaunchOptions gives back the intent it carries.
        val response = rows[0].getTag(Resources.getSystem().getIdentifier("fillInIntent", "id", "android"))
        val fillIn = (response as RemoteViews.RemoteResponse).getLaunchOptions(rows[0]).first
        // The row carries its note's id and its position, which is 0 for the pinned first row.
        assertEquals(pinnedId, fillIn.getLongExtra("com.example.notes.EXTRA_NOTE_ID", -1))
        assertEquals(0, fillIn.getIntExtra("com.example.notes.EXTRA_ITEM", -1))
    }

    @Test
    fun rowClickStartsMainActivityOnThatNote() {
        // Calls onReceive directly with the open action; the provider has to start MainActivity
        // with that same action and both extras.
        WidgetProvider().onReceive(app, Intent(app, WidgetProvider::class.java)
            .setAction("com.example.notes.widget.OPEN_ACTION")
            .putExtra("com.example.notes.EXTRA_NOTE_ID", 7L).putExtra("com.example.notes.EXTRA_ITEM", 2))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("com.example.notes.widget.OPEN_ACTION", started.action)
        assertEquals(7L, started.getLongExtra("com.example.notes.EXTRA_NOTE_ID", -1))
        assertEquals(2, started.getIntExtra("com.example.notes.EXTRA_ITEM", -1))
    }

    @Test
    fun plusButtonStartsMainActivityForANewNote() {
        val view = manager.getViewFor(manager.createWidget(WidgetProvider::class.java, R.layout.widget_main))
        // The plus button starts MainActivity with the new-note action.
        view.findViewById<android.view.View>(R.id.widget_button).performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("com.example.notes.widget.NEW_ACTION", started.action)
    }

    @Test
    fun widgetUpdateReloadsTheList() {
        val widgetId = manager.createWidget(WidgetProvider::class.java, R.layout.widget_main)
        val factory = loadedFactory()
        // No notes exist yet, so the loaded factory starts empty.
        assertEquals(0, factory.count)
        val id = addNote("saved", 1000, 0)
        // sendWidgetUpdate reaches the provider, whose notify call is recorded; the record has to
        // name the one widget and the list view.
        Utility.sendWidgetUpdate(app)
        shadowOf(Looper.getMainLooper()).idle()
        assertArrayEquals(intArrayOf(widgetId), changed!!.first)
        assertEquals(R.id.widget_list, changed!!.second)
        // The factory reloads only when asked, so onDataSetChanged runs again before the new note
        // can be counted.
        Thread { factory.onDataSetChanged() }.apply { start(); join() }
        assertEquals(1, factory.count)

        // Deleting the open note in the editor tells the widget too
        changed = null
        shadowOf(openEditor(id).get()).clickMenuItem(R.id.action_delete)
        // In this dialog the negative button deletes: afterwards the widget is notified and the
        // reloaded list is empty.
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertArrayEquals(intArrayOf(widgetId), changed!!.first)
        Thread { factory.onDataSetChanged() }.apply { start(); join() }
        assertEquals(0, factory.count)
    }

    companion object {
        /**
         * Static, so the shadow, which the test does not construct, can pass its record to the
         * test.
         */
        var changed: Pair<IntArray, Int>? = null
    }
}
