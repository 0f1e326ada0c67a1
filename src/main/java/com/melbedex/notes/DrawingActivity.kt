package com.melbedex.notes

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.GridView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.melbedex.notes.recycler.ColorAdapter
import com.melbedex.notes.util.DrawView
import com.melbedex.notes.util.Utility
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref

/**
 * Lets the user draw on a blank canvas or on the note's drawing at extra "noteDrawingID", then
 * returns the saved image's path with that ID.
 */
class DrawingActivity : AppCompatActivity() {

    var drawView: DrawView? = null
    // -1 for a new drawing, otherwise the drawing's position in the page's list.
    private var noteDrawingID = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_drawing)
        noteDrawingID = intent.getIntExtra("noteDrawingID", -1)
        Utility.applyStatusBar(this, window, intent.getIntExtra("noteColor", 0))

        // The drawing being edited becomes the base bitmap; a new drawing starts blank.
        val path = intent.getStringArrayExtra("noteDrawing")?.getOrNull(noteDrawingID)
        val options = BitmapFactory.Options()
        options.inMutable = true
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        drawView = DrawView(this, path?.let { BitmapFactory.decodeFile(it, options) })
        findViewById<FrameLayout>(R.id.drawing_container).addView(drawView)

        findViewById<View>(R.id.drawing_clear).setOnClickListener(DrawingClearListener(this))
        findViewById<View>(R.id.drawing_toolbar_toggle).setOnClickListener(DrawingToolbarListener(this))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_drawing, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.drawing_undo -> getDrawView(this)?.undo()
            R.id.drawing_redo -> getDrawView(this)?.redo()
            R.id.drawing_color -> showColorDialog()
            R.id.drawing_save -> saveDrawing()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * The picked colour is only applied to the pencil when the dialog is confirmed.
     */
    private fun showColorDialog() {
        val colors = resources.getStringArray(R.array.media_colors)
        val colorRef = Ref.IntRef()
        val grid = GridView(this)
        grid.numColumns = 5
        grid.adapter = ColorAdapter(this, *colors)
        grid.onItemClickListener = ColorItemClickListener(colorRef, colors)
        AlertDialog.Builder(this)
            .setView(grid)
            .setPositiveButton(R.string.ok, ColorPickDialogListener(this, colorRef))
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Writes the drawing as a PNG under Utility.appFilesPath and returns its path to the caller.
     */
    private fun saveDrawing() {
        val folder = File(Utility.appFilesPath)
        folder.mkdirs()
        val file = File(folder, "drawing_" + System.currentTimeMillis() + ".png")
        FileOutputStream(file).use { getDrawView(this)?.getBitmap()?.compress(Bitmap.CompressFormat.PNG, 100, it) }
        setResult(Activity.RESULT_OK, Intent().putExtra("noteDrawing", file.path).putExtra("noteDrawingID", noteDrawingID))
        finish()
    }
}

fun getDrawView(a: DrawingActivity): DrawView? = a.drawView

/**
 * Hides the action bar holding the drawing tools, or shows it again.
 */
fun toggleToolbar(activity: AppCompatActivity) {
    activity.supportActionBar?.run { if (isShowing) hide() else show() }
}
