/*
 * Tests the drawing screen's undo, redo, clear, colour choice and toolbar toggle through its menu
 * items and buttons. Each test instance starts a fresh DrawingActivity in d, and strokes are made
 * by sending touch events straight to the draw view. toasts() runs menu actions one at a time and
 * records the latest toast text, or null, for each. A list of results therefore shows which of the
 * actions failed.
 */
package com.melbedex.notes.media

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.GridView
import com.melbedex.notes.DrawingActivity
import com.melbedex.notes.R
import com.melbedex.notes.editor.app
import com.melbedex.notes.editor.clickDialog
import com.melbedex.notes.editor.find
import com.melbedex.notes.getDrawView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DrawingActivityTest {

    /**
     * Built for each test instance; tests that need a loaded drawing replace it.
     */
    private var d = Robolectric.buildActivity(DrawingActivity::class.java, Intent(app, DrawingActivity::class.java)).setup().get()

    /**
     * Actions 0, 2 and 1 are ACTION_DOWN, ACTION_MOVE and ACTION_UP, all at (5, 9), making one
     * stroke.
     */
    private fun stroke() = listOf(0, 2, 1).forEach { getDrawView(d)!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 5f, 9f, 0)) }

    private fun menu(id: Int) = shadowOf(d).clickMenuItem(id)

    /** The toasts shown by the given menu actions, one entry for each action (null: none). */
    private fun toasts(vararg ids: Int) = ids.map { id ->
        ShadowToast.reset()
        // Because toasts are reset before each action, a null entry means that action showed no
        // toast.
        menu(id)
        ShadowToast.getTextOfLatestToast()
    }

    private val undoError = app.getString(R.string.editor_drawing_undo_error)
    private val redoError = app.getString(R.string.editor_drawing_redo_error)

    @Test
    fun undoAndRedoWalkTheStrokesAndSayWhenNothingIsLeft() {
        stroke()
        stroke()
        // Two strokes allow two undos, and the third reports undoError. Redo then brings both
        // back, and the third redo reports redoError.
        assertEquals(listOf(null, null, undoError, null, null, redoError),
            toasts(R.id.drawing_undo, R.id.drawing_undo, R.id.drawing_undo, R.id.drawing_redo, R.id.drawing_redo, R.id.drawing_redo))
    }

    @Test
    fun clearIsUndoneInOneStepUntilTheNextStroke() {
        // Opening with a drawing file and an id gives the view a bitmap for clear to remove.
        val intent = Intent(app, DrawingActivity::class.java).putExtra("noteDrawing", files("a.png")).putExtra("noteDrawingID", 0)
        d = Robolectric.buildActivity(DrawingActivity::class.java, intent).setup().get()
        stroke()
        stroke()
        d.findViewById<View>(R.id.drawing_clear).performClick()
        assertEquals(app.getString(R.string.editor_drawing_cleared), ShadowToast.getTextOfLatestToast())
        assertNull(getDrawView(d)!!.mBitmap)
        // One undo brings back the picture and both strokes, which later undos take away.
        assertEquals(listOf(null, null, null, undoError), toasts(R.id.drawing_undo, R.id.drawing_undo, R.id.drawing_undo, R.id.drawing_undo))
        assertNotNull(getDrawView(d)!!.mBitmap)

        stroke()
        d.findViewById<View>(R.id.drawing_clear).performClick()
        stroke()
        // After a clear followed by a new stroke, one undo removes that stroke and the next fails,
        // so the clear can no longer be undone.
        assertEquals(listOf(null, undoError), toasts(R.id.drawing_undo, R.id.drawing_undo))

        // A cleared picture whose strokes were all undone comes back without the error
        d = Robolectric.buildActivity(DrawingActivity::class.java, intent).setup().get()
        stroke()
        menu(R.id.drawing_undo)
        d.findViewById<View>(R.id.drawing_clear).performClick()
        assertEquals(listOf(null), toasts(R.id.drawing_undo))
        assertNotNull(getDrawView(d)!!.mBitmap)
    }

    @Test
    fun clearOnAnUneditedDrawingGoesBack() {
        // With no drawing and no strokes, clear finishes the activity.
        d.findViewById<View>(R.id.drawing_clear).performClick()
        assertTrue(d.isFinishing)
    }

    @Test
    fun colourIsPickedFromTheDialogAndToolsHide() {
        menu(R.id.drawing_color)
        val grid = find(ShadowDialog.getLatestDialog().window!!.decorView, GridView::class.java)!!
        // Picking grid position 1 and confirming sets the paint colour.
        grid.performItemClick(null, 1, 0)
        clickDialog(BUTTON_POSITIVE)
        assertEquals(0xFFF44336.toInt(), getDrawView(d)!!.paint.color)

        // Each tap on the toggle hides or shows the action bar, and idle() lets the change run
        // before the check.
        d.findViewById<View>(R.id.drawing_toolbar_toggle).performClick()
        idle()
        assertFalse(d.supportActionBar!!.isShowing)
        d.findViewById<View>(R.id.drawing_toolbar_toggle).performClick()
        idle()
        assertTrue(d.supportActionBar!!.isShowing)
    }
}
