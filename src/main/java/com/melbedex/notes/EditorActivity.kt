/*
 * Edits one note, keeping its fields in plain properties of the activity that saveNote reads.
 * onCreate forwards the pages' events from EditorViewModel into ChangeNoteViewModel, whose values
 * then reach those properties through the setters at the end of this file. Each setter also marks
 * the note edited when the activity is resumed. For an existing note, the pager is built only
 * after the repository delivers the note and loadNote fills the model. Saving inserts or updates
 * the row, then sets or cancels the note's AlarmReceiver broadcast.
 */
package com.melbedex.notes

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewAnimationUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.melbedex.notes.data.ChangeNoteViewModel
import com.melbedex.notes.data.NoteRepository
import com.melbedex.notes.data.notedb.Note
import com.melbedex.notes.fragment.NoteViewerFragment
import com.melbedex.notes.recycler.EditorPagerAdapter
import com.melbedex.notes.util.AlarmReceiver
import com.melbedex.notes.util.Utility
import kotlin.math.hypot

/**
 * Creates a note, or edits the one whose id comes in EXTRA_NOTE_ID. The pages write into
 * ChangeNoteViewModel; the Editor*Observer classes copy each field into this activity, and saving
 * writes those fields.
 */
class EditorActivity : AppCompatActivity() {

    companion object {
        // A Long extra; absent or -1 opens an empty new note.
        const val EXTRA_NOTE_ID = "noteId"
        /**
         * Tag of the NoteViewerFragment added without a container. It lets onCreate find the
         * restored fragment after recreation, and lets the delete action reach it.
         */
        private const val VIEWER_TAG = "noteViewer"
    }

    /**
     * Current values of the note, read by saveNote and onCreateOptionsMenu; they change only
     * through the setters at the end of this file.
     */
    var noteTitle = ""
    var noteText = ""
    var notePassword = ""
    var noteColor = 0
    var noteAlarm = 0L
    var notePinned = false
    var noteDrawing: ByteArray? = null
    var noteAudio: ByteArray? = null

