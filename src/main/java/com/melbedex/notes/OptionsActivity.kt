/*
 * Turns each option row into an action. Settings, export and about open their screens, share and
 * feedback go through a system chooser, and import picks a file whose result comes back to
 * onActivityResult. There, a path ending in .db offers restore or merge, while any other path is
 * imported directly with the same false flag that merge uses.
 */
package com.melbedex.notes

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.melbedex.notes.settings.AboutActivity
import com.melbedex.notes.settings.ExportActivity
import com.melbedex.notes.settings.SettingsActivity
import com.melbedex.notes.util.Utility

/**
 * Lists the options: settings, export, import, share, feedback and about.
 */
class OptionsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_options)
        findViewById<View>(R.id.options_settings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        findViewById<View>(R.id.options_export).setOnClickListener {
            startActivity(Intent(this, ExportActivity::class.java))
        }
        // Any type is allowed, and CATEGORY_OPENABLE limits the picker to files that can be opened
        // as a stream.
        findViewById<View>(R.id.options_import).setOnClickListener {
            // The chosen file comes back in onActivityResult
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE), IMPORT_REQUEST)
        }
        findViewById<View>(R.id.options_share).setOnClickListener {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, Utility.ExportUtil.buildNotesText(this))
            startActivity(Intent.createChooser(send, getString(R.string.options_share)))
        }
        findViewById<View>(R.id.options_feedback).setOnClickListener {
            // The subject comes from a string resource and the body is deviceModelName.
            val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@example.com"))
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.pref_help_feedback_email_info))
                .putExtra(Intent.EXTRA_TEXT, Utility.ExportUtil.deviceModelName)
            startActivity(Intent.createChooser(mail, getString(R.string.options_feedback)))
        }
        findViewById<View>(R.id.options_about).setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Results of other requests, a cancelled pick and a result without a URI are all ignored.
        if (requestCode != IMPORT_REQUEST || resultCode != RESULT_OK || uri == null) return
        // A path that can't be found is left to importFile, which reports the location
        val path = Utility.RealPathUtil.getRealPath(this, uri) ?: ""
        // Only the path's suffix decides: notes.db asks first, while notes.txt is imported at
        // once.
        if (path.endsWith(".db"))
            // A database either replaces the notes (restore) or adds its notes to them
            Utility.showAlertDialog(this, getString(R.string.options_import_restore_message),
                getString(R.string.options_import_restore), getString(R.string.options_import_merge),
                DialogInterface.OnClickListener { _, _ -> Utility.ExportUtil.importFile(path, this, false) },
                positiveButtonClickListener = DialogInterface.OnClickListener { _, _ ->
                    Utility.ExportUtil.importFile(path, this, true)
                })
        else
            Utility.ExportUtil.importFile(path, this, false)
    }

    companion object {
        /**
         * Request code that marks the picker's result in onActivityResult.
         */
        const val IMPORT_REQUEST = 42
    }
}
