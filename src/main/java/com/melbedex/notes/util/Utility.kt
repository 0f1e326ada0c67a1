/*
 * Static helpers for a notes app: a shared query over the notes table, widget refresh broadcasts,
 * status bar colouring, alert dialogs, runtime permission requests, packing string lists into
 * bytes, copying notes to and from text or database files on external storage, and turning content
 * URIs into file paths. ExportUtil relies on the companion members. Exports read all notes through
 * NoteViewModel's repository with defaultQuery, imports that add notes insert through that
 * repository, and both then call sendWidgetUpdate. ByteArrayUtil's "|||"-joined format is what
 * copyNoteAttachments decodes from each note's images and audio fields. No member keeps state
 * between calls.
 */
package com.melbedex.notes.util

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.loader.content.CursorLoader
import androidx.sqlite.db.SupportSQLiteQueryBuilder

import com.melbedex.notes.R
import com.melbedex.notes.data.NoteViewModel
import com.melbedex.notes.data.notedb.Note

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.OutputStreamWriter
import java.nio.channels.FileChannel
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Locale

@SuppressLint("SimpleDateFormat")
class Utility private constructor() {
    companion object {

        /**
         * Used by defaultQuery and also as the projection when reading a foreign database in
         * importFile. An imported file must therefore have all ten of these columns, or its query
         * throws SQLiteException and the import fails with the file-type message.
         */
        val noteColumns = arrayOf(
            "_id",
            "name",
            "text",
            "date",
            "color",
            "password",
            "alarm_date",
            "pin",
            "drawing",
            "audio"
        )

        /**
         * Built once, and each create() call yields a fresh query for every note. Pinned notes
         * come first, then the newest within each group. For example, a note with pin 1 and date
         * 100 is listed before one with pin 0 and date 500.
         */
        val defaultQuery: SupportSQLiteQueryBuilder = SupportSQLiteQueryBuilder.builder("notes").apply {
            columns(noteColumns)
            orderBy("pin DESC, date DESC")
        }

        /**
         * Evaluated once, when the companion is first loaded, from the external storage root at
         * that moment.
         */
        val appFilesPath =
            Environment.getExternalStorageDirectory().toString() + File.separator + "Android" + File.separator + "data" + File.separator + "com.example.notes" + File.separator + "Files"
        val exportsUri =
            Uri.parse(Environment.getExternalStorageDirectory().path + File.separator + R.string.pref__image_dir_name + File.separator + "exports")


        /**
         * Sends an explicit broadcast to WidgetProvider so that placed widgets redraw after notes
         * change. When no widget is placed, ids is an empty array and the broadcast is still sent.
         */
        fun sendWidgetUpdate(context: Context) {

            val intent = Intent(context, WidgetProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE

                // The lookup uses the application context and a ComponentName for WidgetProvider,
                // so only instances of that provider are included.
                val ids =
                    AppWidgetManager.getInstance(context.applicationContext).getAppWidgetIds(
                        ComponentName(
                            context.applicationContext,
                            WidgetProvider::class.java
                        )
                    )

                // The standard AppWidgetManager.EXTRA_APPWIDGET_IDS extra is not set here; the ids
                // travel only under this key.
                putExtra("com.example.notes.WIDGET_IDS_KEY", ids)
            }

            context.sendBroadcast(intent)
        }

        /**
         * A color of 0 means the blue_note default, so fully transparent black can't be asked for.
         * With Lollipop or later and a non-null window, the status bar is coloured directly. A
         * null window or an older SDK falls back to picking a whole theme, and setTheme only takes
         * effect if it runs before the activity's views are created.
         */
        fun applyStatusBar(context: Activity, window: Window?, color: Int = 0) {
            
            val statusColor =
                if (color == 0) ContextCompat.getColor(context, R.color.blue_note) else color

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && window != null) {

                window.apply {
                    // The window only honours statusBarColor when
                    // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set and FLAG_TRANSLUCENT_STATUS is
                    // cleared, so both flag calls must come before the colour is applied.
                    clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                    addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

                    statusBarColor = statusColor
                }

            }else {

               applyThemeForColor(statusColor, context)

            }
        }


