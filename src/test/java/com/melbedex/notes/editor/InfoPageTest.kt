/*
 * Drives the editor's info page under Robolectric against a real NoteRepository. Each test inserts
 * a note, opens the editor on it through the shared helpers, and clicks the page's buttons and
 * dialogs. It then saves through the action_save menu item and reads the stored note back.
 * Reminder tests also inspect the shadow AlarmManager, and fire() carries a reminder from
 * AlarmReceiver through AlarmService to the posted notification. Settings are written to the
 * default shared preferences with commit() before the action that reads them, and resetSingletons
 * runs before every test.
 */
package com.melbedex.notes.editor

import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.Notification.EXTRA_TEXT
import android.app.Notification.EXTRA_TITLE
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.preference.PreferenceManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.melbedex.notes.R
import com.melbedex.notes.data.notedb.Note
import com.melbedex.notes.resetSingletons
import com.melbedex.notes.settings.SettingsActivity
import com.melbedex.notes.util.AlarmReceiver
import com.melbedex.notes.util.AlarmService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class InfoPageTest {
    /**
     * Shadow of the system AlarmManager, read after saving to see what the editor scheduled or
     * cancelled; as a getter it is fetched afresh on each use.
     */
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun setUp() = resetSingletons()

    /**
     * Local overload that fixes the title, the text, a creation date of 1000 ms and a colour, so
     * tests vary only the reminder time and the password. The inner call takes a Note, which this
     * overload can't accept, so it resolves to the top-level helper and returns the new id.
     */
    private fun addNote(alarm: Long = 0L, password: String = "") =
        addNote(Note("Call", "call Bob", 1000, 0xFFF44336.toInt(), password, alarm, null, null, 0))

    @Test
    fun pageShowsTheNotesDetailsAndReminder() {
        // The reminder is shown in the default locale's date-time format, so the expected text is
        // built with the same formatter rather than written out.
        val editor = openEditor(addNote(alarm = 86_400_000L)).get()
        assertEquals(DateFormat.getDateTimeInstance().format(Date(86_400_000L)),
            editor.findViewById<TextView>(R.id.info_reminder).text.toString())
        // The details line is the editor_info_details string filled with "8" and the note's
        // creation date of 1000 ms, formatted like the reminder.
        assertEquals(app.getString(R.string.editor_info_details, "8", DateFormat.getDateTimeInstance().format(Date(1000L))),
            editor.findViewById<TextView>(R.id.info_details).text.toString())
    }

    @Test
    fun chosenReminderIsSavedAndScheduledForAlarmReceiver() {
        val id = addNote()
        val editor = openEditor(id).get()
        // The time picker only becomes the latest dialog after the date picker's positive button
        // is clicked, so the two getLatestDialog casts must stay in this order.
        editor.findViewById<TextView>(R.id.info_reminder_button).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).updateDate(2030, 4, 6)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).updateTime(9, 30)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        // Nothing reaches the repository until the save menu item is clicked.
        shadowOf(editor).clickMenuItem(R.id.action_save)

        val time = Calendar.getInstance().apply { set(2030, 4, 6, 9, 30, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        // Integer division then multiplication drops only the milliseconds, for example 123_456
        // becomes 123_000. The check therefore accepts any millisecond part but needs the seconds
        // to be zero.
        assertEquals(time, notes().single().alarmDate / 1000 * 1000)
        val alarm = alarms.nextScheduledAlarm!!
        // The alarm itself must be RTC_WAKEUP at exactly the stored time, milliseconds included.
        assertEquals(AlarmManager.RTC_WAKEUP to notes().single().alarmDate, alarm.type to alarm.triggerAtTime)
        // savedIntent is the Intent the PendingIntent would deliver. Its extras are keyed by
        // string resources and carry the note id as an Int, which is why the Long id is narrowed
        // in the expected list.
        val fired = shadowOf(alarm.operation).savedIntent
        assertEquals(AlarmReceiver::class.java.name, fired.component!!.className)
        assertEquals(listOf<Any?>(id.toInt(), "Call", "call Bob", 0xFFF44336.toInt()), listOf(
            fired.getIntExtra(app.getString(R.string.note_alarm), -1), fired.getStringExtra(app.getString(R.string.note_title)),
            fired.getStringExtra(app.getString(R.string.note_text)), fired.getIntExtra(app.getString(R.string.note_color), 0)))
    }

    @Test
    fun resetZeroesTheReminderAndCancelsTheAlarm() {
        val id = addNote(alarm = 86_400_000L)
        // Arranges a pending alarm before the editor opens, so the reset has something to cancel.
        // It is a broadcast to AlarmReceiver that uses the note id as request code.
        val operation = PendingIntent.getBroadcast(app, id.toInt(), Intent(app, AlarmReceiver::class.java), 0)
        (app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(AlarmManager.RTC_WAKEUP, 86_400_000L, operation)
        val editor = openEditor(id).get()
        editor.findViewById<TextView>(R.id.info_reset_button).performClick()
        // The reset only takes effect after this confirmation, and the label switches to
        // editor_reminder_none before any save.
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.editor_reminder_none), editor.findViewById<TextView>(R.id.info_reminder).text.toString())
        shadowOf(editor).clickMenuItem(R.id.action_save)

        // After saving, the stored reminder is 0 and the shadow AlarmManager holds no alarms at
        // all.
        assertEquals(0L, notes().single().alarmDate)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    /**
     * Walks a reminder the whole way: the receiver gets a broadcast carrying alarm id 3, then the
     * service handles a copy of it aimed at AlarmService. The notification is looked up under id
     * 3, so the test relies on that extra becoming the notification id. Each call posts again
     * under the same id.
     */
    private fun fire(): android.app.Notification {
        val broadcast = Intent().putExtra(app.getString(R.string.note_alarm), 3)
            .putExtra(app.getString(R.string.note_title), "Call").putExtra(app.getString(R.string.note_text), "call Bob")
            .putExtra(app.getString(R.string.note_color), 0xFFF44336.toInt())
        AlarmReceiver().onReceive(app, broadcast)
        // create() runs only onCreate, and the work method is then driven by hand.
        val service = Robolectric.buildService(AlarmService::class.java).create().get()
        // onHandleWork is protected: the test calls it as JobIntentService would, with the same extras.
        AlarmService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
            .invoke(service, Intent(broadcast).setClass(app, AlarmService::class.java))
        return shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(3)
    }

    @Test
    fun firedReminderPostsTheNoteOnItsChannelAsTheSettingsSay() {
        // commit() writes synchronously, so the next fire() already sees the new value.
        prefs.edit().putBoolean(SettingsActivity.vibrateKey, false).commit()
        val shown = fire()
        assertEquals("Call" to "call Bob", shown.extras.getCharSequence(EXTRA_TITLE).toString() to shown.extras.getCharSequence(EXTRA_TEXT).toString())
        assertEquals(0xFFF44336.toInt(), shown.color)
        // The channel id is the editor_alarm_channel_name string itself.
        assertEquals(app.getString(R.string.editor_alarm_channel_name), shown.channelId)
        val manager = app.getSystemService(NotificationManager::class.java)
        // From API 26 the channel carries the vibration.
        assertArrayEquals(longArrayOf(0), manager.getNotificationChannel(shown.channelId).vibrationPattern)
        // The channel is looked up again by the first notification's channel id, so this checks
        // that the same channel gets changed.
        prefs.edit().putBoolean(SettingsActivity.vibrateKey, true).commit()
        fire()
        // With vibration on, the existing channel's pattern becomes five entries of 1000 ms.
        assertArrayEquals(longArrayOf(1000, 1000, 1000, 1000, 1000), manager.getNotificationChannel(shown.channelId).vibrationPattern)

        // With notifications off the settings leave the channel alone, and the reminder still shows.
        prefs.edit().putBoolean(SettingsActivity.notificationsKey, false).putBoolean(SettingsActivity.vibrateKey, false).commit()
        assertEquals("Call", fire().extras.getCharSequence(EXTRA_TITLE).toString())
        // The pattern stays the vibrating one even though vibration was turned off in the same
        // commit.
        assertArrayEquals(longArrayOf(1000, 1000, 1000, 1000, 1000), manager.getNotificationChannel(shown.channelId).vibrationPattern)
    }

    @Test
    fun passwordActionAsksForAPasswordThatSavingStores() {
        // The password action needs this switch on.
        prefs.edit().putBoolean(SettingsActivity.passwordSwitchKey, true).commit()
        val editor = openEditor(addNote()).get()
        editor.findViewById<TextView>(R.id.info_password_button).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // find walks the decor view depth first and returns the first EditText, which receives the
        // password.
        find(dialog.window!!.decorView, EditText::class.java)!!.setText("secret")
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        shadowOf(editor).clickMenuItem(R.id.action_save)
        assertEquals("secret", notes().single().password)
    }

    @Test
    fun passwordActionIsRefusedWhenTheSettingIsOffOrTheNoteLocked() {
        val editor = openEditor(addNote()).get()
        editor.findViewById<TextView>(R.id.info_password_button).performClick()
        // With the switch off, the tap shows the pref_passwords_disabled toast.
        assertEquals(app.getString(R.string.pref_passwords_disabled), ShadowToast.getTextOfLatestToast())

        prefs.edit().putBoolean(SettingsActivity.passwordSwitchKey, true).commit()
        // Toasts are cleared so the next assertion can only pass on a toast from the second
        // editor.
        ShadowToast.reset()
        // A note that already has a password gets the same refusal even with the switch on.
        openEditor(addNote(password = "old")).get().findViewById<TextView>(R.id.info_password_button).performClick()
        assertEquals(app.getString(R.string.pref_passwords_disabled), ShadowToast.getTextOfLatestToast())
    }
}
