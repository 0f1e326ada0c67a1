package com.melbedex.notes.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.provider.Settings
import android.text.TextUtils
import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.melbedex.notes.MainActivity
import com.melbedex.notes.R
import com.melbedex.notes.settings.SettingsActivity

/**
 * Builds and posts the reminder notification for one note from the extras AlarmReceiver forwards.
 */
class AlarmService : JobIntentService() {
    companion object {
        /**
         * Job id 1000. Every enqueue for this service class must use the same id.
         */
        fun enqueueWork(context: Context, work: Intent): Unit =
                enqueueWork(context, AlarmService::class.java, 1000, work)
    }

    override fun onHandleWork(intent: Intent) {

        // The alarm id becomes the notification id, so a missing id falls back to 0 and alarms
        // sharing an id replace each other's notification.
        val alarmId = intent.getIntExtra(getString(R.string.note_alarm), 0)
        val alarmTitle = intent.getStringExtra(getString(R.string.note_title))
        val alarmText = intent.getStringExtra(getString(R.string.note_text))
        val alarmColor =
                intent.getIntExtra(
                        getString(R.string.note_color),
                        ContextCompat.getColor(this, R.color.blue_note))

        val mainActivityIntent = Intent(this, MainActivity::class.java)
        // MainActivity opens in a fresh task, and any existing task is cleared.
        mainActivityIntent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val pendingIntent = PendingIntent.getActivity(this, 0, mainActivityIntent, 0)
        showNotification(alarmId, alarmTitle, alarmText, alarmColor, pendingIntent)
    }

    private fun showNotification(
        notificationId: Int,
        title: String?,
        text: String?,
        color: Int,
        contentIntent: PendingIntent
    ) {
        // The channel id is the editor_alarm_channel_name string. The same id is used below to
        // reach the channel's vibration setting on API 26+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(NotificationChannel(
                getString(R.string.editor_alarm_channel_name), getString(R.string.editor_alarm_channel_name), NotificationManager.IMPORTANCE_HIGH))
        val notification = NotificationCompat.Builder(this, getString(R.string.editor_alarm_channel_name))

        // Icon that'll appear in the notification bar
        notification.setSmallIcon(R.drawable.notification_image)
        notification.setLargeIcon(
                BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))

        // This shows as the title of the notification when it drops down
        notification.setContentTitle(title)

        // This shows as the main text of the notification when it drops down
        notification.setContentText(text)

        // This allows the user to view more content if available
        val bigTextStyle = NotificationCompat.BigTextStyle()
        // The full text is repeated here so the expanded notification can show more than the
        // collapsed line.
        bigTextStyle.bigText(text)
        notification.setStyle(bigTextStyle)

        // Using a setPriority method that's supported by API lower than 26
        // unlike NotificationChannels
        notification.setPriority(NotificationCompat.PRIORITY_HIGH)

        // Running intent in case the user clicks on the notification
        notification.setContentIntent(contentIntent)
        notification.setCategory(NotificationCompat.CATEGORY_REMINDER)

        // Deleting the notification as soon as the user clicks on it
        notification.setAutoCancel(true)

        // Using the color of the note
        notification.setColor(color)

        // Configuring the blinking light
        notification.setLights(0xFFB71C1C.toInt(), 1000, 2000)
        // Get the user's preferences as specified in the settings
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        // Checking if the notifications is turned on or off in general by
        // retrieving the status
        val notificationsEnabled =
                prefs.getBoolean(SettingsActivity.notificationsKey, true)
        // This setting only controls vibration and sound. The notification is posted further down
        // either way.
        if (notificationsEnabled) {
            val vibrate =
                    prefs.getBoolean(SettingsActivity.vibrateKey, true)
            // An empty or missing ringtone falls back to the system default notification sound
            // below.
            val ringtone = prefs.getString(SettingsActivity.ringtoneKey, "")

            when (vibrate) {
                true -> {
                    // Vibrating at 1 second intervals
                    // From API 26 the vibration pattern is set on the notification channel
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val channelManager =
                                this.getSystemService(Context.NOTIFICATION_SERVICE) as
                                        NotificationManager
                        // From API 26 the channel governs vibration. setVibrate below covers older
                        // versions. The channel is a copy, so it is registered again.
                        channelManager.createNotificationChannel(channelManager.getNotificationChannel(
                                getString(
                                        R.string.editor_alarm_channel_name))
                                .apply { vibrationPattern = longArrayOf(1000, 1000, 1000, 1000, 1000) })
                    }
                    // The first value is the delay before vibrating, then on and off alternate:
                    // wait 1 s, buzz 1 s, pause 1 s, buzz 1 s, pause 1 s.
                    notification.setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))
                }
                false -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val channelManager =
                                this.getSystemService(Context.NOTIFICATION_SERVICE) as
                                        NotificationManager
                        // A zero delay with no on-segment means nothing vibrates.
                        channelManager.createNotificationChannel(channelManager.getNotificationChannel(
                                getString(
                                        R.string.editor_alarm_channel_name))
                                .apply { vibrationPattern = longArrayOf(0) })
                    }
                    // No vibration
                    notification.setVibrate(longArrayOf(0))
                }
            }

            // Setting ringtone as parsed from the preferences or per default
            // notification sound
            val sound =
                    if (!TextUtils.isEmpty(
                        ringtone
                    ))
                        // The stored string is the ringtone URI chosen in settings.
                        Uri.parse(ringtone)
                    else
                        Settings.System.DEFAULT_NOTIFICATION_URI
            notification.setSound(sound)
        }

        // notify with an id already in use replaces that notification instead of adding another.
        val notificationManager = NotificationManagerCompat.from(this)
        // Display the notification as built
        notificationManager.notify(notificationId, notification.build())
    }
}
