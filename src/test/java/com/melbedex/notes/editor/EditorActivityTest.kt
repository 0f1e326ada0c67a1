/*
 * Drives EditorActivity under Robolectric after resetSingletons: notes are stored with addNote,
 * the editor is opened new or on an id, menu items and dialog buttons are clicked, and notes()
 * reads back what the database holds. The tests cover typing and saving a new note, the
 * placeholder for an empty title, loading and keeping fields, pinning order, the discard question
 * on Back and cancel, deleting with an export, and that values put in ChangeNoteViewModel are what
 * saving writes.
 */
package com.melbedex.notes.editor

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.melbedex.notes.R
import com.melbedex.notes.data.ChangeNoteViewModel
import com.melbedex.notes.data.NoteRepository
import com.melbedex.notes.data.notedb.Note
import com.melbedex.notes.resetSingletons
import com.melbedex.notes.settle
import com.melbedex.notes.util.Utility.ByteArrayUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditorActivityTest {

    @Before
    fun setUp() = resetSingletons()

    /**
     * Every note from here has colour 0xFF4CAF50, password "pw", alarm 5000, one audio path
     * "/a.3gp" and one image path "/d.png" encoded with ByteArrayUtil, and pin status 0 unless
     * given.
     */
    private fun note(title: String, pin: Int = 0) = Note(title, "text of $title", 1000, 0xFF4CAF50.toInt(), "pw", 5000L,
        ByteArrayUtil.encodeStrings(arrayOf("/a.3gp")), ByteArrayUtil.encodeStrings(arrayOf("/d.png")), pin)

    @Test
    fun newNoteIsTypedSavedAndToldToTheWidgets() {
        val editor = openEditor { putExtra("cx", 10); putExtra("cy", 20) }.get()
        // A tap on the title is for typing it, even where a mail app is there
        val mail = ComponentName("mail.app", "mail.app.Compose")
        // A mailto handler is registered so the click has an app it could start; the assertion
        // below shows none is started.
        shadowOf(app.packageManager).addActivityIfNotPresent(mail)
        shadowOf(app.packageManager).addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SENDTO).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto") })
        editor.findViewById<EditText>(R.id.title_text).performClick()
        assertNull(shadowOf(editor).nextStartedActivity)
        editor.findViewById<EditText>(R.id.title_text).setText("Shopping")
        editor.findViewById<EditText>(R.id.the_notes_text).setText("milk & <eggs>\nbread")
        shadowOf(editor).clickMenuItem(R.id.action_save)

        // single() fails if the save wrote no note or more than one.
        val saved = notes().single()
        assertEquals("Shopping" to "milk & <eggs>\nbread", saved.title to saved.text)
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        assertTrue(editor.isFinishing)
        // Saving also broadcasts ACTION_APPWIDGET_UPDATE from the test application.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE })
    }

    @Test
    fun emptyTitleIsSavedAsUntitledAndShownEmpty() {
        val editor = openEditor().get()
        editor.findViewById<EditText>(R.id.the_notes_text).setText("no <title>")
        shadowOf(editor).clickMenuItem(R.id.action_save)
        val saved = notes().single()
        // An empty title is stored as the editor_insert_title_empty text, yet reopening shows an
        // empty title field rather than that text.
        assertEquals(app.getString(R.string.editor_insert_title_empty), saved.title)

        val reopened = openEditor(saved.id.toLong()).get()
        assertEquals("", reopened.findViewById<EditText>(R.id.title_text).text.toString())
        assertEquals("no <title>", reopened.findViewById<EditText>(R.id.the_notes_text).text.toString())
    }

    @Test
    fun editLoadsEveryFieldAndSavingKeepsTheOnesNotEdited() {
        val id = addNote(note("Plan"))
        val editor = openEditor(id).get()
        assertEquals("Plan", editor.findViewById<EditText>(R.id.title_text).text.toString())
        // The status bar takes the note's colour, and the password "pw" makes the note locked.
        assertEquals(0xFF4CAF50.toInt(), editor.window.statusBarColor)
        val model = ViewModelProviders.of(editor).get(ChangeNoteViewModel::class.java)
        assertEquals(true, model.lockedData.value)

        editor.findViewById<EditText>(R.id.the_notes_text).setText("new text")
        shadowOf(editor).clickMenuItem(R.id.action_save)
        val saved = notes().single()
        // Only the text was edited; id, title, colour, password, alarm and pin status come back
        // unchanged.
        assertEquals(listOf<Any?>(id.toInt(), "Plan", "new text", 0xFF4CAF50.toInt(), "pw", 5000L, 0),
            listOf(saved.id, saved.title, saved.text, saved.noteColor, saved.password, saved.alarmDate, saved.pinStatus))
        assertArrayEquals(arrayOf("/d.png"), ByteArrayUtil.decodeStrings(saved.images))
        assertArrayEquals(arrayOf("/a.3gp"), ByteArrayUtil.decodeStrings(saved.audio))
    }

    @Test
    fun pinningStoresPinStatusAndThePinnedNoteComesFirst() {
        addNote(note("Older"))
        val id = addNote(note("Pinned"))
        // Pin, then save, on one editor; settle lets the repository's notesLiveData take the new
        // order, with the later-added pinned note ahead of the older one.
        openEditor(id).get().also { shadowOf(it).clickMenuItem(R.id.action_pin) }.also { shadowOf(it).clickMenuItem(R.id.action_save) }
        settle()
        assertEquals(listOf("Pinned", "Older"), NoteRepository.getInstance(app).notesLiveData.value!!.map { it.title })
        assertEquals(1, notes().first { it.title == "Pinned" }.pinStatus)

        // Pinning a pinned note again and saving sets pinStatus back to 0.
        openEditor(id).get().also { shadowOf(it).clickMenuItem(R.id.action_pin) }.also { shadowOf(it).clickMenuItem(R.id.action_save) }
        assertEquals(0, notes().first { it.title == "Pinned" }.pinStatus)
    }

    @Test
    fun leavingWithEditsAsksAndDiscardingSavesNothing() {
        val id = addNote(note("Kept"))
        val clean = openEditor(id).get()
        // With no edits, Back finishes at once and shows no dialog.
        clean.onBackPressed()
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(clean.isFinishing)

        val editor = openEditor(id).get()
        editor.findViewById<EditText>(R.id.title_text).setText("Changed")
        editor.onBackPressed()
        // The positive button keeps the editor open; the negative one, pressed after a second
        // Back, discards the edits with RESULT_CANCELED and leaves the stored title.
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertFalse(editor.isFinishing)
        editor.onBackPressed()
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(editor.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).resultCode)
        assertEquals("Kept", notes().single().title)

        // The cancel action asks the same way.
        val cancelled = openEditor(id).get()
        cancelled.findViewById<EditText>(R.id.the_notes_text).setText("x")
        shadowOf(cancelled).clickMenuItem(R.id.action_cancel)
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(cancelled.isFinishing)
        assertEquals("text of Kept", notes().single().text)
    }

    @Test
    fun deleteExportsTheOpenNoteThenDeletesIt() {
        // The export writes to external storage, so the permission is granted first.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val id = addNote(note("Gone"))
        val editor = openEditor(id).get()
        shadowOf(editor).clickMenuItem(R.id.action_delete)
        // confirmDelete labels the positive button cancel, so the negative button is the one that
        // deletes.
        clickDialog(DialogInterface.BUTTON_NEGATIVE)

        assertTrue(notes().isEmpty())
        assertTrue(editor.isFinishing)
        val message = editor.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()
        // The snackbar text ends in " to " and the exported path; that file sits one folder below
        // Stylepad/deleted on external storage.
        val exported = File(message.substringAfter(" to "))
        assertEquals(File(Environment.getExternalStorageDirectory(), "Stylepad/deleted"), exported.parentFile!!.parentFile)
        assertTrue(exported.readText().contains("Gone") && exported.readText().contains("text of Gone"))

        // A never-saved note has nothing to delete, so Back still asks about its edits.
        val fresh = openEditor().get()
        fresh.findViewById<EditText>(R.id.the_notes_text).setText("half a thought")
        shadowOf(fresh).clickMenuItem(R.id.action_delete)
        // confirmDelete clears the dirty flag only when the note has an id, so after this Back
        // still stops at the unsaved-edits question.
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        fresh.onBackPressed()
        assertFalse(fresh.isFinishing)
    }

    @Test
    fun whatThePagesHoldIsWhatSavingWrites() {
        val id = addNote(note("Pages"))
        val editor = openEditor(id).get()
        val model = ViewModelProviders.of(editor).get(ChangeNoteViewModel::class.java)
        // As the drawing and audio pages do when they gain a file.
        model.drawingData.value = ByteArrayUtil.encodeStrings(arrayOf("/d.png", "/e.png"))
        model.audioData.value = ByteArrayUtil.encodeStrings(arrayOf("/a.3gp", "/b.3gp"))
        model.colorData.value = 0xFF795548.toInt()
        model.passwordData.value = "new"
        model.timestampData.value = 7000L
        shadowOf(editor).clickMenuItem(R.id.action_save)

        val saved = notes().single()
        assertArrayEquals(arrayOf("/d.png", "/e.png"), ByteArrayUtil.decodeStrings(saved.images))
        assertArrayEquals(arrayOf("/a.3gp", "/b.3gp"), ByteArrayUtil.decodeStrings(saved.audio))
        assertEquals(listOf<Any?>(0xFF795548.toInt(), "new", 7000L), listOf(saved.noteColor, saved.password, saved.alarmDate))
    }
}
