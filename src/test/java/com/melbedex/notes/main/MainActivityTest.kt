/*
 * Exercises the main note list under Robolectric with a real NoteRepository. Notes are inserted
 * directly, and MainActivity is launched with a chosen Intent. Tests then act on the list, the
 * search view, the contextual delete and the password dialogs, and read back rows, toasts, started
 * intents and stored notes. Every repository write and launch is followed by settle(), so work
 * posted to the main looper finishes before the next assertion. Started editors are taken from the
 * activity shadow's queue of started intents, and each read consumes one entry.
 */
package com.melbedex.notes.main

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import com.google.android.gms.ads.AdView
import com.melbedex.notes.EditorActivity
import com.melbedex.notes.MainActivity
import com.melbedex.notes.OptionsActivity
import com.melbedex.notes.R
import com.melbedex.notes.billing.localdb.LocalBillingDb
import com.melbedex.notes.billing.localdb.Premium
import com.melbedex.notes.data.NoteRepository
import com.melbedex.notes.data.notedb.Note
import com.melbedex.notes.fragment.NoteListFragment
import com.melbedex.notes.resetSingletons
import com.melbedex.notes.settings.SettingsActivity
import com.melbedex.notes.settle
import com.melbedex.notes.util.Utility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val repository get() = NoteRepository.getInstance(app)

    @Before
    fun setUp() = resetSingletons()

    /**
     * Gives every note the same colour and no reminder, and returns the id the repository hands
     * back.
     */
    private fun insert(title: String, text: String = "", date: Long = 1000L, pin: Int = 0, password: String = ""): Long =
        // Settled, so one insert's reload posts before the next insert's can.
        repository.insert(Note(0, title, text, date, 0xFF2196F3.toInt(), password, 0L, null, null, pin)).also { settle() }

    /**
     * setup() takes the activity through creation to resume, and settle() then lets the first list
     * load arrive.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { settle() }

    private fun MainActivity.list() = findViewById<ListView>(R.id.note_list)

    /**
     * Builds each row through adapter.getView with no view to reuse, so every position is read,
     * including rows the list never laid out.
     */
    private fun MainActivity.titles(): List<String> {
        val list = list()
        return (0 until list.adapter.count).map {
            list.adapter.getView(it, null, list).findViewById<TextView>(R.id.note_title).text.toString()
        }
    }

    /**
     * Takes the next started activity off the queue, checks that it is the editor and returns its
     * note id. The default of -2 tells a missing extra apart from -1, which the tests expect for a
     * new note.
     */
    private fun MainActivity.startedEditorId(): Long {
        val started = shadowOf(this).nextStartedActivity
        assertEquals(EditorActivity::class.java.name, started.component!!.className)
        return started.getLongExtra(EditorActivity.EXTRA_NOTE_ID, -2L)
    }

    private fun fragment(activity: MainActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.note_list_container) as NoteListFragment

    /**
     * Depth-first search that returns the first EditText found, or null when there is none.
     */
    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findEditText(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    /**
     * Types the word into the latest password dialog and confirms it; settle() lets whatever the
     * check posts run.
     */
    private fun answerPassword(word: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        findEditText(dialog.window!!.decorView)!!.setText(word)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
    }

    private fun allNotes() = repository.searchNotes(Utility.defaultQuery.create())

    @Test
    fun listShowsPinnedFirstThenNewest() {
        // "pinned" has the oldest date yet must come first, and the others follow newest first:
        // 3000, then 1000.
        insert("old", date = 1000L)
        insert("new", date = 3000L)
        insert("pinned", date = 500L, pin = 1)
        val activity = launch()
        assertEquals(listOf("pinned", "new", "old"), activity.titles())
        // With rows present, the list's empty view is hidden.
        assertEquals(View.GONE, activity.list().emptyView.visibility)
    }

    @Test
    fun tapOnRowOpensThatNote() {
        insert("first")
        val id = insert("second", date = 2000L)
        val activity = launch()
        // Position 0 is the newer note (2000 ms against 1000 ms), so the editor should open on the
        // second insert's id.
        shadowOf(activity.list()).performItemClick(0)
        assertEquals(id, activity.startedEditorId())
    }

    @Test
    fun lockedNoteAsksForItsPassword() {
        val id = insert("locked", password = "secret")
        val activity = launch()

        shadowOf(activity.list()).performItemClick(0)
        answerPassword("wrong")
        // A wrong password only shows a toast, and the assertNull proves that no activity was
        // started.
        assertEquals(activity.getString(R.string.list_view_note_password_incorrect), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        // Tapping again reopens the dialog, and the right password now starts the editor on that
        // note.
        shadowOf(activity.list()).performItemClick(0)
        answerPassword("secret")
        assertEquals(id, activity.startedEditorId())
    }

    @Test
    fun masterPasswordClearsEveryPassword() {
        insert("a", password = "one")
        insert("b", password = "two", date = 2000L)
        val activity = launch()
        shadowOf(activity.list()).performItemClick(0)
        // The reset string is refused while no master password is set: the incorrect-password
        // toast appears and every note keeps its password.
        answerPassword(activity.getString(R.string.reset))
        assertEquals(activity.getString(R.string.list_view_note_password_incorrect), ShadowToast.getTextOfLatestToast())
        assertTrue(allNotes().none { it.password == "" })

        // Once a master password is stored, typing it at a locked note's prompt clears both notes'
        // passwords and shows the reset toast instead of opening the note.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(SettingsActivity.passwordPreferenceKey, "master").commit()
        shadowOf(activity.list()).performItemClick(0)
        answerPassword("master")
        assertEquals(activity.getString(R.string.list_view_note_password_reset), ShadowToast.getTextOfLatestToast())
        assertTrue(allNotes().all { it.password == "" })
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun searchFindsTitleOrTextAndClosingShowsAll() {
        insert("groceries", text = "milk")
        insert("ideas", text = "buy more milk", date = 2000L)
        insert("travel", date = 3000L)
        val activity = launch()
        // The search item sits on the support action bar's toolbar, which is found through
        // appcompat's action_bar id.
        val toolbar = activity.findViewById<androidx.appcompat.widget.Toolbar>(androidx.appcompat.R.id.action_bar)
        val search = toolbar.menu.findItem(R.id.action_search)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("milk", true)
        settle()
        assertEquals(listOf("ideas", "groceries"), activity.titles())
        // Collapsing the search view brings all three back in date order.
        search.collapseActionView()
        settle()
        assertEquals(listOf("travel", "ideas", "groceries"), activity.titles())
    }

    @Test
    fun deleteSelectedExportsThenDeletes() {
        insert("keep")
        insert("gone", text = "bye", date = 2000L)
        val activity = launch()
        // Position 0 is "gone", the newer note, and checking it is what the delete action works
        // on.
        activity.list().setItemChecked(0, true)
        // The contextual action is invoked on the fragment directly, with a null ActionMode and a
        // RoboMenuItem carrying action_delete_selected.
        fragment(activity).onActionItemClicked(null, RoboMenuItem(R.id.action_delete_selected))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(listOf("keep"), allNotes().map { it.title })
        assertEquals(listOf("keep"), activity.titles())
        // Deleting also broadcasts an app widget update.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE })
        // The export is a single .txt file somewhere under the deleted-notes folder of external
        // storage, so the whole tree is searched for it.
        val exports = File(android.os.Environment.getExternalStorageDirectory(), "Stylepad/deleted")
        val written = exports.walk().filter { it.isFile && it.name.endsWith(".txt") }.single()
        assertTrue(written.readText().contains("keep"))
    }

    @Test
    fun deleteWithoutWritableStorageDeletesNothing() {
        insert("stays")
        val activity = launch()
        // /dev/null is not a directory, so nothing can be created beneath it and the export can't
        // be written. The note must then survive the confirmed delete.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/dev/null/storage"))
        activity.list().setItemChecked(0, true)
        fragment(activity).onActionItemClicked(null, RoboMenuItem(R.id.action_delete_selected))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(listOf("stays"), allNotes().map { it.title })
    }

    @Test
    fun sharedTextBecomesANote() {
        // An ACTION_SEND of plain text at launch is stored straight away, with the subject as
        // title and the text as body.
        launch(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Shared").putExtra(Intent.EXTRA_TEXT, "from elsewhere"))
        val note = allNotes().single()
        assertEquals("Shared", note.title)
        assertEquals("from elsewhere", note.text)
    }

    @Test
    fun entriesOpenEditorAndOptions() {
        val activity = launch()
        shadowOf(activity).clickMenuItem(R.id.action_add)
        // The add item opens the editor with -1, the id for a new note.
        assertEquals(-1L, activity.startedEditorId())
        shadowOf(activity).clickMenuItem(R.id.action_options)
        assertEquals(OptionsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Widget intents are told apart by action: NEW_ACTION opens a blank editor, and
        // OPEN_ACTION forwards its note id extra.
        assertEquals(-1L, launch(Intent("com.example.notes.widget.NEW_ACTION")).startedEditorId())
        val id = insert("from widget")
        val opened = launch(Intent("com.example.notes.widget.OPEN_ACTION").putExtra("com.example.notes.EXTRA_NOTE_ID", id))
        assertEquals(id, opened.startedEditorId())
    }

    @Test
    fun adGoesOnlyForPremium() {
        val activity = launch()
        val ads = activity.findViewById<LinearLayout>(R.id.ad_container)
        // With no entitlement stored, the container holds the banner.
        assertTrue(ads.getChildAt(0) is AdView)
        val dao = LocalBillingDb.getDatabase(app).entitlementsDao
        // The entitlement is written on its own thread and joined before settle(10) runs.
        Thread { dao.insert(Premium(false)) }.apply { start(); join() }
        settle(10)
        // A non-premium row leaves the one banner in place, and a premium row removes it.
        assertEquals(1, ads.childCount)
        Thread { dao.insert(Premium(true)) }.apply { start(); join() }
        settle(10)
        assertEquals(0, ads.childCount)
    }

    @Test
    fun daoUpdateAndDeleteTouchOnlyTheirRow() {
        val first = insert("first")
        insert("second", date = 2000L)
        val note = allNotes().single { it.id.toLong() == first }
        // updateNote returns the number of rows changed, and only the row with the matching id is
        // renamed.
        assertEquals(1, repository.updateNote(Note(note.id, "renamed", "t", 1000L, 0, "", 0L, null, null, 0)))
        assertEquals(setOf("renamed", "second"), allNotes().map { it.title }.toSet())
        // deleteNotes likewise returns 1 and leaves the other row.
        assertEquals(1, repository.deleteNotes(allNotes().single { it.title == "second" }))
        assertEquals(listOf("renamed"), allNotes().map { it.title })
    }
}