    /**
     * Stays -1 until saveNote inserts the note and stores the returned id, which the reminder then
     * uses.
     */
    private var noteId = -1L
    private lateinit var noteModel: ChangeNoteViewModel
    private lateinit var pager: ViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editor)
        pager = findViewById(R.id.editor_pager)
        noteId = intent.getLongExtra(EXTRA_NOTE_ID, -1L)

        // The view model is scoped to this activity, so after a rotation it still holds the loaded
        // note, and isLoaded lets the pager be built at once.
        noteModel = ViewModelProviders.of(this).get(ChangeNoteViewModel::class.java)
        noteModel.titleData.observe(this, EditorNameObserver(this))
        noteModel.contentData.observe(this, EditorTextObserver(this))
        noteModel.passwordData.observe(this, EditorPasswordObserver(this))
        noteModel.colorData.observe(this, EditorColorObserver(this))
        noteModel.timestampData.observe(this, EditorAlarmObserver(this))
        noteModel.pinnedData.observe(this, EditorPinnedObserver(this))
        noteModel.drawingData.observe(this, EditorDrawingObserver(this))
        noteModel.audioData.observe(this, EditorAudioObserver(this))

        // The pages' taps count as edits; the chosen reminder and note password go to the note.
        val editorModel = getEditorViewModel(this)
        editorModel.clickEvent.observe(this, Observer { if (it == true) editorModel.dirtyFlag.value = true })
        editorModel.savedTime.observe(this, Observer { noteModel.timestampData.value = it })
        editorModel.typedPassword.observe(this, Observer { noteModel.passwordData.value = it })

        // After recreation the fragment manager restores the old viewer, so adding another would
        // leave two fragments under one tag.
        if (supportFragmentManager.findFragmentByTag(VIEWER_TAG) == null)
            supportFragmentManager.beginTransaction().add(NoteViewerFragment.newInstance(noteId), VIEWER_TAG).commit()

        if (noteId == -1L || noteModel.isLoaded()) {
            // Only an unset colour gets the default, so a colour chosen before a rotation is kept.
            if (noteModel.colorData.value == null)
                noteModel.colorData.value = ContextCompat.getColor(this, R.color.blue_note)
            pager.adapter = EditorPagerAdapter(supportFragmentManager, this)
            // The reveal runs on first creation only, not after a rotation, and is posted to the
            // pager because revealEditor needs its width and height.
            if (savedInstanceState == null)
                pager.post(RevealAnimationRunnable(this, pager))
        } else {
            // The pages are made once the note is loaded, so each starts with its field.
            NoteRepository.getInstance(application).getNoteById(noteId).observe(this, Observer { note ->
                if (note != null && !noteModel.isLoaded()) {
                    noteModel.loadNote(note)
                    // loadNote sets the model's values, and if the editor is already resumed the
                    // setters mark it edited, so the flag is cleared again. The isLoaded check
                    // keeps later emissions of the note from overwriting edits.
                    editorModel.dirtyFlag.value = false
                    pager.adapter = EditorPagerAdapter(supportFragmentManager, this)
                }
            })
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_editor, menu)
        menu.findItem(R.id.action_pin).isChecked = notePinned
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_save -> saveNote()
            // The flip goes through the model, whose observer calls setPinned, which invalidates
            // the menu so onCreateOptionsMenu redraws the check.
            R.id.action_pin -> noteModel.pinnedData.value = !notePinned
            // The cast holds because onCreate makes sure a NoteViewerFragment exists under this
            // tag.
            R.id.action_delete -> (supportFragmentManager.findFragmentByTag(VIEWER_TAG) as NoteViewerFragment).confirmDelete()
            // Without unsaved edits, the listener runs at once with no dialog.
            R.id.action_cancel ->
                if (getEditorViewModel(this).dirtyFlag.value == true) askDiscard(CancelEditorListener(this))
                else CancelEditorListener(this).onClick(null, 0)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onBackPressed() {
        if (getEditorViewModel(this).dirtyFlag.value == true) askDiscard(DiscardEditorListener(this))
        else super.onBackPressed()
    }

    // The positive button keeps editing; the negative one runs the discard listener.
    private fun askDiscard(listener: DialogInterface.OnClickListener) =
        Utility.showAlertDialog(this, getString(R.string.editor_unsaved_message),
            getString(R.string.editor_keep_editing), getString(R.string.editor_discard), listener)

    /**
     * Inserts a new note or updates the open one, sets or cancels its reminder when the info
     * page changed it, tells the widgets, and finishes with RESULT_OK.
     */
    private fun saveNote() {
        // An empty title is replaced only in the saved row; noteTitle itself stays empty.
        val title = if (noteTitle.isEmpty()) getString(R.string.editor_insert_title_empty) else noteTitle
        val pin = if (notePinned) 1 else 0
        val repository = NoteRepository.getInstance(application)
        if (noteId == -1L)
            noteId = repository.insert(Note(title, noteText, System.currentTimeMillis(), noteColor, notePassword, noteAlarm, noteAudio, noteDrawing, pin))
        else
            repository.updateNote(Note(noteId.toInt(), title, noteText, System.currentTimeMillis(), noteColor, notePassword, noteAlarm, noteAudio, noteDrawing, pin))

        val editorModel = getEditorViewModel(this)
        // The reminder is touched only when the info page chose a time or asked for a reset;
        // otherwise an alarm already set for the note is left as it is.
        if (editorModel.savedTime.value != null || editorModel.resetRequested.value == true) {
            val alarmIntent = Intent(this, AlarmReceiver::class.java)
                .putExtra(getString(R.string.note_alarm), noteId.toInt())
                .putExtra(getString(R.string.note_title), title)
                .putExtra(getString(R.string.note_text), noteText)
                .putExtra(getString(R.string.note_color), noteColor)
            // The note id is the request code, and PendingIntent matching ignores extras, so a
            // later save of the same note reaches the same broadcast to replace or cancel it.
            val pendingIntent = PendingIntent.getBroadcast(this, noteId.toInt(), alarmIntent, 0)
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // A positive noteAlarm is a wall-clock time in milliseconds that wakes the device; 0
            // or less cancels the broadcast.
            if (noteAlarm > 0) alarmManager.set(AlarmManager.RTC_WAKEUP, noteAlarm, pendingIntent)
            else alarmManager.cancel(pendingIntent)
        }

        Utility.sendWidgetUpdate(this)
        editorModel.dirtyFlag.value = false
        setResult(RESULT_OK)
        finish()
    }
}

/**
 * ViewModelProviders keys the instance to the activity, so the activity and every fragment that
 * passes it share one EditorViewModel.
 */
fun getEditorViewModel(a: FragmentActivity): EditorViewModel =
    ViewModelProviders.of(a).get(EditorViewModel::class.java)

// Values set once the editor is resumed are edits; those delivered while it starts are not.
private fun markEdited(a: EditorActivity) {
    if (a.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        getEditorViewModel(a).dirtyFlag.value = true
}

fun setName(a: EditorActivity, name: String) { a.noteTitle = name; markEdited(a) }

fun setText(a: EditorActivity, text: String) { a.noteText = text; markEdited(a) }

fun setPassword(a: EditorActivity, password: String) { a.notePassword = password; markEdited(a) }

fun setAlarm(a: EditorActivity, alarm: Long) { a.noteAlarm = alarm; markEdited(a) }

fun setDrawing(a: EditorActivity, drawing: ByteArray) { a.noteDrawing = drawing; markEdited(a) }

fun setAudio(a: EditorActivity, audio: ByteArray) { a.noteAudio = audio; markEdited(a) }

fun setColor(a: EditorActivity, color: Int) {
    a.noteColor = color
    Utility.applyStatusBar(a, a.window, color)
    markEdited(a)
}

fun setPinned(a: EditorActivity, pinned: Boolean) {
    a.notePinned = pinned
    a.invalidateOptionsMenu()
    markEdited(a)
}

// Grows the editor out of the point (cx, cy) it was opened from.
fun revealEditor(a: EditorActivity, view: View, cx: Int, cy: Int) {
    // The radius is the view's diagonal, so from any start point inside the view the final circle
    // covers it. For example, 1080 by 1920 gives about 2203.
    val radius = hypot(view.width.toDouble(), view.height.toDouble()).toFloat()
    ViewAnimationUtils.createCircularReveal(view, cx, cy, 0f, radius).start()
}
