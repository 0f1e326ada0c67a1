/*
 * Shows a note's details, reminder and password state, and lets the user pick a reminder and type
 * a password. Details, reminder timestamp, modification time and lock mode live in the fragment
 * arguments; updateInfo writes them there and into fields, then redraws. Listener classes share
 * state through public members: viewModel carries clickEvent and savedTime, lastClickTime and
 * isLocked back the tap debounce and the lock, and password holds the typed text. refreshPager
 * draws the details and the reminder, refresh draws the password state and rebinds its button, and
 * both do nothing until onCreateView has found the views.
 */
package com.melbedex.notes.fragment

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.melbedex.notes.R
import com.melbedex.notes.getEditorViewModel
import com.melbedex.notes.settings.SettingsActivity
import com.melbedex.notes.util.Utility
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

/**
 * The editor's info page: the note's details, its reminder and its password.
 */
class InfoPagerFragment : Fragment() {

    /**
     * Fetched on first use, so the fragment must be attached to an activity by then.
     */
    val viewModel by lazy { getEditorViewModel(requireActivity()) }

    // Time of the last accepted tap, for the 700 ms debounce of the listeners.
    var lastClickTime: Long = 0

    // A locked page does not open the password dialog.
    var isLocked = false

    // The password typed in the dialog.
    var password = ""

    private var details = ""
    private var timestamp = 0L
    private var modified = 0L
    private var lockMode = 0

    private var detailsView: TextView? = null
    private var reminderView: TextView? = null
    private var passwordView: TextView? = null
    private var passwordButton: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            details = it.getString(ARG_DETAILS, "")
            timestamp = it.getLong(ARG_TIMESTAMP)
            modified = it.getLong(ARG_MODIFIED)
            lockMode = it.getInt(ARG_LOCK_MODE)
        }
        // Any nonzero lock mode starts the page locked; 0 leaves it unlocked.
        isLocked = lockMode != 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_info_page, container, false)
        detailsView = rootView.findViewById(R.id.info_details)
        reminderView = rootView.findViewById(R.id.info_reminder)
        passwordView = rootView.findViewById(R.id.info_password)
        passwordButton = rootView.findViewById(R.id.info_password_button)

        rootView.findViewById<View>(R.id.info_reminder_button).setOnClickListener(InfoReminderClickListener(this))
        reminderView?.setOnClickListener(RefreshPagerClickListener(this))
        passwordView?.setOnClickListener(InfoLockClickListener(this))
        rootView.findViewById<View>(R.id.info_reset_button).setOnClickListener {
            Utility.showAlertDialog(requireContext(), getString(R.string.editor_reset_message), getString(R.string.reset),
                getString(R.string.cancel), null, positiveButtonClickListener = ResetPagerClickListener(this))
        }
        // The redraws triggered from newInstance found no views, so the page is drawn here once
        // the views exist.
        refreshPager()
        refresh()
        return rootView
    }

    /**
     * isLocked is not recomputed from the new lock mode here; if arguments is null, only the
     * fields change.
     */
    fun updateInfo(details: String, timestamp: Long, modified: Long, lockMode: Int) {
        arguments?.apply {
            putString(ARG_DETAILS, details)
            putLong(ARG_TIMESTAMP, timestamp)
            putLong(ARG_MODIFIED, modified)
            putInt(ARG_LOCK_MODE, lockMode)
        }
        this.details = details
        this.timestamp = timestamp
        this.modified = modified
        this.lockMode = lockMode
        refreshPager()
        refresh()
    }

    /**
     * Asks for a date, then a time on that date; the chosen moment goes to savedTime.
     */
    fun showDialog() {
        // The pickers open on the current date and time; choosing a date keeps the current hour
        // and minute until the time picker sets them.
        val calendar = Calendar.getInstance()
        DatePickerDialog(requireContext(), DatePickerDialog.OnDateSetListener { _, year, month, day ->
            calendar.set(year, month, day)
            // The time picker opens in 24-hour mode; choosing 14:30 sets hour 14, minute 30 and
            // second 0 on the picked day, then savedTime and the reminder text update.
            TimePickerDialog(requireContext(), TimePickerDialog.OnTimeSetListener { _, hour, minute ->
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                calendar.set(Calendar.SECOND, 0)
                viewModel.savedTime.value = calendar.timeInMillis
                updatePager()
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show()
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    /**
     * Asks for the note's password; TextInputConfirmListener hands it to typedPassword.
     */
    fun openPasswords() {
        // The EditText goes to the listener so the listener can read its text when OK is pressed;
        // Cancel only closes the dialog.
        val input = EditText(requireContext())
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.editor_password_title)
            .setView(input)
            .setPositiveButton(R.string.ok, TextInputConfirmListener(this, input))
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Shows the password state and binds the password action to the settings' switch and the
     * lock. Before the view exists it does nothing.
     */
    fun refresh() {
        // Shows the set state when a password was typed on this page or the note already has a
        // lock mode.
        passwordView?.setText(if (password.isNotEmpty() || lockMode != 0) R.string.editor_password_set else R.string.editor_password_none)
        // A new listener is bound on each refresh so it holds the current password switch, false
        // when unset, and the current lock state.
        passwordButton?.setOnClickListener(InfoPasswordClickListener(this, PreferenceManager
            .getDefaultSharedPreferences(requireContext()).getBoolean(SettingsActivity.passwordSwitchKey, false), isLocked))
    }

    // Shows the details and the reminder as handed over by the pager, once the view exists.
    fun refreshPager() {
        // A modified time of 0 leaves the date part empty.
        detailsView?.text = getString(R.string.editor_info_details, details,
            if (modified > 0) DateFormat.getDateTimeInstance().format(Date(modified)) else "")
        // A timestamp of 0 shows the no-reminder text.
        reminderView?.text =
            if (timestamp > 0) DateFormat.getDateTimeInstance().format(Date(timestamp))
            else getString(R.string.editor_reminder_none)
    }

    // Shows the reminder last chosen or reset on this page.
    fun updatePager() {
        // Without a saved time, the current timestamp is kept.
        timestamp = viewModel.savedTime.value ?: timestamp
        refreshPager()
    }

    companion object {
        private const val ARG_DETAILS = "details"
        private const val ARG_TIMESTAMP = "timestamp"
        private const val ARG_MODIFIED = "modified"
        private const val ARG_LOCK_MODE = "lockMode"

        /**
         * arguments is set first so that updateInfo can write into it; the views do not exist yet,
         * so its redraws do nothing.
         */
        fun newInstance(details: String, timestamp: Long, modified: Long, lockMode: Int) = InfoPagerFragment().apply {
            arguments = Bundle()
            updateInfo(details, timestamp, modified, lockMode)
        }
    }
}
