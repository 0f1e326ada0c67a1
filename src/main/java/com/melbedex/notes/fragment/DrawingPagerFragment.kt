/*
 * Shows a note's drawings as a grid and lets the user add drawings in DrawingActivity. Paths and
 * colour come from the fragment arguments, and updatePaths writes each change back there. A
 * drawing saved in DrawingActivity comes back through onActivityResult, which updates the list and
 * publishes the encoded paths to ChangeNoteViewModel.drawingData. The activity's BillingViewModel
 * is observed for premium state and in-app SKU details, and showPurchaseDialog offers the premium
 * purchase through PurchaseConfirmListener.
 */
package com.melbedex.notes.fragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import com.melbedex.notes.DrawingActivity
import com.melbedex.notes.R
import com.melbedex.notes.billing.BillingViewModel
import com.melbedex.notes.billing.localdb.AugmentedSkuDetails
import com.melbedex.notes.data.ChangeNoteViewModel
import com.melbedex.notes.recycler.ImageAdapter
import com.melbedex.notes.util.Utility

/**
 * The editor's drawing page: a grid of the note's drawings in the note's colour.
 */
class DrawingPagerFragment : Fragment() {

    var noteColor: Int = 0
    // The paths of the note's drawings; an item's position is its ID in DrawingActivity.
    var noteDrawing: Array<String> = arrayOf()
    var gridView: GridView? = null
    var isPremium = false
    var skuList: List<AugmentedSkuDetails> = listOf()
    lateinit var clipsViewModel: BillingViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        noteDrawing = arguments?.getStringArray(ARG_PATHS) ?: arrayOf()
        noteColor = arguments?.getInt(ARG_COLOR) ?: 0

        // Scoped to the activity, so this fragment shares one BillingViewModel with the activity's
        // other users; observing with this fragment as owner ends the updates when it is
        // destroyed.
        clipsViewModel = ViewModelProviders.of(requireActivity()).get(BillingViewModel::class.java)
        clipsViewModel.premiumLiveData.observe(this, PremiumObserver2(this))
        clipsViewModel.inappSkuDetailsLiveData.observe(this, SkuListObserver(this))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_drawing, container, false)
        gridView = rootView.findViewById(R.id.drawing_page_grid)
        gridView?.onItemClickListener = DrawingItemClickListener(this)
        // The grid items and the view button use listener classes that are handed this fragment.
        rootView.findViewById<View>(R.id.drawing_view).setOnClickListener(GridClickListener(this))
        // Without storage access the add action only takes the user back.
        rootView.findViewById<View>(R.id.drawing_add).setOnClickListener {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                val intent = Intent(context, DrawingActivity::class.java)
                intent.putExtra("noteColor", noteColor)
                // Request code 32 is the one onActivityResult accepts.
                startActivityForResult(intent, 32)
            } else PermissionDeniedListener(this).onClick(it)
        }
        // Asks for the read and write permissions each time the view is built.
        Utility.PermissionUtil.requestWriteReadPermissions(requireActivity())
        updatePaths(noteDrawing, noteColor)
        return rootView
    }

    /**
     * The adapter is rebuilt on every call, even when paths and colour are unchanged; before the
     * view exists, only the fields and the arguments change.
     */
    fun updatePaths(paths: Array<String>, color: Int) {
        noteDrawing = paths
        noteColor = color
        arguments?.putStringArray(ARG_PATHS, paths)
        arguments?.putInt(ARG_COLOR, color)
        context?.let { gridView?.adapter = ImageAdapter(it, noteColor, *paths) }
    }

    /**
     * A saved drawing replaces the item it was opened from, or is appended when it is new.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val path = data?.getStringExtra("noteDrawing")
        // A cancelled result, another request or a result without a path changes nothing.
        if (requestCode == 32 && resultCode == Activity.RESULT_OK && path != null) {
            val id = data.getIntExtra("noteDrawingID", -1)
            // With three drawings, an ID of 1 replaces the second path in a copy of the array,
            // while an ID of 3, or -1 when the extra is missing, appends a fourth path.
            updatePaths(if (id in noteDrawing.indices) noteDrawing.copyOf().apply { set(id, path) } else noteDrawing + path, noteColor)
            // Publishes the list that updatePaths has just stored in noteDrawing.
            ViewModelProviders.of(requireActivity()).get(ChangeNoteViewModel::class.java)
                .drawingData.value = Utility.ByteArrayUtil.encodeStrings(noteDrawing)
        }
    }

    fun showPurchaseDialog() {
        Utility.showAlertDialog(requireContext(), getString(R.string.media_premium_message),
            getString(R.string.ok), getString(R.string.cancel), null,
            getString(R.string.media_premium_title), PurchaseConfirmListener(this))
    }

    /**
     * Shows the drawings in a full-screen DrawingPreviewPagerFragment dialog; back closes it.
     */
    inner class ViewDialog {
        fun show(activity: FragmentActivity) {
            // Takes the paths and colour current when show is called, not those from when the
            // ViewDialog was made.
            val preview = DrawingPreviewPagerFragment.newInstance(noteDrawing, noteColor)
            preview.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen)
            // Shown under the tag "preview" in the activity's fragment manager.
            preview.show(activity.supportFragmentManager, "preview")
        }
    }

    companion object {
        const val ARG_PATHS = "paths"
        const val ARG_COLOR = "color"

        fun newInstance(paths: Array<String>, color: Int): DrawingPagerFragment {
            val fragment = DrawingPagerFragment()
            val args = Bundle()
            args.putStringArray(ARG_PATHS, paths)
            args.putInt(ARG_COLOR, color)
            fragment.arguments = args

            return fragment
        }
    }
}
