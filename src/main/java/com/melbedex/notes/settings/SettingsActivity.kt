package com.melbedex.notes.settings

import android.os.Bundle
import android.preference.PreferenceActivity
import android.preference.PreferenceManager
import com.melbedex.notes.R

/**
 * Shows the preference screen: notifications, vibration, ringtone, the master password and the
 * password switch.
 */
@Suppress("DEPRECATION")
class SettingsActivity : PreferenceActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.preferences)
        // The ringtone summary shows the chosen sound, and is kept current on every change
        with(findPreference(ringtoneKey)) {
            onPreferenceChangeListener = SettingsSummaryUpdater
            SettingsSummaryUpdater.onPreferenceChange(
                this, PreferenceManager.getDefaultSharedPreferences(this@SettingsActivity).getString(ringtoneKey, "")!!
            )
        }
    }

    companion object {
        const val notificationsKey = "notifications_new_message"
        const val vibrateKey = "notifications_new_message_vibrate"
        const val ringtoneKey = "notifications_new_message_ringtone"
        const val passwordPreferenceKey = "master_password"
        const val passwordSwitchKey = "password_switch"
    }
}
