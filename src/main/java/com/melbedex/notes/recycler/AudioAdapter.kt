package com.melbedex.notes.recycler

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.melbedex.notes.R
import com.melbedex.notes.util.Utility
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * [ArrayAdapter] for a [ListView] of audio files.
 *
 * @param objects the array of audio file paths to populate the [ListView].
 */
class AudioAdapter(context: Context, private val color: Int, vararg objects: String) : ArrayAdapter<String>(context, 0, objects) {

    /**
     * Holds the row's child views so a recycled row skips repeated findViewById lookups; getView
     * stores it in the row's tag.
     */
    class ViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        val playButton: ImageView = convertView.findViewById(R.id.audio_play)
        val titleView: TextView = convertView.findViewById(R.id.audio_title)
        val timeView: TextView = convertView.findViewById(R.id.audio_time)
        val dateView: TextView = convertView.findViewById(R.id.audio_date)
        val divider: View = convertView.findViewById(R.id.audio_divider)
        val progressBar: SeekBar = convertView.findViewById(R.id.audio_progress_bar)
    }

    /**
     * -1 means nothing has been played yet, so playFileAt has no previous row to stop and reset.
     */
    private var playingPosition = -1
    private val files = objects
    private val handler = Handler()
    private var progressRunnable: Runnable? = null
    /**
     * One player shared by every row, so starting a file always ends whichever file was playing
     * before.
     */
    private val player = MediaPlayer()
    /**
     * Starts true so the first prepared callback starts playback; completion, pausePlayback and
     * playFileAt's reset set it back to true.
     */
    private var paused = true
    /**
     * Reused for every row's duration lookup; each setDataSource call replaces the previous
     * source.
     */
    private val metadataRetriever = MediaMetadataRetriever()

    @SuppressLint("ViewHolder", "SimpleDateFormat")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        val itemView: View


        // A recycled row already carries its ViewHolder in the tag, so only new rows are inflated.
        if (convertView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.audio_item, parent, false)
            holder = ViewHolder(itemView)
            itemView.tag = holder
        } else {
            itemView = convertView
            holder = itemView.tag as ViewHolder
        }

        val filePath = files[position]
        val file = File(filePath)
        holder.titleView.text = file.name
        holder.timeView.text = getDurationText(file)
        holder.dateView.text = formatDate(file)

        holder.divider.setBackgroundColor(color)
        // The click handler captures this row's holder, file and position at bind time.
        holder.playButton.setOnClickListener { playFileAt(parent, holder, file, position) }

        // A missing file keeps its list position, but its row is hidden; a reused row shows again.
        if (!file.exists()) {
            itemView.visibility = View.GONE
        } else {
            itemView.visibility = View.VISIBLE
        }

        return itemView
    }

    /**
     * Plays the file at the given position.
     *
     * @param group The [ListView] holding the items.
     * @param holder The [ViewHolder] of the item to be played.
     * @param file The file to be played.
     * @param position The position of the file to be played.
     */
    private fun playFileAt(group: ViewGroup, holder: ViewHolder, file: File, position: Int) {
        // If this is not the first item being played, reset the previous one.
        if (playingPosition != -1) {
            // Stop the player.
            player.stop()
            // reset() puts the player back in the idle state; setDataSource in startPlayback
            // throws IllegalStateException from any other state.
            player.reset()
            // Back to paused, so the next prepared callback starts playback.
            paused = true

            // Reset the previous row.
            resetPreviousItem(group)
        }

        // playingPosition still holds the old row here, since resetPreviousItem reads it before it
        // is replaced below.
        // Set the new value of the currently playing item position; -1 when the file can't be
        // opened, so the next tap has no player to stop.
        playingPosition = if (startPlayback(holder, file)) position else -1
    }

    /**
     * Does nothing unless audio is playing. Setting paused stops updateProgress from rescheduling
     * itself after its next run.
     */
    fun pausePlayback() {
        if (player.isPlaying) {
            player.pause()
            paused = true

            // Notify the adapter about the UI change for the new state.
            notifyDataSetChanged()
        }
    }

    /**
     * Starts playback of the given file.
     *
     * @param holder The [ViewHolder] of the item to be updated.
     * @param file The file to be played.
     * @return false when the file can't be opened.
     */
    private fun startPlayback(holder: ViewHolder, file: File): Boolean {
        // Update the text color of the clicked item.
        holder.titleView.setTextColor(color)

        // Update its play button to a pause button.
        holder.playButton.setImageResource(R.drawable.dialog_pause)

        // Update its progress bar to be visible and colored in the adapter's color.
        // Also, set its thumb's color to the adapter's color.
        holder.progressBar.visibility = View.VISIBLE
        // SRC_IN keeps the drawable's shape and alpha but paints it entirely in the adapter color.
        holder.progressBar.progressDrawable.setColorFilter(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN))
        holder.progressBar.thumb.setColorFilter(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN))

        // Hide the time last modified textview for this item.
        holder.dateView.visibility = View.GONE

        // Clears progress left from an earlier file before the new source is prepared.
        holder.progressBar.progress = 0

        try {
            // An unreadable file throws IOException here; the row goes back to its stopped look.
            player.setDataSource(context, Uri.fromFile(file))

            // Using prepareAsync() instead of prepare() keeps the app responsive;
            // playback starts in this listener once the player is prepared.
            player.setOnPreparedListener {
                // Starts only from the paused state; paused is cleared before the progress loop
                // begins, since the loop reschedules itself only while it is false.
                if (paused) {
                    paused = false
                    it.start()
                    updateProgress(holder.progressBar, holder.timeView)
                }

                holder.playButton.setImageResource(R.drawable.dialog_pause)
            }

            // Listen for when playback of this track has completed.
            player.setOnCompletionListener {
                // Marking paused lets the pending progress update finish without posting another.
                paused = true
                holder.playButton.setImageResource(R.drawable.dialog_play)
            }

            // When the user drags the seekbar, jump to the new position.
            holder.progressBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // updateProgress sets progress in code too; only drags should seek, or every
                    // tick would restart playback.
                    if (fromUser) {
                        seekAndResume(progress, holder)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    // Shows position and total while the thumb is held, in the same format as
                    // updateProgress.
                    holder.timeView.text = "%s / %s".format(formatTime(player.currentPosition), formatTime(player.duration))
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    holder.timeView.text = "%s / %s".format(formatTime(player.currentPosition), formatTime(player.duration))
                }
            })

            // Returns at once; playback starts later in the prepared listener rather than blocking
            // the UI thread.
            player.prepareAsync()
        } catch (error: IOException) {
            error.printStackTrace()
            holder.titleView.setTextColor(ContextCompat.getColor(context, android.R.color.black))
            holder.playButton.setImageResource(R.drawable.dialog_play)
            holder.progressBar.visibility = View.GONE
            holder.dateView.visibility = View.VISIBLE
            return false
        }
        return true
    }

    /**
     * Frees the player and the duration reader once the list no longer shows this adapter.
     */
    fun release() {
        progressRunnable?.let { handler.removeCallbacks(it) }
        player.release()
        metadataRetriever.release()
    }

    /**
     * Seeks and starts playback to the given position when the user drags the seekbar.
     */
    private fun seekAndResume(position: Int, holder: ViewHolder) {
        // Progress values are milliseconds because updateProgress copies currentPosition into the
        // bar.
        player.seekTo(position)
        player.start()
        holder.playButton.setImageResource(R.drawable.dialog_pause)

        updateProgress(holder.progressBar, holder.timeView)
    }

    /**
     * Called when the audio file being played has been stopped to reset the previous item which
     * was playing.
     *
     * @param group The [ListView] holding the item to be reset.
     */
    private fun resetPreviousItem(group: ViewGroup?) {
        // Remove any runnable currently running.
        progressRunnable?.let { handler.removeCallbacks(it) }

        // Still the previously played position, since playFileAt updates playingPosition only
        // after this reset.
        val previousPosition = playingPosition
        val previousPath = files[previousPosition]
        val previousFile = File(previousPath)

        // Black is the title color of a row that is not playing.
        val normalTextColor = ContextCompat.getColor(context, android.R.color.black)

        // Reset the previous row to default state.
        val listView = group as ListView
        // The group must be a ListView, otherwise this cast throws ClassCastException.
        val itemView = Utility.getItemView(previousPosition, listView)
        val holder = itemView.tag as ViewHolder
        holder.playButton.setImageResource(R.drawable.dialog_play)
        holder.titleView.setTextColor(normalTextColor)
        holder.progressBar.progressDrawable.setColorFilter(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN))
        holder.progressBar.thumb.setColorFilter(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN))
        holder.timeView.text = getDurationText(previousFile)
        holder.progressBar.visibility = View.GONE

        // Make the time last modified textview visible for this row again.
        holder.dateView.visibility = View.VISIBLE

        // Rebinds visible rows so they reflect the reset state.
        notifyDataSetChanged()
    }

    /**
     * Updates the progress of the audio file currently being played.
     *
     */
    private fun updateProgress(bar: SeekBar, view: TextView) {
        // Position and duration are both milliseconds, for example 3725000 ms is shown as
        // 01:02:05.
        bar.progress = player.currentPosition

        view.text = "%s / %s".format(formatTime(player.currentPosition), formatTime(player.duration))

        // Update the progress only if it is not paused.
        if (!paused) {
          progressRunnable = Runnable { updateProgress(bar, view) }
          // Reschedules itself every 100 ms while playing; the runnable is kept so
          // resetPreviousItem can cancel it.
          handler.postDelayed(progressRunnable!!, 100)
        }
    }

    /**
     * Formats the time of the current audio file's progress.
     *
     * @param time The number of milliseconds.
     *
     * @return The HH:mm:ss formatted time in string.
     */
    private fun formatTime(time: Int) =
            String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(time.toLong()),
                    TimeUnit.MILLISECONDS.toMinutes(time.toLong()) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(time.toLong())),
                    TimeUnit.MILLISECONDS.toSeconds(time.toLong()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time.toLong())))

    /**
     * Any failure while reading the duration yields null, which leaves the time text empty.
     */
    private fun getDurationText(file: File) = try {
        metadataRetriever.setDataSource(context, Uri.fromFile(file))

        val duration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        formatTime(duration.toInt())
    } catch (error: Exception) {
        error.printStackTrace()
        null
    }

    /**
     * Formats the last modified date of a file.
     *
     * @param file The file whose last modified date is formatted.
     *
     * @return A String representing the formatted date.
     */
    private fun formatDate(file: File) = try {
        // File.lastModified() returns 0 for a missing file, so its year never matches the current
        // one.
        val time = file.lastModified()

        // If the year doesn't match, include the year.
        val date = SimpleDateFormat("yyyy", Locale.getDefault()).format(time)
        // Both years use the same pattern and locale so the string comparison is consistent.
        val presentDate = SimpleDateFormat("yyyy", Locale.getDefault()).format(Date())
        if (date != presentDate) {
            SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(time)
        } else {
            // Otherwise, don't include the year to avoid taking more space.
            SimpleDateFormat("dd MMM", Locale.getDefault()).format(time)
        }
    } catch (exception: Exception) {
        exception.printStackTrace()
        null
    }
}
