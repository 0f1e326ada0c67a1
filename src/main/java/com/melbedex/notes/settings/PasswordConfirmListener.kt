package com.melbedex.notes.settings

import android.content.Context
import android.content.DialogInterface
import android.preference.PreferenceManager
import android.widget.Toast
import com.melbedex.notes.R

/**
 * A [DialogInterface.OnClickListener] that turns the [PasswordSwitchPreference] only when the
 * entered text matches the master password.
 */
internal class PasswordConfirmListener
(private val switchPreference: PasswordSwitchPreference, private val context: Context) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, i: Int) {
        // The master password is read as PasswordPreference reads it, "0" until one is set
        val storedPassword = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(SettingsActivity.passwordPreferenceKey, "0")
        if (PasswordSwitchPreference.getPasswordEdit(switchPreference).text.toString() == storedPassword) {
            val isChecked = !switchPreference.isChecked
            if (PasswordSwitchPreference.persistChecked(switchPreference, isChecked))
                switchPreference.isChecked = isChecked
        } else
            Toast.makeText(context, context.getString(R.string.pref_master_key_failed), Toast.LENGTH_LONG).show()
    }
}