        /**
         * The alpha byte is masked off and the rest is formatted as six upper-case hex digits,
         * which must match a palette entry exactly. For example, 0xFFF44336 becomes "#F44336" and
         * picks RedTheme, while 0xFFF44337 matches nothing and gets BlueTheme.
         */
        private fun applyThemeForColor(color: Int, activity: Activity) {
            when (String.format("#%06X", 0xFFFFFF and color)) {
                "#F44336" -> activity.setTheme(R.style.RedTheme)
                "#E91E63" -> activity.setTheme(R.style.PinkTheme)
                "#9C27B0" -> activity.setTheme(R.style.PurpleTheme)
                "#2196F3" -> activity.setTheme(R.style.BlueTheme)
                "#4CAF50" -> activity.setTheme(R.style.GreenTheme)
                "#FFEB3B" -> activity.setTheme(R.style.YellowTheme)
                "#FF9800" -> activity.setTheme(R.style.OrangeTheme)
                "#795548" -> activity.setTheme(R.style.BrownTheme)
                "#000000" -> activity.setTheme(R.style.BlackTheme)
                "#E0E0E0" -> activity.setTheme(R.style.WhiteTheme)
                else -> activity.setTheme(R.style.BlueTheme)
            }
        }

        /**
         * Returns a new bitmap 40 px wider and taller, filled with the colour, with the original
         * drawn at (20, 20), which leaves a 20 px border on every side. A 100x50 input gives
         * 140x90. The input bitmap is not changed.
         */
        fun addBorder(bitmapImg: Bitmap, color: Int): Bitmap {
            val bmpWithBorder = Bitmap.createBitmap(
                bitmapImg.width + 40,
                bitmapImg.height + 40,
                bitmapImg.config
            )
            val canvas = Canvas(bmpWithBorder)
            canvas.drawColor(color)
            canvas.drawBitmap(bitmapImg, 20f, 20f,
                null
            )
            return bmpWithBorder
        }

        /**
         * The title is only set when it is non-empty. The positive button defaults to a listener
         * that just dismisses the dialog. The negative button uses the listener as given.
         * AlertDialog hides any button whose text is null or empty.
         */
        fun showAlertDialog(
            context: Context, message: String?, confirmText: String?,
            cancelText: String?, listener: DialogInterface.OnClickListener?, title: String = "",
            positiveButtonClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
        ) {

            AlertDialog.Builder(context).apply {
                title.takeIf { it.isNotEmpty() }?.let {
                    setTitle(it)
                }
                setMessage(message)
                setPositiveButton(confirmText, positiveButtonClickListener)
                setNegativeButton(cancelText, listener)
            }.create().show()

        }

