package com.melbedex.notes.settings

import android.media.RingtoneManager
import android.net.Uri
import android.preference.ListPreference
import android.preference.Preference
import android.preference.RingtonePreference
import android.text.TextUtils
import com.melbedex.notes.R

// Updates the summary of a preference to show its new value
internal object SettingsSummaryUpdater : Preference.OnPreferenceChangeListener {
    /**
     * Always returns true, so every change is saved; only the summary text depends on the value
     * type.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        // Every branch compares or shows the value as text, whatever type the preference stores.
        val stringValue = newValue.toString()
        if (preference is ListPreference) {
            // Getting the "index" of the selected value in the array list of values
            val prefIndex = preference.findIndexOfValue(stringValue)
            // Setting summary according to index. If the value isn't found (index below 0), we set
            // the summary to null
            preference.setSummary(if (prefIndex >= 0) preference.entries[prefIndex] else null)
        } else if (preference is RingtonePreference) {
            if (TextUtils.isEmpty(stringValue)) {
                // Empty value represents silent
                preference.setSummary(R.string.pref_ringtone_silent)
            } else {
                val uri = Uri.parse(stringValue)
                // The lookup sits outside the try, so only the null check and the title read are
                // guarded against SecurityException.
                val ringtone = RingtoneManager.getRingtone(preference.context, uri)
                try {
                    if (ringtone == null) {
                        // Clear the summary if there was a problem looking up the ringtone
                        preference.setSummary(null)
                    } else {
                        // Shows the title of the ringtone with the given URI
                        val name = ringtone.getTitle(preference.context)
                        preference.setSummary(name)
                    }
                } catch (e: SecurityException) {
                    // Clear the summary if the ringtone can't be read
                    preference.setSummary(null)
                }
            }
        } else {
            // Any other preference shows the updated value as it is
            preference.summary = stringValue
        }
        // Return true so that the preference is set
        return true
    }
}
