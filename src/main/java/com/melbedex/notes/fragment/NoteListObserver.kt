/*
 * Rebuilds the note list whenever the observed data changes: it stores the new list on the
 * fragment, wraps it in a fresh NoteAdapter and sets that adapter on the list view, and it ignores
 * null updates.
 */
package com.melbedex.notes.fragment

import androidx.lifecycle.Observer
import com.melbedex.notes.data.notedb.Note
import com.melbedex.notes.recycler.NoteAdapter

internal class NoteListObserver(private val noteListFragment: NoteListFragment) : Observer<List<Note>> {
    override fun onChanged(notes: List<Note>?) {
        if (notes != null) {
            noteListFragment.notes = notes
            noteListFragment.noteAdapter =
                NoteAdapter(noteListFragment.requireContext(), noteListFragment.notes.toTypedArray())
            noteListFragment.listView.adapter = noteListFragment.noteAdapter
        }
    }
}
