/*
 * Supplies the note editor's four pages (text, info, drawings, audio) and keeps them in step with
 * the activity's ChangeNoteViewModel. Observers registered at construction copy each LiveData
 * value into a field and call notifyDataSetChanged. The pager then calls getItemPosition on each
 * existing fragment, which pushes those fields into it. getItem builds new fragments from the same
 * fields, so a page created later starts with the latest values. instantiateItem records the
 * fragments it gets back, and the drawing and audio pages are exposed through their properties.
 */
package com.melbedex.notes.recycler

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.melbedex.notes.R
import com.melbedex.notes.data.ChangeNoteViewModel
import com.melbedex.notes.fragment.AudioPagerFragment
import com.melbedex.notes.fragment.DrawingPagerFragment
import com.melbedex.notes.fragment.EditorPagerFragment
import com.melbedex.notes.fragment.InfoPagerFragment
import com.melbedex.notes.util.Utility

/**
 * With this behaviour, only the page being shown is resumed; the other pages stop at STARTED.
 */
class EditorPagerAdapter(fm: FragmentManager, context: FragmentActivity) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    // The ViewModel of the given activity.
    private val viewModel = ViewModelProviders.of(context).get(ChangeNoteViewModel::class.java)

    /**
     * Each page field stays null until instantiateItem has run for that position.
     */
    private var editorFragment: EditorPagerFragment? = null
    private var infoFragment: InfoPagerFragment? = null
    var drawingFragment: DrawingPagerFragment? = null
        private set
    var audioFragment: AudioPagerFragment? = null
        private set

    // The note's colour, passed to the drawing and audio pages.
    private var noteColor: Int = 0

    // The current title of the note being edited.
    private var noteTitle: String = ""

    // The current content of the note being edited.
    private var noteContent: String = ""

    // The current details of the note being edited.
    private var noteDetails: String = ""

    // The current timestamp of the note being edited.
    private var timestamp: Long = 0
    /**
     * Comes from modifiedData and is passed, together with timestamp, to the info page.
     */
    private var modifiedTime: Long = 0

    // 1 while the note has a password, which locks the info page.
    private var lockMode: Int = 0

    // The array of all the drawing paths in this note.
    var drawingPaths: Array<String> = emptyArray()

    // The array of all the audio paths in this note.
    var audioPaths: Array<String> = emptyArray()

    /**
     * Titles are read once at construction, so they keep the locale that was in force then.
     */
    private val detailsTitle = context.getString(R.string.editor_insert_note_details)
    private val infoTitle = context.getString(R.string.editor_insert_note_info)
    private val drawingTitle = context.getString(R.string.editor_insert_note_drawing)
    private val audioTitle = context.getString(R.string.editor_insert_note_audio)

    /**
     * This block must stay below the viewModel property, because Kotlin runs initialisers in order
     * of declaration.
     */
    init {
        // Observe the LiveData in the ViewModel.
        observeViewModel(context)
    }

    /**
     * Called only when the FragmentManager has no fragment for this position. Position 0, and any
     * position outside 1..3, builds the text editor page.
     */
    override fun getItem(position: Int): Fragment {
        return when(position) {
            1 -> InfoPagerFragment.newInstance(noteDetails, timestamp, modifiedTime, lockMode)
            2 -> DrawingPagerFragment.newInstance(drawingPaths, noteColor)
            3 -> AudioPagerFragment.newInstance(audioPaths, noteColor)
            else -> EditorPagerFragment.newInstance(noteTitle, noteContent)
        }
    }

    /**
     * Each existing fragment is updated in place with the current fields. super returns
     * POSITION_UNCHANGED, so the pager keeps the fragment rather than recreating it.
     */
    override fun getItemPosition(item: Any): Int {
        when (item) {
            is EditorPagerFragment -> item.setTitleAndText(noteTitle, noteContent)
            is InfoPagerFragment -> item.updateInfo(noteDetails, timestamp, modifiedTime, lockMode)
            is DrawingPagerFragment -> item.updatePaths(drawingPaths, noteColor)
            is AudioPagerFragment -> item.updatePaths(audioPaths, noteColor)
        }

        return super.getItemPosition(item)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // super returns the fragment already in the FragmentManager for this position, for example
        // after recreation, or else a new one from getItem. Caching the result here covers both
        // cases.
        val fragment = super.instantiateItem(container, position)

        when(position) {
            0 -> editorFragment = fragment as EditorPagerFragment
            1 -> infoFragment = fragment as InfoPagerFragment
            2 -> drawingFragment = fragment as DrawingPagerFragment
            3 -> audioFragment = fragment as AudioPagerFragment
        }

        return fragment
    }

    /**
     * This count must match the cases in getItem and getPageTitle.
     */
    override fun getCount(): Int {
        return 4
    }

    /**
     * Any position past 3 returns null.
     */
    override fun getPageTitle(position: Int) = when (position) {
        0 -> detailsTitle
        1 -> infoTitle
        2 -> drawingTitle
        3 -> audioTitle
        else -> null
    }

    /**
     * The activity is the lifecycle owner, so the observers fire only while it is at least
     * STARTED. Every value delivered triggers its own notifyDataSetChanged.
     */
    private fun observeViewModel(activity: FragmentActivity) {
        viewModel.titleData.observe(activity, Observer { noteTitle = it; notifyDataSetChanged() })
        viewModel.contentData.observe(activity, Observer { noteContent = it; notifyDataSetChanged() })
        // The size value is shown as text through toString.
        viewModel.sizeData.observe(activity, Observer { noteDetails = it.toString(); notifyDataSetChanged() })
        // A null or empty password maps to 0 (unlocked); any other value, such as "abc", maps to
        // 1.
        viewModel.passwordData.observe(activity, Observer { lockMode = if (it.isNullOrEmpty()) 0 else 1; notifyDataSetChanged() })
        viewModel.timestampData.observe(activity, Observer { timestamp = it; notifyDataSetChanged() })
        viewModel.modifiedData.observe(activity, Observer { modifiedTime = it; notifyDataSetChanged() })
        // The byte data is turned into the path array by Utility.ByteArrayUtil.decodeStrings.
        viewModel.drawingData.observe(activity, Observer { drawingPaths = Utility.ByteArrayUtil.decodeStrings(it); notifyDataSetChanged() })
        viewModel.audioData.observe(activity, Observer { audioPaths = Utility.ByteArrayUtil.decodeStrings(it); notifyDataSetChanged() })
        viewModel.colorData.observe(activity, Observer { noteColor = it; notifyDataSetChanged() })
    }
}
