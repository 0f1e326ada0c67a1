package com.melbedex.notes.editor

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.melbedex.notes.EditorActivity
import com.melbedex.notes.data.NoteRepository
import com.melbedex.notes.data.notedb.Note
import com.melbedex.notes.settle
import com.melbedex.notes.util.Utility
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

val app get() = RuntimeEnvironment.getApplication()

fun addNote(note: Note): Long = NoteRepository.getInstance(app).insert(note).also { settle() }

fun notes(): List<Note> = NoteRepository.getInstance(app).searchNotes(Utility.defaultQuery.create())

/** Starts the editor as MainActivity does, and lets an existing note load. */
fun openEditor(id: Long = -1L, extras: Intent.() -> Unit = {}): ActivityController<EditorActivity> {
    val intent = Intent(app, EditorActivity::class.java).putExtra(EditorActivity.EXTRA_NOTE_ID, id).apply(extras)
    return Robolectric.buildActivity(EditorActivity::class.java, intent).setup().also {
        settle()
        // The pages drop taps within 700 ms of the clock's start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}

/** Clicks a button of the latest dialog; the dialog hands the click on through the main looper. */
fun clickDialog(which: Int) {
    (ShadowDialog.getLatestDialog() as android.app.Dialog).let {
        (it as? AlertDialog)?.getButton(which) ?: (it as android.app.AlertDialog).getButton(which)
    }.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun <T> find(v: View, c: Class<T>): T? = if (c.isInstance(v)) c.cast(v)
    else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), c) } }
