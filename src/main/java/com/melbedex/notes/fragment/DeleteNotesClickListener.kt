package com.melbedex.notes.fragment

import android.content.DialogInterface
import android.view.View
import com.melbedex.notes.R
import com.melbedex.notes.util.Utility
import com.google.android.material.snackbar.Snackbar
import java.util.Calendar

/**
 * Export and delete the notes in the list on click
 */
internal class DeleteNotesClickListener(private val fragment: NoteListFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Export the notes first
        val date = Calendar.getInstance().timeInMillis
        // The current time in milliseconds keeps each export name distinct.
        val modifiedName = fragment.getString(R.string.list_view_notes_deleted_name, date)
        val exportedPath = Utility.ExportUtil.exportFileToStylepad(modifiedName, fragment.requireActivity(), "deleted")

        // Both branches force-unwrap this, so the coordinator layout must exist.
        val view = fragment.activity?.findViewById<View>(R.id.coordinator_layout)
        // exportFileToStylepad returns this same permission string instead of a file name when
        // export fails, so the notes are deleted only after a successful export.
        if(exportedPath == fragment.resources.getString(R.string.pref_header_permission)) {
            // No permission
            Snackbar.make(view!!, fragment.getString(R.string.pref_header_permission), Snackbar.LENGTH_LONG)
                    .show()
        } else {
            // Delete the notes and show the result
            val deletedCount = fragment.viewModel.repository.deleteNotes(
                    *fragment.selectedNotes.toTypedArray())
            if (deletedCount > 0) Utility.sendWidgetUpdate(fragment.requireContext())
            Snackbar.make(
                    view!!,
                    fragment.getString(R.string.list_view_notes_delete_exported_name,
                            deletedCount, exportedPath),
                    Snackbar.LENGTH_LONG)
                    .show()
        }
    }
}
