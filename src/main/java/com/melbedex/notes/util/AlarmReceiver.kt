/*
 * Receives the alarm broadcast, copies the note's alarm ID, title, text and color into a new
 * intent aimed at AlarmService, and queues that intent so the notification is built as background
 * work.
 */
package com.melbedex.notes.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.melbedex.notes.R

class AlarmReceiver : BroadcastReceiver() {
    // Called when the alarm broadcast is received; hands the note's details to the alarm service
    override fun onReceive(context: Context, intent: Intent) {
        // Creating a new intent for the alarm service
        val serviceIntent = Intent(context, AlarmService::class.java)
        // The same resource strings name the extras on both intents, so AlarmService reads them
        // under the keys written here; a missing alarm ID becomes 0.
        serviceIntent.putExtra(
                context.getString(R.string.note_alarm),
                intent.getIntExtra(context.getString(R.string.note_alarm), 0))
        serviceIntent.putExtra(
                context.getString(R.string.note_title),
                intent.getStringExtra(context.getString(R.string.note_title)))
        serviceIntent.putExtra(
                context.getString(R.string.note_text),
                intent.getStringExtra(context.getString(R.string.note_text)))
        // A missing color falls back to the blue note color from resources, the same default
        // AlarmService uses.
        serviceIntent.putExtra(
                context.getString(R.string.note_color),
                intent.getIntExtra(
                        context.getString(R.string.note_color),
                        ContextCompat.getColor(context, R.color.blue_note)))

        AlarmService.enqueueWork(context, serviceIntent)
    }
}