        /**
         * Positions on screen are returned as the live child, indexed from the first visible
         * position. Other positions get a new view from the adapter with no convertView, and that
         * view is not attached to the list. For example, with first visible 5, i = 7 gives child
         * 2, and i = 2 gives an adapter-built view.
         */
        fun getItemView(i: Int, listView: ListView): View {
            val firstListItemPosition = listView.firstVisiblePosition
            val lastListItemPosition = listView.lastVisiblePosition

            return if (i < firstListItemPosition || i > lastListItemPosition)listView.adapter.getView(i, null, listView)
            else listView.getChildAt(i - firstListItemPosition)
        }
    }

    object PermissionUtil {
        /**
         * All three permissions are requested in one system dialog if any of them is missing. The
         * result reaches the activity's onRequestPermissionsResult with request code 43.
         */
        fun requestStoragePermissions(context: Activity) {
            val writeStorageRequest =
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val readStorageRequest =
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
            val voiceRequest =
                ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            if (writeStorageRequest != PackageManager.PERMISSION_GRANTED || voiceRequest != PackageManager.PERMISSION_GRANTED || readStorageRequest != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    context,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE),
                    43
                )
            }
        }

        /**
         * Same check as requestStoragePermissions but without RECORD_AUDIO; the result comes back
         * with request code 41.
         */
        fun requestWriteReadPermissions(context: Activity) {
            val writeStorageRequest =
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val readStorageRequest =
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
            if (writeStorageRequest != PackageManager.PERMISSION_GRANTED || readStorageRequest != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    context,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                    41
                )
            }
        }
    }


    object ByteArrayUtil {
        /**
         * Each string is followed by "|||", the last one included, and the text is encoded with
         * the platform default charset. For example, ["a", "b"] becomes "a|||b|||", and an empty
         * array gives zero bytes. decodeStrings must run with the same default charset to read it
         * back.
         */
        fun encodeStrings(strings: Array<String>): ByteArray =
            strings.let {
                buildString {
                    strings.forEach { res ->
                        append("$res|||")
                    }
                }
            }.toByteArray(Charset.defaultCharset())

        /**
         * Null bytes give an empty array. Splitting "a|||b|||" gives ["a", "b", ""], and dropping
         * empty entries leaves ["a", "b"]. Any empty strings that were encoded are therefore lost,
         * and a string that itself contains "|||" comes back split into pieces.
         */
        fun decodeStrings(strings: ByteArray?): Array<String> = strings?.run {
            String(this, Charset.defaultCharset()).split("|||").toMutableList().apply {
                removeAll(Collections.singleton(""))
                removeAll(Collections.singleton("|||"))
            }.toTypedArray()
        } ?: emptyArray()
    }

    object ExportUtil {

        /**
         * Takes ownership of both streams: closing a FileChannel also closes the stream it came
         * from, so callers pass freshly opened streams and never close them. Returns true only
         * when the transfer call finishes without throwing.
         */
        private fun copyFileChannels(
            `in`: FileInputStream, out: FileOutputStream
        ): Boolean {

            // Both channels start as null so the finally block can close whichever of them was
            // actually obtained.
            var inChannel:FileChannel? = null
            var outChannel:FileChannel? = null
            try {

                inChannel = `in`.channel
                outChannel = out.channel
                // Copies the whole input from offset 0. A failure is printed and returned as false.
                inChannel!!.transferTo(0, inChannel.size(), outChannel)
                return true

            } catch (e: Exception) {
                e.printStackTrace()
                return false

            } finally {
                // Each close has its own try, so a failure closing the input still lets the output
                // close.
                try {
                    inChannel?.close()

                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    outChannel?.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }

        /**
         * For each note, writes the date, the title, the plain text and a line of dashes,
         * separated by "\n\r". Closing the writer also closes toFile, so the caller's stream is
         * consumed. Returns true after a successful flush; an empty array writes nothing and still
         * returns true. NullPointerException, IOException and IndexOutOfBoundsException give
         * false; any other exception propagates.
         */
        fun writeNotesAsText(notes: Array<Note>, toFile: FileOutputStream): Boolean {
            var writer: OutputStreamWriter? = null
            try {
                writer = OutputStreamWriter(toFile)
                if (notes.isNotEmpty()) {
                    notes.forEach {
                        // Real newlines are turned into <br> because Html.fromHtml treats raw
                        // newlines as whitespace. Without this the plain-text export would lose
                        // line breaks. &nbsp; becomes a plain space first, and the text is encoded so
                        // its angle brackets and ampersands stay.
                        val html = it.text?.replace("&nbsp;".toRegex(), " ")?.let { TextUtils.htmlEncode(it) }
                            ?.replace("\n".toRegex(), "<br>")
                        val txt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Html.fromHtml(
                                html,
                                Html.FROM_HTML_MODE_LEGACY
                            ).toString()
                        } else Html.fromHtml(html).toString()
                        // Locale.US keeps the month as an English three-letter abbreviation,
                        // whatever the device language.
                        val format = SimpleDateFormat("dd MMM yyyy", Locale.US)
                        val date = format.format(it.noteDate)
                        // The separator is LF then CR, the reverse of the usual CRLF pair.
                        // importNote and the .txt import write the same order.
                        writer.write("$date \n\r ${it.title} \n\r $txt \n\r")
                        // The range 0..20 is inclusive, so 21 dashes are written.
                        for (i in 0..20) {
                            writer.write("-")
                        }
                        writer.write("\n\r")
                    }
                }
                // Written through to the file here, so a full disk shows as false
                writer.flush()
                return true
            } catch (e: NullPointerException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: IndexOutOfBoundsException) {
                e.printStackTrace()
            } finally {
                try {
                    writer?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return false
        }

        /**
         * Builds the same per-note layout as writeNotesAsText, but in memory and without spaces
         * around the separators. The notes are fetched synchronously through the ViewModel's
         * repository with defaultQuery. If a NullPointerException or IndexOutOfBoundsException is
         * thrown partway, the text built so far is returned.
         */
        fun buildNotesText(context: FragmentActivity) = with(
            ViewModelProviders.of(context).get(
                NoteViewModel::class.java
            )
        ) {
            val allNotes = repository.searchNotes(defaultQuery.create())
            var allNotesTxt = ""
            try {
                with(allNotes) {
                    for (note in this) {
                        val title = note.title
                        // A null note body is treated as empty, so htmlEncode always receives a
                        // string.
                        val text = if (note.text == null) "" else note.text!!
                        val html = TextUtils.htmlEncode(text.replace("&nbsp;".toRegex(), " "))
                            .replace("\n".toRegex(), "<br>")
                        val txt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Html.fromHtml(
                                html,
                                Html.FROM_HTML_MODE_LEGACY
                            ).toString()
                        } else Html.fromHtml(html).toString()
                        val date = SimpleDateFormat("dd MMM yyyy", Locale.US).format(note.noteDate)
                        allNotesTxt += "$date" + "\n\r" + "$title" + "\n\r" + txt + "\n\r"
                        for (i in 0..20) {
                            allNotesTxt += "-"
                        }
                        allNotesTxt += "\n\r"

                    }
                }

            } catch (e: NullPointerException) {
                e.printStackTrace()

            } catch (e: IndexOutOfBoundsException) {
                e.printStackTrace()
            }
            allNotesTxt
        }

        /**
         * Stores the text as one new note with the default blue colour and pin 0. Every "\n"
         * becomes "\n\r", and trim then drops the leading and trailing whitespace, breaks
         * included. For example, "a\nb\n" becomes "a\n\rb". The widget update is sent whether or
         * not the insert succeeded.
         */
        fun importNote(
            context: FragmentActivity,
            name: String, text: String
        ) {

            with(
                ViewModelProviders.of(context).get(
                    NoteViewModel::class.java
                )
            ) {

                val modifiedText = text.replace("\n".toRegex(), "\n\r").trim()
                val note = Note(
                    name,
                    modifiedText, System.currentTimeMillis(),
                    ContextCompat.getColor(context, R.color.blue_note),
                    0
                )
                val result = repository.insert(note)
                // An insert result of -1 means the row was not written, which is the SQLite insert
                // convention.
                if (result == -1L) {
                    Toast.makeText(
                        context, context.getString(
                            R.string.pref_note_import_failed_compatible
                        ), Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                        context, context.getString(
                            R.string.pref_note_import_successful
                        ), Toast.LENGTH_SHORT
                    ).show()
                }

            }
            sendWidgetUpdate(context)

        }

        /**
         * Avoids repeating the manufacturer when the model already contains it, ignoring case. For
         * example, manufacturer "acme" with model "ACME X1" gives "ACME X1", while model "x1"
         * gives "Acme X1".
         */
        val deviceModelName: String
            get() {
                val manufacturer = Build.MANUFACTURER
                val model = Build.MODEL
                return if (model.lowercase().contains(manufacturer.lowercase())) {
                    capitalizeWords(model)
                } else {
                    capitalizeWords("$manufacturer $model")
                }
            }

        /**
         * Upper-cases the first letter of each word and leaves every other character as it is, so
         * "ACME" stays upper case. After a whitespace character, the next letter is capitalised. A
         * non-letter that is not whitespace keeps the flag, so "3d model" becomes "3D Model".
         * Empty input is returned unchanged.
         */
        private fun capitalizeWords(str: String) = if (TextUtils.isEmpty(str)) str else buildString {
            var capitalizeNext = true
            str.forEach {
                capitalizeNext = when {
                    capitalizeNext && Character.isLetter(it) -> {
                        append(Character.toUpperCase(it))
                        false
                    }
                    Character.isWhitespace(it) -> {
                        append(it)
                        true
                    }
                    else -> {
                        append(it)
                        capitalizeNext
                    }
                }
            }
        }

        /**
         * Picks the import by file extension. A missing file or an extension other than .db or
         * .txt shows a toast and returns false. A .db file either replaces the app database or has
         * its notes merged in, depending on replace, and a .txt file becomes one note. Returns
         * true even when single rows fail to insert.
         */
        fun importFile(
            filePath: String,
            context: FragmentActivity, replace: Boolean
        ): Boolean {
            val chosenFile = File(filePath)
            // The app's own database file, which the .db replace branch writes over.
            val notesDbFile = context.getDatabasePath("notepad.db")
            val viewModel = ViewModelProviders.of(context).get(NoteViewModel::class.java)
            if (chosenFile.exists()) {
                when {
                    filePath.endsWith(".db") -> {
                        // Overwrites notepad.db in place with the chosen file, reloads the shared
                        // list from it and tells the widget, then relaunches the app with
                        // CLEAR_TOP. Nothing from the old database is kept.
                        if (replace) {
                            // Replace the app database with the selected file and restart the app
                            val `in` = FileInputStream(chosenFile)
                            val out = FileOutputStream(notesDbFile)
                            if (!copyFileChannels(`in`, out)) {
                                Toast.makeText(
                                    context, context.getString(R.string.pref_note_import_failed_compatible),
                                    Toast.LENGTH_LONG
                                ).show()
                                return false
                            }
                            viewModel.repository.searchNotes(defaultQuery.create())
                            sendWidgetUpdate(context)
                            val relaunchIntent =
                                context.packageManager.getLaunchIntentForPackage(context.packageName)
                            relaunchIntent!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            context.startActivity(relaunchIntent)
                        } else {
                            // Without replace, the chosen file is opened as a separate database
                            // and its rows are copied into the app database as new notes with new
                            // ids.
                            val importedDb: SQLiteDatabase =
                                SQLiteDatabase.openOrCreateDatabase(
                                    chosenFile.absolutePath, null, null
                                )
                            try {
                                // The query asks for all ten noteColumns, so a file without any
                                // one of them throws SQLiteException here. The catch below turns
                                // that into the file-type toast and a false result.
                                val cursor = importedDb.query(
                                    "notes", noteColumns,
                                    null, null, null, null,
                                    "pin DESC, date DESC"
                                )
                                if (cursor != null) {
                                    // Every imported note gets the default colour. Only name,
                                    // text, date and pin are carried over; the other columns
                                    // selected by the query are not read.
                                    val noteColor = ContextCompat.getColor(context, R.color.blue_note)
                                        val indexName = cursor.getColumnIndex("name")
                                        val indexText = cursor.getColumnIndex("text")
                                        val indexDate = cursor.getColumnIndex("date")
                                        val indexPinned =
                                            cursor.getColumnIndex("pin")

                                    while (cursor.moveToNext()) {
                                        val name = cursor.getString(indexName)
                                        val text = cursor.getString(indexText)
                                        val date = cursor.getLong(indexDate)
                                        val pinStatus = cursor.getInt(indexPinned)

                                        val note = Note(name, text, date, noteColor, pinStatus)
                                        val id: Long = viewModel.repository.insert(note)

                                        // A failed row is only logged and the loop goes on. The
                                        // success toast and the widget update still follow once
                                        // all rows are done.
                                        if (id.toInt() == -1) {
                                            Log.e(
                                                context.packageName,
                                                "Failed to insert row for $id"
                                            )
                                        }
                                    }
                                    Toast.makeText(
                                        context,
                                        context.getString(R.string.pref_note_import_successful),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    sendWidgetUpdate(context)
                                } else {
                                    Toast.makeText(
                                        context,
                                        context.getString(R.string.pref_note_import_failed_compatible),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                cursor?.close()
                            } catch (e: SQLiteException) {
                                Toast.makeText(
                                    context, context.getString(R.string.pref_note_import_failed_file_type),
                                    Toast.LENGTH_LONG
                                ).show()
                                return false
                            } finally {
                                // The foreign database is closed on every path out of the try,
                                // including the early return in the catch.
                                importedDb.close()
                            }
                        }
                    }

                    // A .txt file becomes a single note. Its title comes from a format string with
                    // the file name, so a path ending in "a/notes.txt" supplies "notes.txt".
                    filePath.endsWith(".txt") -> {

                        val title = String.format(
                            context.getString(R.string.pref_note_import_successful_from),
                            Uri.parse(filePath).lastPathSegment
                        )
                        var text = ""
                        // readLines splits on \n, \r or \r\n, and every line, the last included,
                        // is re-joined with "\n\r". The file is read with the platform default
                        // charset, and use closes the reader.
                        BufferedReader(FileReader(chosenFile)).use { br ->
                            val lines: List<String> = br.readLines()
                            lines.forEach {
                                text += "$it\n\r"
                            }
                        }
                        val note = Note(
                            title, text,
                            System.currentTimeMillis(),
                            ContextCompat.getColor(context, R.color.blue_note),
                            0
                        )
                        val id: Long = viewModel.repository.insert(note)

                        // A failed insert is only logged, with no toast. The method still sends
                        // the widget update and returns true.
                        if (id.toInt() == -1) {
                            Log.e(context.packageName, "Failed to insert row for $id")
                        } else {
                            Toast.makeText(
                                context,
                                context.getString(R.string.pref_note_import_successful),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        sendWidgetUpdate(context)

                    }

                    else -> {
                        Toast.makeText(
                            context,
                            context.getString(R.string.pref_note_import_failed_file_type_2),
                            Toast.LENGTH_LONG
                        ).show()
                        return false
                    }
                }
            } else {
                Toast.makeText(
                    context, context.getString(
                        R.string.pref_note_import_failed_file_location
                    ), Toast.LENGTH_LONG
                ).show()
                return false
            }
            return true
        }


        /**
         * Writes into the folder <external root>/"Stylepad"/<area>/<name without its extension>/,
         * creating it if needed, and then copies every note's attachments there. For example, name
         * "backup.db" with area "exports" gives a path ending in exports/backup/backup.db. Returns
         * that path, or the permission header string when the folder, the writable card or the app
         * database is missing, or when writing fails.
         */
        fun exportFileToStylepad(
            name: String, context: FragmentActivity, area: String
        ): String {
            val dbFile = context.getDatabasePath("notepad.db")
            val sdCard = Environment.getExternalStorageDirectory()
            val dir = File(
                sdCard.absolutePath + File.separator + "Stylepad"
                        + File.separator + area + File.separator
            )
            // A name ending in neither .txt nor .db gets a folder named from the current time, and
            // no notes file is written for it.
            val dirName =
                when {
                    name.endsWith(".txt") -> {
                        name.removeSuffix(".txt")
                    }

                    name.endsWith(".db") -> {
                        name.removeSuffix(".db")
                    }

                    else -> Calendar.getInstance().time.toString()
                }
            val folder = File(
                sdCard.absolutePath + File.separator + "Stylepad"
                        + File.separator + area + File.separator + dirName + File.separator
            )
            if (!dir.exists()) dir.mkdirs()

            if (!folder.exists()) folder.mkdirs()
            val viewModel = ViewModelProviders.of(context).get(
                NoteViewModel::class.java
            )

            val exportFile = File(folder, name)
            var result = ""

            // The app database must exist even for a .txt export, because the same check guards
            // both formats.
            if (folder.exists()
                && sdCard.canWrite() && dbFile.exists()
            ) {
                // The path is recorded before writing, and cleared again when the notes file
                // can't be written.
                result = exportFile.toString()
                val allNotes =
                    viewModel.repository.searchNotes(defaultQuery.create()).toTypedArray()
                // A .db name copies the whole database file, not a query result; a .txt name
                // writes all notes in defaultQuery order.
                if (name.endsWith(".txt") && !writeNotesAsText(allNotes, FileOutputStream(exportFile)))
                    result = ""
                else if (name.endsWith(".db") && !copyFileChannels(FileInputStream(dbFile), FileOutputStream(exportFile)))
                    result = ""

                // Attachments are copied even when writing the notes file failed.
                copyNoteAttachments(folder, allNotes)
            }
            // On failure the caller receives a user-facing message in place of a path, so both
            // results arrive as a plain String.
            return result.ifEmpty { context.resources.getString(R.string.pref_header_permission) }
        }

        /**
         * Uses the same folder layout as exportFileToStylepad, under a fixed "deleted" area, but
         * for one note. The note is looked up by id in the list the ViewModel already holds in
         * notesData, so no database query is made. A .db name still copies the entire database
         * file. Returns null when storage or the app database is unavailable.
         */
        fun exportDeletedNote(
            name: String, context: FragmentActivity, id: Long
        ): String? {
            val dbFile = context.getDatabasePath("notepad.db")
            val sdCard = Environment.getExternalStorageDirectory()
            val targetDir = "deleted"
            val dir = File(
                sdCard.absolutePath + File.separator + "Stylepad"
                        + File.separator + targetDir + File.separator
            )
            val dirName =
                when {
                    name.endsWith(".txt") -> {
                        name.removeSuffix(".txt")
                    }

                    name.endsWith(".db") -> {
                        name.removeSuffix(".db")
                    }

                    else -> Calendar.getInstance().time.toString()
                }
            val folder = File(
                sdCard.absolutePath + File.separator + "Stylepad"
                        + File.separator + targetDir + File.separator + dirName + File.separator
            )
            if (!dir.exists()) dir.mkdirs()

            if (!folder.exists()) folder.mkdirs()
            val viewModel = ViewModelProviders.of(context).get(
                NoteViewModel::class.java
            )

            val exportFile = File(folder, name)
            var result: String? = null

            if (dir.exists()
                && sdCard.canWrite() && dbFile.exists()
            ) {
                result = exportFile.toString()
                // notesData.value is null before the list has loaded, and then no note is found.
                val note = viewModel.notesData.value?.find { it.id.toLong() == id }
                if (note != null) {
                    // A notes file that can't be written gives null, as unavailable storage does
                    if (name.endsWith(".txt") && !writeNotesAsText(arrayOf(note), FileOutputStream(exportFile)))
                        result = null
                    else if (name.endsWith(".db") && !copyFileChannels(FileInputStream(dbFile), FileOutputStream(exportFile)))
                        result = null

                    copyNoteAttachments(folder, arrayOf(note))
                }
            }

            return result
        }

        /**
         * Copies each note's image and audio files into the folder under their base names. Paths
         * that no longer exist are skipped, and copy failures are ignored. Two attachments with
         * the same base name in different directories land on the same file, and the later one
         * wins.
         */
        private fun copyNoteAttachments(folder: File, notes: Array<Note>) {
            notes.forEach {
                ByteArrayUtil.decodeStrings(it.images).forEach { imgPath ->
                    val imgFile = File(imgPath)
                    if (imgFile.exists()) {
                        // The base name starts after the last separator, so "/x/y/z.m4a" gives
                        // "z.m4a". A path with no separator gives index -1 + 1 = 0, which keeps
                        // the whole string.
                        val fileName = imgPath.substring(imgPath.lastIndexOf(File.separator)+1)
                        copyFileChannels(
                            FileInputStream(imgFile),
                            FileOutputStream(File(folder, fileName))
                        )
                    }
                }
                // Audio paths are stored in the same "|||" format as images, so they are decoded
                // the same way.
                ByteArrayUtil.decodeStrings(it.audio).forEach { audioPath ->
                    val audioFile = File(audioPath)
                    if (audioFile.exists()) {
                        val fileName = audioPath.substring(audioPath.lastIndexOf(File.separator)+1)
                        copyFileChannels(
                            FileInputStream(audioFile),
                            FileOutputStream(File(folder, fileName))
                        )
                    }
                }
            }
        }
    }

    object RealPathUtil {

        private val isKitKat: Boolean
            get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT

        /**
         * Chooses between a direct MediaStore data-column lookup on old SDKs and document-aware
         * resolution on KitKat and later. Returns null when no file path can be found.
         */
        fun getRealPath(context: Context, fileUri: Uri): String? {
            // SDK < 19
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                getDataColumn(context, fileUri)

                // SDK >= 19 (Android 4.4)
            } else {
                getPathFromDocument(context, fileUri)
            }
        }

        /**
         * loadInBackground is called directly, so the query runs synchronously on the calling
         * thread. Only the first row's DATA column is read, and the cursor is closed right after
         * that.
         */
        @SuppressLint("NewApi")
        fun getDataColumn(context: Context, contentUri: Uri): String? {
            val proj = arrayOf(MediaStore.Images.Media.DATA)
            val cursor = CursorLoader(context, contentUri, proj, null, null, null)
                .loadInBackground()

            return if (cursor != null) {
                val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                cursor.moveToFirst()
                cursor.getString(columnIndex).also { cursor.close() }
            } else null
        }

        /**
         * Document URIs are dispatched by authority, and other URIs by scheme. A "content" URI
         * from the photos authority returns its last path segment; any other content URI is asked
         * for its _data column. A "file" URI returns its path, and anything else gives null.
         */
        @SuppressLint("NewApi")
        fun getPathFromDocument(context: Context, uri: Uri): String? {
            // DocumentProvider
            if (isKitKat && DocumentsContract.isDocumentUri(context, uri)) {
                when {
                    isExternalStorageDocument(uri) -> {
                        val docId = DocumentsContract.getDocumentId(uri)
                        // Splits ids such as "primary:Download/a.txt" into the volume and the
                        // relative path, which turns that example into <external
                        // root>/Download/a.txt. Volumes other than primary fall out of the when
                        // and end with null.
                        val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        if ("primary".equals(split[0], ignoreCase = true)) {
                            return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                        }
                    }

                    isDownloadsDocument(uri) -> {
                        val id = DocumentsContract.getDocumentId(uri)
                        // Recent Android gives "raw:" and the path, or another id that is no
                        // number, which is looked up on the document itself.
                        if (id.startsWith("raw:")) return id.removePrefix("raw:")
                        val contentUri = id.toLongOrNull()?.let {
                            ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), it)
                        } ?: uri
                        return queryDataColumn(context, contentUri, null, null)
                    }

                    isMediaDocument(uri) -> {
                        val docId = DocumentsContract.getDocumentId(uri)
                        // Media ids look like "image:7"; the type chooses the MediaStore table, an
                        // unknown type falls back to images, and the number becomes the _id
                        // selection argument.
                        val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                        val contentUri: Uri = when (split[0]) {
                            "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            else -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        }

                        return queryDataColumn(context, contentUri, "_id=?", arrayOf(split[1]))
                    }
                }
            } else if ("content".equals(uri.scheme!!, ignoreCase = true)) {

                return if (isGooglePhotosUri(uri))
                    uri.lastPathSegment
                else
                    queryDataColumn(context, uri, null, null)

            } else if ("file".equals(uri.scheme!!, ignoreCase = true)) {
                return uri.path
            }

            return null
        }


        /**
         * Returns the _data column of the first row. The result is null when the provider returns
         * no cursor or no rows, or when it throws IllegalArgumentException. The cursor is closed
         * in finally on every path; other exceptions propagate to the caller.
         */
        private fun queryDataColumn(
            context: Context, uri: Uri, selection: String?, selectionArgs: Array<String>?
        ): String? {
            val column = "_data"
            val projection = arrayOf(column)
            var cursor: Cursor? = null
            try {
                cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
                return if (cursor != null && cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndexOrThrow(column)
                    cursor.getString(columnIndex)
                } else null
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } finally {
                cursor?.close()
            }
            return null
        }

        /**
         * @param uri The Uri to check.
         * @return Whether the Uri authority is ExternalStorageProvider.
         */
        private fun isExternalStorageDocument(uri: Uri): Boolean {
            return "com.android.externalstorage.documents" == uri.authority
        }

        /**
         * @param uri The Uri to check.
         * @return Whether the Uri authority is DownloadsProvider.
         */
        private fun isDownloadsDocument(uri: Uri): Boolean {
            return "com.android.providers.downloads.documents" == uri.authority
        }

        /**
         * @param uri The Uri to check.
         * @return Whether the Uri authority is MediaProvider.
         */
        private fun isMediaDocument(uri: Uri): Boolean {
            return "com.android.providers.media.documents" == uri.authority
        }

        /**
         * @param uri The Uri to check.
         * @return Whether the Uri authority is Google Photos.
         */
        private fun isGooglePhotosUri(uri: Uri): Boolean {
            return "com.google.android.apps.photos.content" == uri.authority
        }
    }
}
