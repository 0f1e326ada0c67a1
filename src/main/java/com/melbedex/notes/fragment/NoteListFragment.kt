/*
 * Shows the notes of the activity-scoped NoteViewModel in a ListView whose positions map
 * one-to-one onto the notes field. notesData is observed for the view's lifetime through
 * NoteListObserver, which is handed this fragment. A row tap reads notes at the tapped position
 * and either calls the activity's selectNote or builds a password dialog whose OK button goes to
 * NotePasswordListener. Checked rows form the modal selection, and the delete action hands this
 * fragment to DeleteNotesClickListener after a confirmation dialog.
 */
package com.melbedex.notes.fragment

import android.os.Bundle
import android.text.InputType
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.melbedex.notes.R
import com.melbedex.notes.data.NoteViewModel
import com.melbedex.notes.data.notedb.Note
import com.melbedex.notes.recycler.NoteAdapter
import com.melbedex.notes.util.Utility

/**
 * The list of notes. A tap opens a note through the activity's [Callback], asking first for the
 * password of a locked note; a long press starts selecting notes to export and delete.
 */
class NoteListFragment : Fragment(), AdapterView.OnItemClickListener, AbsListView.MultiChoiceModeListener {

    /**
     * Implemented by the hosting activity.
     */
    interface Callback {
        fun selectNote(id: Long)
    }

    /**
     * Indexed by list position in onItemClick and selectedNotes, so it has to hold the adapter's
     * notes in the same order; it starts empty.
     */
    var notes: List<Note> = emptyList()
    var noteAdapter: NoteAdapter? = null
    /**
     * Set in onCreateView; reading selectedNotes before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listView: ListView
    lateinit var viewModel: NoteViewModel

    /**
     * The notes whose rows are checked, in list order.
     */
    val selectedNotes: List<Note>
        get() = notes.filterIndexed { position, _ -> listView.isItemChecked(position) }

    /**
     * Throws ClassCastException when the hosting activity does not implement Callback.
     */
    fun getCallback(): Callback = requireActivity() as Callback

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_note_list, container, false)
        listView = rootView.findViewById(R.id.note_list)
        // ListView shows this view in place of rows while its adapter is null or empty.
        listView.emptyView = rootView.findViewById(R.id.empty_view)
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE_MODAL
        listView.setMultiChoiceModeListener(this)
        listView.onItemClickListener = this
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(requireActivity()).get(NoteViewModel::class.java)
        // Tied to the view's lifecycle, so observing stops when the view is destroyed and a
        // recreated view registers a new observer.
        viewModel.notesData.observe(viewLifecycleOwner, NoteListObserver(this))
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        openNote(notes[position], position)
    }

    /**
     * Opens the note, or asks for its password first when it has one.
     */
    fun openNote(note: Note, position: Int) {
        val password = note.password
        // A null or empty password opens the note at once, with no dialog.
        if (password.isNullOrEmpty()) {
            getCallback().selectNote(note.id.toLong())
            return
        }
        val passwordInput = EditText(requireContext())
        // The password variation masks the typed characters.
        passwordInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        AlertDialog.Builder(requireContext())
            .setTitle(note.title)
            .setView(passwordInput)
            .setPositiveButton(R.string.ok, NotePasswordListener(this, password, passwordInput, note.id.toLong(), position))
            .setNegativeButton(R.string.cancel, DismissDialogListener)
            .show()
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        mode.menuInflater.inflate(R.menu.menu_list_selection, menu)
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
        // Any other item returns false, leaving it unhandled here.
        if (item.itemId != R.id.action_delete_selected) return false
        // Nothing is deleted at this point; only the positive button's DeleteNotesClickListener
        // acts, and it is given this fragment.
        Utility.showAlertDialog(
            requireContext(), getString(R.string.list_view_delete_confirm), getString(R.string.ok),
            getString(R.string.cancel), DismissDialogListener,
            positiveButtonClickListener = DeleteNotesClickListener(this)
        )
        return true
    }

    /**
     * Checks are not tracked here; selectedNotes reads them from the list when needed.
     */
    override fun onItemCheckedStateChanged(mode: ActionMode, position: Int, id: Long, checked: Boolean) {}

    override fun onDestroyActionMode(mode: ActionMode) {}
}
