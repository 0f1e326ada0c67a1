/*
 * Checks the editor's audio page: recording with its progress ring, and the list of recordings
 * with names, durations and the note colour. It also checks playback through the one MediaPlayer
 * that the list adapter keeps in its private "player" field. Recordings are file paths whose
 * durations are registered with Robolectric's media shadows, so players and metadata readers
 * report five seconds without any audio. Time moves only when the main looper is idled or
 * advanced, which keeps texts such as "00:00:02 / 00:00:05" exact.
 */
package com.melbedex.notes.media

import android.Manifest.permission.RECORD_AUDIO
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.melbedex.notes.R
import com.melbedex.notes.editor.app
import com.melbedex.notes.editor.notes
import com.melbedex.notes.resetSingletons
import com.melbedex.notes.util.CircularProgressBar
import com.melbedex.notes.util.Utility
import com.melbedex.notes.util.Utility.ByteArrayUtil.decodeStrings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AudioPageTest {

    @Before
    fun setUp() = resetSingletons()

    /** Two recordings of five seconds each. */
    private val recordings = files("one.3gp", "two.3gp").apply {
        // Runs whenever a test instance is built, before setUp. Each source gets a MediaInfo of
        // 5000 ms duration with no preparation delay, and a METADATA_KEY_DURATION of "5000".
        forEach {
            val source = DataSource.toDataSource(app, Uri.fromFile(File(it)))
            ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(5000, 0))
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_DURATION, "5000")
        }
    }

    /**
     * Reads from the laid-out child at index i; in an unscrolled list this is adapter position i.
     */
    private fun <T : View> ListView.row(i: Int, id: Int) = getChildAt(i).findViewById<T>(id)

    /**
     * The resource id the drawable was made from, which tells the play and pause icons apart.
     */
    private fun icon(v: ImageView) = shadowOf(v.drawable).createdFromResId

    @Test
    fun recordingShowsItsProgressAndIsAddedToTheNote() {
        grant()
        val e = openPage(3)
        val record = e.findViewById<Button>(R.id.audio_record)
        record.performClick()
        idle()
        idle()
        val ring = e.findViewById<CircularProgressBar>(R.id.audio_record_progress)
        assertEquals(View.VISIBLE, ring.visibility)
        // After two idles the ring reads about 2, within 0.2, and draws with the GREEN paint.
        assertEquals(2f, ring.progress, 0.2f)
        assertEquals(GREEN, ReflectionHelpers.getField<Paint>(ring, "progressPaint").color)
        // The second click stops recording, and the new path is then in the editor's pending
        // changes but not yet in the stored note.
        record.performClick()
        val paths = decodeStrings(changes(e).audioData.value)
        assertTrue(paths.single().startsWith(Utility.appFilesPath))
        assertEquals(1, e.findViewById<ListView>(R.id.audio_list).adapter.count)
        shadowOf(e).clickMenuItem(R.id.action_save)
        // Saving stores the same encoded paths as the note's audio.
        assertArrayEquals(paths, decodeStrings(notes().single().audio))
    }

    @Test
    fun withoutPermissionRecordAsksAndRecordsNothing() {
        val e = openPage(3)
        e.findViewById<Button>(R.id.audio_record).performClick()
        val request = shadowOf(e).lastRequestedPermission
        // Without the permission the tap only requests RECORD_AUDIO under code 43, the button
        // keeps its record label and no row is added.
        assertEquals(43, request.requestCode)
        assertTrue(RECORD_AUDIO in request.requestedPermissions)
        assertEquals(app.getString(R.string.media_record), e.findViewById<Button>(R.id.audio_record).text)
        assertEquals(0, e.findViewById<ListView>(R.id.audio_list).adapter.count)
    }

    @Test
    fun listShowsNameDurationAndTheNotesColour() {
        // The third entry names a file that doesn't exist.
        val list = openPage(3, audio = recordings + "/gone.3gp").findViewById<ListView>(R.id.audio_list)
        assertEquals("two.3gp", list.row<TextView>(1, R.id.audio_title).text)
        // 5000 ms shows as 00:00:05, and the divider takes the note's colour.
        assertEquals("00:00:05", list.row<TextView>(1, R.id.audio_time).text)
        assertEquals(GREEN, (list.row<View>(1, R.id.audio_divider).background as ColorDrawable).color)
        // A missing recording's row is hidden, and shows again when reused for one that is there
        val hidden = list.adapter.getView(2, null, list)
        assertEquals(View.GONE, hidden.visibility)
        // Passing the hidden row as the view to reuse for position 0 must make it visible again.
        assertEquals(View.VISIBLE, list.adapter.getView(0, hidden, list).visibility)
    }

    @Test
    fun aRecordingThatCantBeOpenedStaysStoppedAndAnotherStillPlays() {
        // Setting the first recording as a data source throws IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.fromFile(File(recordings[0]))), IOException("unreadable"))
        val e = openPage(3, audio = recordings)
        val list = e.findViewById<ListView>(R.id.audio_list)
        list.row<View>(0, R.id.audio_play).performClick()
        idle()
        // The failed row keeps its play icon and hides its progress bar.
        assertEquals(R.drawable.dialog_play, icon(list.row(0, R.id.audio_play)))
        assertEquals(View.GONE, list.row<View>(0, R.id.audio_progress_bar).visibility)
        list.row<View>(1, R.id.audio_play).performClick()
        idle()
        assertTrue(ReflectionHelpers.getField<MediaPlayer>(list.adapter, "player").isPlaying)
    }

    @Test
    fun playStopsTheOtherRowSeeksAndPausesWhenThePageIsLeft() {
        val e = openPage(3, audio = recordings)
        val list = e.findViewById<ListView>(R.id.audio_list)
        // The adapter's one player, read once; it is the same object the later assertions check
        // after switching rows.
        val player = ReflectionHelpers.getField<MediaPlayer>(list.adapter, "player")
        list.row<View>(0, R.id.audio_play).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertEquals(R.drawable.dialog_pause, icon(list.row(0, R.id.audio_play)))
        // 2500 ms played shows as 2 whole seconds.
        assertEquals("00:00:02 / 00:00:05", list.row<TextView>(0, R.id.audio_time).text)
        list.row<View>(1, R.id.audio_play).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        // Starting row 1 returns row 0 to its play icon and its total time alone.
        assertEquals(R.drawable.dialog_play, icon(list.row(0, R.id.audio_play)))
        assertEquals("00:00:05", list.row<TextView>(0, R.id.audio_time).text)
        assertEquals(R.drawable.dialog_pause, icon(list.row(1, R.id.audio_play)))
        assertTrue(player.isPlaying)
        assertEquals("00:00:01 / 00:00:05", list.row<TextView>(1, R.id.audio_time).text)

        val bar = list.row<SeekBar>(1, R.id.audio_progress_bar)
        // Calls the seek listener as a user drag to 3000 ms. The position must land within 100 ms
        // of it, and playback continues.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 3000, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3000f, player.currentPosition.toFloat(), 100f)
        assertTrue(player.isPlaying)

        // Moving the pager to page 2 pauses the player.
        e.findViewById<ViewPager>(R.id.editor_pager).currentItem = 2
        idle()
        assertFalse(player.isPlaying)
    }
}
