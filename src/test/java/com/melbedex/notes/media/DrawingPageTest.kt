/*
 * Drives the editor's drawing page under Robolectric. The top-level helpers write real files into
 * the app folder, add a note whose drawing and audio lists are those paths encoded to bytes, open
 * the editor on that note and swipe the pager to the requested page. Each test then works the
 * grid, the add button, the drawing screen or the preview fragment, and checks the views, the note
 * view model or the stored note. The drawing tests follow a fixed order: the page starts the
 * drawing screen for a result, drawingFor builds that screen from the started intent, and saveInto
 * draws, saves and hands the result back to the editor.
 */
package com.melbedex.notes.media

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.GridView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.melbedex.notes.DrawingActivity
import com.melbedex.notes.EditorActivity
import com.melbedex.notes.R
import com.melbedex.notes.billing.localdb.LocalBillingDb
import com.melbedex.notes.billing.localdb.Premium
import com.melbedex.notes.data.ChangeNoteViewModel
import com.melbedex.notes.data.notedb.Note
import com.melbedex.notes.editor.addNote
import com.melbedex.notes.editor.app
import com.melbedex.notes.editor.clickDialog
import com.melbedex.notes.editor.notes
import com.melbedex.notes.editor.openEditor
import com.melbedex.notes.fragment.DrawingPreviewPagerFragment
import com.melbedex.notes.getDrawView
import com.melbedex.notes.resetSingletons
import com.melbedex.notes.settle
import com.melbedex.notes.util.Utility
import com.melbedex.notes.util.Utility.ByteArrayUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The colour openPage gives each note; the grid test reads it back from a cell background.
 */
const val GREEN = 0xFF4CAF50.toInt()

/**
 * Grants storage and audio permissions on the application; tests that skip this call exercise the
 * denied path, as addWithoutStorageTakesTheUserBack does.
 */
fun grant() = shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, RECORD_AUDIO)

/**
 * Runs the main-looper tasks that fall due within the next second, so posted UI work and short
 * delays finish before the asserts.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

/** Files under the app's folder, as the drawing and audio pages write them. */
fun files(vararg names: String) = names.map { File(Utility.appFilesPath).apply { mkdirs() }.resolve(it).apply { writeText(it) }.path }.toTypedArray()

/** Opens the note in the editor and swipes to the page, as the user does. */
fun openPage(page: Int, drawings: Array<String> = arrayOf(), audio: Array<String> = arrayOf()): EditorActivity {
    // Drawings and audio are stored as byte arrays through ByteArrayUtil.encodeStrings, the same
    // encoding the save test decodes from notes().single().images; openEditor needs the id that
    // addNote returns.
    val id = addNote(Note("n", "t", 1000, GREEN, "", 0, ByteArrayUtil.encodeStrings(audio), ByteArrayUtil.encodeStrings(drawings), 0))
    // Setting currentItem only schedules the page's fragment work, so idle() runs before the
    // activity is returned; every test here passes 2 and then looks up the drawing views.
    return openEditor(id).get().also { it.findViewById<ViewPager>(R.id.editor_pager).currentItem = page; idle() }
}

/**
 * Returns the one attached fragment of type T; single() throws if there are none or several, so
 * each call also checks that exactly one is showing.
 */
inline fun <reified T : Fragment> EditorActivity.page(): T = supportFragmentManager.fragments.filterIsInstance<T>().single()

/**
 * Returns the activity-scoped ChangeNoteViewModel, where a test can read the changed drawing list
 * before anything is saved.
 */
fun changes(e: EditorActivity) = ViewModelProviders.of(e).get(ChangeNoteViewModel::class.java)

@RunWith(RobolectricTestRunner::class)
class DrawingPageTest {

    // Resets shared singletons before each test so that state from one test does not carry into
    // the next.
    @Before
    fun setUp() = resetSingletons()

    private fun grid(e: EditorActivity) = e.findViewById<GridView>(R.id.drawing_page_grid)

    /** Opens what the page started and returns the drawing screen. */
    private fun drawingFor(e: EditorActivity) =
        Robolectric.buildActivity(DrawingActivity::class.java, shadowOf(e).peekNextStartedActivityForResult().intent).setup().get()

