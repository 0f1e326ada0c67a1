package com.melbedex.notes.fragment

import android.content.DialogInterface
import android.widget.Toast
import com.melbedex.notes.R
import com.melbedex.notes.util.Utility
import com.google.android.material.snackbar.Snackbar
import java.util.Calendar

/**
 * The [DialogInterface.OnClickListener] that deletes the viewed note
 * when a user confirms.
 */
internal class DeleteNoteListener(private val fragment: NoteViewerFragment) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        // Delete the note you're viewing.
        val noteID = fragment.getModel().selectedIdData.value
        if (noteID != null && noteID.toInt() == -1)
            return//disable impossible delete

        // Export note first before delete
        val exportedFilename = Utility.ExportUtil.exportDeletedNote(
            fragment.getString(R.string.list_view_note_deleted_name, Calendar.getInstance().timeInMillis),
            fragment.requireActivity(), fragment.getNoteId()
        )

        // Delete the note.
        val notes = fragment.getModel().notesData.value
        val noteToBeDeleted = fragment.findNoteOf(notes, fragment.getNoteId().toInt())
        val rowsDeleted: Int = noteToBeDeleted?.let { fragment.getModel().repository.deleteNotes(it) } ?: 0

        // Show a message depending on whether or not the note was deleted successfully.
        if (rowsDeleted == 0) {
            // If no rows were deleted, then there was an error with the delete.
            Toast.makeText(fragment.context, fragment.getString(R.string.editor_delete_note_failed), Toast.LENGTH_SHORT).show()
        } else {
            // Otherwise, the delete was successful and we can display a snackbar.
            val message =
                if (!exportedFilename.isNullOrBlank()) {
                    fragment.getString(R.string.editor_delete_note_successful, exportedFilename)
                } else {
                    fragment.getString(R.string.pref_header_permission)
                }

            Snackbar.make(fragment.activity!!.findViewById(R.id.coordinator_layout), message, Snackbar.LENGTH_LONG).show()
            Utility.sendWidgetUpdate(fragment.requireContext())
        }

        // Close the activity.
        fragment.activity?.onBackPressed()
    }
}
