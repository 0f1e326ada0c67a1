package com.melbedex.notes.fragment

import android.content.DialogInterface
import android.preference.PreferenceManager
import android.widget.EditText
import android.widget.Toast
import com.melbedex.notes.R
import com.melbedex.notes.settings.SettingsActivity

/**
 * A [DialogInterface.OnClickListener] that checks the entered password and selects the note in a [NoteListFragment],
 * or clears the passwords of all notes when the master password, once one is set, is entered.
 */
internal class NotePasswordListener
(private val fragment: NoteListFragment, private val expectedPassword: String, private val passwordInput: EditText, private val noteId: Long, private val position: Int) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, i: Int) {
        if (passwordInput.text.toString() == expectedPassword) {
            fragment.getCallback().selectNote(noteId)
            fragment.listView.setItemChecked(position, true)
        } else if (passwordInput.text.toString() == PreferenceManager.getDefaultSharedPreferences(fragment.requireContext())
                .getString(SettingsActivity.passwordPreferenceKey, null)) {
            // Clear the password of every note
            fragment.notes.forEach { note ->
                note.password = ""
            }

            if (fragment.viewModel.repository.updateNotes(*fragment.notes.toTypedArray()) == 0)
                Toast.makeText(fragment.context, fragment.getString(R.string.error_occurred), Toast.LENGTH_SHORT).show()
            else
                Toast.makeText(fragment.context, fragment.getString(R.string.list_view_note_password_reset), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(fragment.context, fragment.getString(R.string.list_view_note_password_incorrect), Toast.LENGTH_SHORT)
                .show()
            di?.dismiss()
        }
    }
}