    // Completes one round trip through the drawing screen: a stroke on the draw view, then the
    // save menu item, then the screen's result code and intent delivered to the editor as the
    // answer to the request it started. Returns the saved path from the noteDrawing extra, which
    // must be present.
    private fun saveInto(e: EditorActivity, d: DrawingActivity): String {
        // The action codes 0, 2 and 1 are down, move and up at the point (5, 9), enough to put a
        // mark on the canvas so the save writes a non-empty file.
        getDrawView(d)!!.let { v -> listOf(0, 2, 1).forEach { v.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 5f, 9f, 0)) } }
        shadowOf(d).clickMenuItem(R.id.drawing_save)
        val result = shadowOf(d).resultIntent
        // peekNextStartedActivityForResult only looks at the request without removing it, so the
        // same request is still there to match the result against.
        shadowOf(e).receiveResult(shadowOf(e).peekNextStartedActivityForResult().intent, shadowOf(d).resultCode, result)
        idle()
        return result.getStringExtra("noteDrawing")!!
    }

    @Test
    fun gridShowsTheNotesDrawingsInItsColour() {
        // Two real files plus one path that does not exist, which gives three entries.
        val e = openPage(2, files("a.png", "b.png") + "/gone.png")
        // The count includes the missing path: the adapter keeps every stored entry and hides that
        // cell instead of dropping it.
        assertEquals(3, grid(e).adapter.count)
        assertEquals(GREEN, (grid(e).getChildAt(1).findViewById<View>(R.id.grid_background).background as ColorDrawable).color)
        // A missing drawing's cell is hidden, and shows again when reused for one that is there
        val hidden = grid(e).adapter.getView(2, null, grid(e))
        assertEquals(View.GONE, hidden.visibility)
        // Reusing the hidden view for position 0 must reset its visibility, or a recycled cell
        // would stay invisible.
        assertEquals(View.VISIBLE, grid(e).adapter.getView(0, hidden, grid(e)).visibility)
    }

    @Test
    fun addWithoutStorageTakesTheUserBack() {
        val e = openPage(2)
        // Storage was never granted in this test, so the click shows the permission toast and
        // finishes the editor.
        e.findViewById<View>(R.id.drawing_add).performClick()
        assertEquals(app.getString(R.string.pref_header_permission), ShadowToast.getTextOfLatestToast())
        assertTrue(e.isFinishing)
    }

    @Test
    fun newDrawingIsSavedIntoTheGridAndTheNote() {
        grant()
        val e = openPage(2)
        // With permissions granted, the add button starts the drawing screen for a result, and
        // drawingFor then builds that screen.
        e.findViewById<View>(R.id.drawing_add).performClick()
        val path = saveInto(e, drawingFor(e))
        // The saved drawing lands in the app files folder and is non-empty; this depends on the
        // stroke drawn in saveInto.
        assertTrue(path.startsWith(Utility.appFilesPath) && File(path).length() > 0)
        assertEquals(1, grid(e).adapter.count)
        // The grid shows the new drawing before any save; only the save action writes the new path
        // into the note's images bytes.
        shadowOf(e).clickMenuItem(R.id.action_save)
        assertArrayEquals(arrayOf(path), ByteArrayUtil.decodeStrings(notes().single().images))
    }

    @Test
    fun tappedDrawingOpensAsTheBaseAndIsReplaced() {
        grant()
        val paths = files("a.png", "b.png")
        val e = openPage(2, paths)
        // Tapping the second cell opens that drawing as the starting canvas, so the draw view
        // already holds a bitmap.
        grid(e).performItemClick(grid(e).getChildAt(1), 1, 0)
        val d = drawingFor(e)
        assertNotNull(getDrawView(d)!!.mBitmap)
        val path = saveInto(e, d)
        // The edited drawing replaces the tapped entry in place at index 1, and the first path
        // stays as it was.
        assertArrayEquals(arrayOf(paths[0], path), ByteArrayUtil.decodeStrings(changes(e).drawingData.value))
        assertEquals(path, grid(e).adapter.getItem(1))
    }

    @Test
    fun previewZoomsATappedDrawingAndCloses() {
        val e = openPage(2, files("a.png"))
        // With a drawing present, tapping the page's drawing view opens the preview pager
        // fragment.
        e.findViewById<View>(R.id.drawing_view).performClick()
        idle()
        val preview = e.page<DrawingPreviewPagerFragment>()
        val previewGrid = preview.view!!.findViewById<GridView>(R.id.drawing_grid)
        // Tapping a preview cell expands it and turns the grid off, so taps reach the enlarged
        // image; tapping that image reverses both.
        previewGrid.performItemClick(previewGrid.getChildAt(0), 0, 0)
        assertEquals(View.VISIBLE, preview.expandedImage!!.visibility)
        assertFalse(preview.gridEnabled)
        preview.expandedImage!!.performClick()
        idle()
        assertEquals(View.GONE, preview.expandedImage!!.visibility)
        assertTrue(preview.gridEnabled)
    }

    @Test
    fun emptyGridAsksNonPremiumUsersToBuyAndPremiumUsersSeeThePreview() {
        val e = openPage(2)
        // The SKU details reach the page from the billing stand-in through the local database.
        settle()
        // With an empty grid and no premium entitlement, the tap shows a dialog. Its positive
        // button leads into a purchase flow that ends without buying, so no preview opens and no
        // toast appears.
        e.findViewById<View>(R.id.drawing_view).performClick()
        clickDialog(BUTTON_POSITIVE)
        settle()
        assertTrue(e.supportFragmentManager.fragments.none { it is DrawingPreviewPagerFragment })
        assertEquals(null, ShadowToast.getTextOfLatestToast())

        // The entitlement is written on a worker thread and joined, which keeps the database write
        // off the main thread; settle then lets the page see premium, after which the same tap
        // opens the preview.
        Thread { LocalBillingDb.getDatabase(app).entitlementsDao.insert(Premium(true)) }.apply { start(); join() }
        settle()
        e.findViewById<View>(R.id.drawing_view).performClick()
        idle()
        assertNotNull(e.page<DrawingPreviewPagerFragment>())
    }
}
