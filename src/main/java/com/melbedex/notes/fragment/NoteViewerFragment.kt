package com.melbedex.notes.fragment

import android.os.Bundle
import android.content.DialogInterface
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.melbedex.notes.R
import com.melbedex.notes.data.NoteViewModel
import com.melbedex.notes.data.notedb.Note
import com.melbedex.notes.getEditorViewModel
import com.melbedex.notes.util.Utility

/**
 * A fragment without a view that holds the id of the note open in the editor and deletes it
 * through DeleteNoteListener once the user confirms.
 */
class NoteViewerFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getModel().selectedIdData.value = getNoteId()
    }

    fun getModel(): NoteViewModel = ViewModelProviders.of(requireActivity()).get(NoteViewModel::class.java)

    fun getNoteId(): Long = arguments?.getLong(ARG_NOTE_ID, -1L) ?: -1L

    fun findNoteOf(notes: List<Note>?, id: Int): Note? = notes?.find { it.id == id }

    /**
     * Asks before deleting. The deletion closes the editor, so the unsaved edits of a note that has
     * an id are dropped first; a never-saved note keeps the unsaved-edits question.
     */
    fun confirmDelete() {
        Utility.showAlertDialog(requireContext(), getString(R.string.editor_delete_message),
            getString(R.string.cancel), getString(R.string.editor_delete),
            DialogInterface.OnClickListener { di, i ->
                if (getNoteId() != -1L) getEditorViewModel(requireActivity()).dirtyFlag.value = false
                DeleteNoteListener(this).onClick(di, i)
            })
    }

    companion object {
        private const val ARG_NOTE_ID = "noteId"

        fun newInstance(noteId: Long) = NoteViewerFragment().apply {
            arguments = Bundle().apply { putLong(ARG_NOTE_ID, noteId) }
        }
    }
}
