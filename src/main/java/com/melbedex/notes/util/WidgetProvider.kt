package com.melbedex.notes.util

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import com.melbedex.notes.MainActivity
import com.melbedex.notes.R

/**
 * This class updates the widget to show the list of notes and opens a note when an item of the
 * list is clicked
 */
class WidgetProvider : AppWidgetProvider() {
    /**
     * Builds and pushes the RemoteViews for one widget id.
     */
    private fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
    ) {
        // The widget id goes into this intent's data as a content URI, so each widget's adapter
        // intent differs by filterEquals and gets its own list.
        val widget =
                RemoteViews(
                        context.packageName, R.layout.widget_main
                )

        // Creating an intent for the service that fills the list
        val intent =
                Intent(
                        context,
                        WidgetService::class.java
                )

        // Passing the current widget ID
        intent.data = Uri.fromParts("content", appWidgetId.toString(), null)

        // Setting the title of the widget
        widget.setTextViewText(
                R.id.widget_title,
                context.resources.getString(R.string.app_name)
        )

        // Setting up the widget to handle a RemoteAdapter
        widget.setRemoteAdapter(
                R.id.widget_list,
                intent
        )

        // Using the view defined for an empty list
        widget.setEmptyView(
                R.id.widget_list,
                R.id.empty_view
        )

        // Defining the intent to handle the button click for adding a
        // new note
        val newIntent =
                Intent(
                        context,
                        MainActivity::class.java
                )
        newIntent.action = "com.example.notes.widget.NEW_ACTION"

        // Associating an icon to the button
        widget.setImageViewResource(
                R.id.widget_button,
                R.drawable.menu_plus
        )
        widget.setImageViewResource(
                R.id.widget_icon,
                R.drawable.app_icon
        )
        // Request code 0 with no flags, so an existing matching PendingIntent is reused as is.
        widget.setOnClickPendingIntent(
                R.id.widget_button,
                PendingIntent.getActivity(
                        context,
                        0,
                        newIntent,
                        0
                )
        )

        // Setting template for the pending intent
        val template =
                Intent(
                        context,
                        WidgetProvider::class.java
                )
        // This action must match the OPEN_ACTION branch of onReceive.
        template.action = "com.example.notes.widget.OPEN_ACTION"
        // Encodes the intent into its own data URI, giving it data that makes it distinct under
        // filterEquals.
        template.data = Uri.parse(template.toUri(Intent.URI_INTENT_SCHEME))

        // Clicks on list items are broadcast to this provider, which starts the main activity
        // in the onReceive method
        widget.setPendingIntentTemplate(
                R.id.widget_list,
                PendingIntent.getBroadcast(
                        context,
                        0,
                        template,
                        PendingIntent.FLAG_UPDATE_CURRENT
                )
        )

        // Updating the app widget as requested
        appWidgetManager.updateAppWidget(
                appWidgetId,
                widget
        )
    }

    /**
     * Custom broadcasts are handled first, then super always runs so standard widget broadcasts
     * still reach onUpdate.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // The list is refreshed only when the ids extra is present. A missing or null array
            // leaves every widget as it is.
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                // Refreshing the list data of the widgets given in the intent
                if (intent.hasExtra("com.example.notes.WIDGET_IDS_KEY")) {
                    val appWidgetIds = intent.extras?.getIntArray("com.example.notes.WIDGET_IDS_KEY")
                    AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list)
                }
            }

            "com.example.notes.widget.OPEN_ACTION" -> {
                // Starting the main activity for the clicked note, while adding the required flags
                val startIntent = Intent(context, MainActivity::class.java)
                // CLEAR_TOP reuses a running MainActivity instead of stacking another. NEW_TASK is
                // needed because a receiver has no activity task.
                startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startIntent.action = "com.example.notes.widget.OPEN_ACTION"

                // Passing along the ID and the position of the note to open
                startIntent.putExtra("com.example.notes.EXTRA_NOTE_ID", intent.getLongExtra("com.example.notes.EXTRA_NOTE_ID", 0))
                // Both values default to 0 when the clicked item's fill-in intent omits them.
                startIntent.putExtra("com.example.notes.EXTRA_ITEM", intent.getIntExtra("com.example.notes.EXTRA_ITEM", 0))

                context.startActivity(startIntent)
            }
        }

        super.onReceive(context, intent)
    }

    override fun onUpdate(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetIds: IntArray
    ) {
        // Updating each of the widgets present on the current launcher one by
        // one
        for (appWidgetId in appWidgetIds) {
            // Each widget id gets its own RemoteViews and adapter intent.
            updateWidget(context, appWidgetManager, appWidgetId)
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }
}
