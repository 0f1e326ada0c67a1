/*
 * Shows a note's audio recordings as a list and records new ones from the microphone. The paths
 * and the colour travel in the fragment arguments: newInstance sets them, onCreate reads them, and
 * updatePaths writes each change back so a recreated fragment starts with the latest list. The
 * record button calls startRecording or stopRecording depending on whether recorder is null. While
 * recording, a Handler loop redraws the progress ring every 100 ms, and stopRecording appends the
 * new file and publishes the encoded path list to ChangeNoteViewModel.audioData.
 */
package com.melbedex.notes.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.melbedex.notes.R
import com.melbedex.notes.data.ChangeNoteViewModel
import com.melbedex.notes.recycler.AudioAdapter
import com.melbedex.notes.util.CircularProgressBar
import com.melbedex.notes.util.Utility
import java.io.File

/**
 * The editor's audio page: records from the microphone and lists the note's recordings in the
 * note's colour.
 */
class AudioPagerFragment : Fragment() {

    private var noteColor: Int = 0
    private var audioPaths: Array<String> = arrayOf()
    private var listView: ListView? = null
    private var audioAdapter: AudioAdapter? = null
    private var recordButton: Button? = null
    private var progressBar: CircularProgressBar? = null
    // Non-null while a recording is running.
    private var recorder: MediaRecorder? = null
    /**
     * The file being recorded; stopRecording appends its path with !!, so startRecording must have
     * set it first.
     */
    private var recordingFile: File? = null
    private var recordingStart = 0L
    /**
     * Created without a looper argument, so it runs progressRunnable on the looper of the thread
     * that built the fragment.
     */
    private val handler = Handler()
    /**
     * Reposts itself every 100 ms until stopRecording removes it. If max were 60, then 75 s after
     * the start gives 75 % 60 = 15, the ring having wrapped once.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            // One turn of the ring per max seconds.
            progressBar?.run { progress = (SystemClock.elapsedRealtime() - recordingStart) / 1000f % max }
            handler.postDelayed(this, 100)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        audioPaths = arguments?.getStringArray(ARG_PATHS) ?: arrayOf()
        // getInt gives 0 when the key is absent.
        noteColor = arguments?.getInt(ARG_COLOR) ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_audio, container, false)
        listView = rootView.findViewById(R.id.audio_list)
        progressBar = rootView.findViewById(R.id.audio_record_progress)
        recordButton = rootView.findViewById(R.id.audio_record)
        recordButton?.setOnClickListener { if (recorder == null) startRecording() else stopRecording() }
        // A fresh view's list has no adapter yet, so this first call always builds one.
        updatePaths(audioPaths, noteColor)
        return rootView
    }

    fun updatePaths(paths: Array<String>, color: Int) {
        // Other fields of the note change too; an unchanged list keeps its adapter and playback.
        if (listView?.adapter != null && paths.contentEquals(audioPaths) && color == noteColor) return
        audioPaths = paths
        noteColor = color
        arguments?.putStringArray(ARG_PATHS, paths)
        arguments?.putInt(ARG_COLOR, color)
        // The old adapter stops playback and frees its resources before a new one replaces it;
        // while detached, context is null and the list is left with no adapter.
        audioAdapter?.pausePlayback()
        audioAdapter?.release()
        audioAdapter = context?.let { AudioAdapter(it, noteColor, *paths) }
        listView?.adapter = audioAdapter
    }

    /**
     * Without the storage and record permissions this only asks for them.
     */
    private fun startRecording() {
        // Both permissions must be granted; if either is missing, the tap only requests them and
        // the user must tap again to record.
        val granted = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE).all {
            ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED
        }
        if (!granted) {
            Utility.PermissionUtil.requestStoragePermissions(requireActivity())
            return
        }
        val folder = File(Utility.appFilesPath)
        folder.mkdirs()
        recordingFile = File(folder, "audio_" + System.currentTimeMillis() + ".3gp")
        // MediaRecorder needs this order of source, format, encoder, output file, prepare and
        // start. If prepare or start throws, recorder is never assigned and stays null.
        recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            setOutputFile(recordingFile!!.path)
            prepare()
            start()
        }
        recordingStart = SystemClock.elapsedRealtime()
        progressBar?.setColor(noteColor)
        progressBar?.visibility = View.VISIBLE
        recordButton?.setText(R.string.media_stop)
        handler.post(progressRunnable)
    }

    /**
     * Adds the finished recording to the list and to the note's audio.
     */
    private fun stopRecording() {
        handler.removeCallbacks(progressRunnable)
        recorder?.stop()
        recorder?.release()
        recorder = null
        progressBar?.visibility = View.GONE
        recordButton?.setText(R.string.media_record)
        // The appended array differs from audioPaths, so updatePaths rebuilds the list instead of
        // returning early.
        updatePaths(audioPaths + recordingFile!!.path, noteColor)
        // updatePaths has just set audioPaths to include the new file, so the whole list is
        // published, not only the new entry.
        ViewModelProviders.of(requireActivity()).get(ChangeNoteViewModel::class.java)
            .audioData.value = Utility.ByteArrayUtil.encodeStrings(audioPaths)
    }

    override fun onPause() {
        super.onPause()
        audioAdapter?.pausePlayback()
    }

    override fun onDestroy() {
        super.onDestroy()
        audioAdapter?.release()
    }

    companion object {
        const val ARG_PATHS = "paths"
        const val ARG_COLOR = "color"

        fun newInstance(paths: Array<String>, color: Int): AudioPagerFragment {
            val fragment = AudioPagerFragment()
            val args = Bundle()
            args.putStringArray(ARG_PATHS, paths)
            args.putInt(ARG_COLOR, color)
            fragment.arguments = args

            return fragment
        }
    }
}
