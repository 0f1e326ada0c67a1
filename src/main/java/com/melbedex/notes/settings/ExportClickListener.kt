package com.melbedex.notes.settings

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.melbedex.notes.util.Utility

/**
 * A [View.OnClickListener] that exports the notes under the entered file name and shows where
 * they went, or the permission message when they could not be written.
 */
internal class ExportClickListener(
    private val activity: ExportActivity,
    private val nameEdit: EditText,
    private val button: Button,
    private val progressBar: ProgressBar,
    private val pathView: TextView
) : View.OnClickListener {

    override fun onClick(v: View?) {
        button.isEnabled = false
        progressBar.visibility = View.VISIBLE
        val fileName = ExportActivity.buildFileNameFor(activity, nameEdit.text.toString())
        pathView.text = Utility.ExportUtil.exportFileToStylepad(fileName, activity, "exports")
        progressBar.visibility = View.GONE
        button.isEnabled = true
    }
}
