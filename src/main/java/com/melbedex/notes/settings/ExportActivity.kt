package com.melbedex.notes.settings

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.melbedex.notes.OptionsActivity
import com.melbedex.notes.R
import com.melbedex.notes.util.Utility

class ExportActivity : AppCompatActivity() {
    lateinit var exportOptions: Array<String>
    lateinit var selectedFormat: String

    /**
     * Replaces whitespace and dots with underscores and appends
     * the extension of the selected export format.
     */
    private fun buildFileName(name: String): String {
        with(name.replace("\\s".toRegex(), "_").trim { it <= ' ' }.replace("\\.".toRegex(), "_").trim { it <= ' ' }) {
            return when {
                selectedFormat == exportOptions[0] -> "$this.txt"
                selectedFormat == exportOptions[1] -> "$this.db"
                else -> this
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_export)
        exportOptions = resources.getStringArray(R.array.pref_export_options)
        selectedFormat = exportOptions[0]
        val optionsAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, exportOptions)
        val exportPath = findViewById<TextView>(R.id.export_path)
        val fileNameEdit = findViewById<EditText>(R.id.file_name_edit)
        val options = findViewById<Spinner>(R.id.export_options)
        val progressBar = findViewById<ProgressBar>(R.id.export_progress)
        options.adapter = optionsAdapter
        options.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                selectedFormat = exportOptions[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        with(findViewById<Button>(R.id.export_button)) {
            setOnClickListener(ExportClickListener(this@ExportActivity, fileNameEdit, this, progressBar, exportPath))
        }
        Utility.PermissionUtil.requestWriteReadPermissions(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Respond to the action bar's Up/Home button
        if (item.itemId == android.R.id.home)
            startActivity(Intent(this, OptionsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))

        return true
    }

    /**
     * Handles the permission request callback. If the read/write permissions
     * were not granted, the app can't export and sends the user back to OptionsActivity.
     *
     * @param requestCode a code that is used to identify the permission request
     * @param permissions the requested permissions
     * @param grantResults the results
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == 41 && (!grantResults.isNotEmpty()
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED
                    || grantResults[1] != PackageManager.PERMISSION_GRANTED)
        ) {
            Toast.makeText(this, getString(R.string.pref_header_permission), Toast.LENGTH_LONG).show()
            //send user back to OptionsActivity since app can't do anything else without permission
            startActivity(Intent(this, OptionsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    companion object {
        @JvmStatic
        fun buildFileNameFor(activity: ExportActivity, name: String): String {
            return activity.buildFileName(name)
        }
    }
}
