/*
 * Exercises the options screen and the screens it launches: settings with its ringtone summary and
 * password dialogs, export to text and database files, import through the content picker, share,
 * feedback mail and about. setUp resets the singletons, grants storage permissions and builds a
 * fresh OptionsActivity. click presses a button and returns the intent it started, which each test
 * either inspects or passes to Robolectric.buildActivity to run the next screen. Notes go straight
 * into NoteRepository and are read back through searchNotes with the default query, so the checks
 * look at stored data rather than at views.
 */
package com.melbedex.notes.options

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.DocumentsContract
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.melbedex.notes.OptionsActivity
import com.melbedex.notes.R
import com.melbedex.notes.data.NoteRepository
import com.melbedex.notes.data.notedb.Note
import com.melbedex.notes.resetSingletons
import com.melbedex.notes.settle
import com.melbedex.notes.settings.AboutActivity
import com.melbedex.notes.settings.ExportActivity
import com.melbedex.notes.settings.PasswordSwitchPreference
import com.melbedex.notes.settings.SettingsActivity
import com.melbedex.notes.util.Utility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
class OptionsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The default shared preferences, where the settings screen keeps the ringtone, the master
     * password and the switch state.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private lateinit var options: OptionsActivity

    @Before
    fun setUp() {
        resetSingletons()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        options = Robolectric.buildActivity(OptionsActivity::class.java).setup().get()
    }

    /**
     * Inserts a note whose body contains its title, so the export and share tests can search for
     * that body text.
     */
    private fun addNote(title: String) = NoteRepository.getInstance(app).insert(Note(title, "text of $title", 1000, 0, 0))

    /**
     * Titles of every note the default query finds; the import tests read their results back
     * through this.
     */
    private fun titles() = NoteRepository.getInstance(app).searchNotes(Utility.defaultQuery.create()).map { it.title }

    /**
     * Clicks the view and removes the next started intent from the shadow's queue; this returns
     * null if the click started nothing.
     */
    private fun click(id: Int): Intent {
        options.findViewById<android.view.View>(id).performClick()
        return shadowOf(options).nextStartedActivity
    }

    /**
     * Collects the EditText fields inside R.id.password_layout in child order; the cast assumes
     * every child is an EditText. In the change dialog the fields are old, new and repeat.
     */
    private fun passwordEdits(dialog: android.app.Dialog) =
        dialog.findViewById<LinearLayout>(R.id.password_layout).let { l -> (0 until l.childCount).map { l.getChildAt(it) as EditText } }

    @Test
    fun settingsShowTheRingtoneAndGuardTheMasterPassword() {
        // With an empty stored ringtone, the summary has to read Silent.
        prefs.edit().putString(SettingsActivity.ringtoneKey, "").commit()
        val started = click(R.id.options_settings)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, started).setup().get()
        @Suppress("DEPRECATION")
        assertEquals("Silent", settings.findPreference(SettingsActivity.ringtoneKey).summary)
        val list = shadowOf(settings.listView)

        // The master password changes only from the right old one, with new equal to repeat
        fun changeMaster(old: String, new: String) {
            // Item 3 of the preference list opens the change dialog; the three fields get old, new
            // and new again.
            list.performItemClick(3)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            passwordEdits(dialog).zip(listOf(old, new, new)).forEach { (edit, text) -> edit.setText(text) }
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Runs the posted click handling so the toast and the preference write happen before
            // the asserts.
            shadowOf(Looper.getMainLooper()).idle()
        }
        changeMaster("wrong", "abc")
        assertEquals("The old password does not match", ShadowToast.getTextOfLatestToast())
        // Neither a fixed word nor the new password of a failed try changes it
        changeMaster(app.getString(R.string.reset), "abc")
        // While no password is stored, "0" passes the old-password check, so this try reaches the
        // empty-new check instead; nothing is stored.
        changeMaster("0", "")
        assertEquals("The new password is empty", ShadowToast.getTextOfLatestToast())
        assertEquals(null, prefs.getString(SettingsActivity.passwordPreferenceKey, null))
        // The same "0" with a non-empty new password succeeds and stores abc.
        changeMaster("0", "abc")
        assertEquals("abc", prefs.getString(SettingsActivity.passwordPreferenceKey, null))
        // A second change takes the current password, not the replaced one
        changeMaster("0", "xyz")
        assertEquals("abc", prefs.getString(SettingsActivity.passwordPreferenceKey, null))
        changeMaster("abc", "def")
        assertEquals("def", prefs.getString(SettingsActivity.passwordPreferenceKey, null))

        // The switch turns only when the master password is entered
        @Suppress("DEPRECATION")
        val switch = settings.findPreference(SettingsActivity.passwordSwitchKey) as PasswordSwitchPreference
        fun confirmSwitch(password: String) {
            // Item 4 is the lock switch. Its dialog has a single field, and a wrong entry leaves
            // the switch off.
            list.performItemClick(4)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            passwordEdits(dialog)[0].setText(password)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        confirmSwitch("0")
        assertFalse(switch.isChecked)
        confirmSwitch("def")
        assertTrue(switch.isChecked)
        // Turning the switch on also saves its state in the preferences.
        assertTrue(prefs.getBoolean(SettingsActivity.passwordSwitchKey, false))
    }

    @Test
    fun exportWritesTheNotesAndShowsWhere() {
        // The angle brackets in the title must come out as written in both the text export and the
        // database export.
        addNote("<groceries>")
        val export = Robolectric.buildActivity(ExportActivity::class.java, click(R.id.options_export)).setup().get()
        val path = export.findViewById<TextView>(R.id.export_path)
        export.findViewById<EditText>(R.id.file_name_edit).setText("my notes")
        export.findViewById<android.view.View>(R.id.export_button).performClick()
        // The space in the typed name becomes an underscore, and the name is used for both the
        // folder and the file: "my notes" gives my_notes/my_notes.txt.
        assertTrue(path.text.endsWith("Stylepad/exports/my_notes/my_notes.txt"))
        assertTrue(File(path.text.toString()).readText().contains("text of <groceries>"))

        // A full disk is shown as a failure, not as the file's place
        val full = File(Environment.getExternalStorageDirectory(), "Stylepad/exports/full").apply { mkdirs() }
        // A symbolic link to /dev/full makes every write to full.txt fail with no space left. The
        // export takes its failure branch, and the path label shows the permission message
        // instead.
        Files.createSymbolicLink(File(full, "full.txt").toPath(), Paths.get("/dev/full"))
        export.findViewById<EditText>(R.id.file_name_edit).setText("full")
        export.findViewById<android.view.View>(R.id.export_button).performClick()
        assertEquals(app.getString(R.string.pref_header_permission), path.text.toString())

        // The .db export holds the notes themselves
        export.findViewById<Spinner>(R.id.export_options).setSelection(1, false)
        shadowOf(Looper.getMainLooper()).idle()
        export.findViewById<EditText>(R.id.file_name_edit).setText("backup")
        export.findViewById<android.view.View>(R.id.export_button).performClick()
        assertTrue(path.text.endsWith("Stylepad/exports/backup/backup.db"))
        // Opens the exported file read-only and reads the name column of its notes table, where
        // the title is kept; use closes the database afterwards.
        SQLiteDatabase.openDatabase(path.text.toString(), null, SQLiteDatabase.OPEN_READONLY).use {
            assertEquals("<groceries>", DatabaseUtils.stringForQuery(it, "SELECT name FROM notes", null))
        }
    }

    @Test
    fun exportRefusedPermissionGoesBackToOptions() {
        val export = Robolectric.buildActivity(ExportActivity::class.java).setup().get()
        // Both permissions come back as -1, PackageManager.PERMISSION_DENIED, which sends the user
        // back to OptionsActivity.
        export.onRequestPermissionsResult(41, arrayOf("w", "r"), intArrayOf(-1, -1))
        assertEquals(OptionsActivity::class.java.name, shadowOf(export).nextStartedActivity.component!!.className)
    }

    /**
     * Presses import, checks that it asks for content with ACTION_GET_CONTENT, and answers with
     * RESULT_OK and the given uri, which defaults to a plain file uri.
     */
    private fun pick(file: File, uri: Uri = Uri.fromFile(file)) {
        val picker = click(R.id.options_import)
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        shadowOf(options).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun importAddsATextFileOrTheNotesOfADatabase() {
        // From Downloads, whose document id is the file's path on recent Android
        val downloads = "com.android.providers.downloads.documents"
        // Registers a provider for that authority under the documents-provider interface, so a uri
        // built on it is treated as coming from a documents provider.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(DocumentsContract.PROVIDER_INTERFACE),
            ResolveInfo().apply { providerInfo = ProviderInfo().apply { authority = downloads } })
        val list = File(app.cacheDir, "list.txt").apply { writeText("milk\neggs") }
        // The imported note is titled after the file name, as the title check below shows.
        pick(list, DocumentsContract.buildDocumentUri(downloads, "raw:" + list.path))
        assertEquals(listOf("Imported from list.txt"), titles())

        val db = File(app.cacheDir, "old.db")
        SQLiteDatabase.openOrCreateDatabase(db, null).apply {
            // The import accepts a database with a notes table of this shape; afterwards only the
            // inserted note's title is checked.
            execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY, name TEXT, text TEXT, date INTEGER, color INTEGER, password TEXT, alarm_date INTEGER, pin INTEGER, drawing BLOB, audio BLOB)")
            execSQL("INSERT INTO notes (name, text, date, color, alarm_date, pin) VALUES ('from db', 'x', 5, 0, 0, 0)")
            close()
        }
        pick(db)
        // The restore choice: adding keeps the notes there are
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Adding merges, so the text import and the database note are both present; the titles are
        // compared as a set because their order is not under test.
        assertEquals(setOf("Imported from list.txt", "from db"), titles().toSet())

        // Replacing restores just the chosen database's notes, on the shared list and the widget
        shadowOf(app).clearBroadcastIntents()
        pick(db)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // settle lets the repository refresh its live list; reading notesLiveData rather than
        // searchNotes checks what the observers receive.
        settle()
        assertEquals(listOf("from db"), NoteRepository.getInstance(app).notesLiveData.value!!.map { it.title })
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE })
    }

    @Test
    fun importRejectsOtherTypesAndMissingFiles() {
        // An empty .png is refused by its type, and a .txt path with no file behind it is refused
        // by its location; neither one adds a note.
        pick(File(app.cacheDir, "photo.png").apply { writeText("") })
        assertEquals(app.getString(R.string.pref_note_import_failed_file_type_2), ShadowToast.getTextOfLatestToast())
        pick(File(app.cacheDir, "gone.txt"))
        assertEquals(app.getString(R.string.pref_note_import_failed_file_location), ShadowToast.getTextOfLatestToast())
        assertTrue(titles().isEmpty())
    }

    @Test
    fun shareSendsAllNotesAsText() {
        addNote("<groceries>")
        // The started intent carries the actual send intent in EXTRA_INTENT, as a chooser does.
        val send = click(R.id.options_share).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("text of <groceries>"))
    }

    @Test
    fun feedbackMailNamesTheDevice() {
        // The feedback intent is wrapped the same way, and the mail body is exactly the device
        // model name.
        val mail = click(R.id.options_feedback).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        assertEquals(Utility.ExportUtil.deviceModelName, mail.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aboutShowsTheLibrariesAndGoesUpToOptions() {
        val about = Robolectric.buildActivity(AboutActivity::class.java, click(R.id.options_about)).setup().get()
        assertEquals("About", about.supportActionBar!!.title)
        // Selecting home has to start OptionsActivity with FLAG_ACTIVITY_CLEAR_TOP, which returns
        // to the existing options screen instead of stacking a new one.
        about.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        val up = shadowOf(about).nextStartedActivity
        assertEquals(OptionsActivity::class.java.name, up.component!!.className)
        assertTrue(up.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }
}
