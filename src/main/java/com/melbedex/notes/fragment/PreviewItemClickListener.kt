package com.melbedex.notes.fragment

import android.view.View
import android.widget.AdapterView

class PreviewItemClickListener(private val fragment: DrawingPreviewPagerFragment)
    : AdapterView.OnItemClickListener {

    /**
     * While gridEnabled is false, taps are ignored so a second preview can't start mid-animation.
     */
    override fun onItemClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {

        // Only react to user tap if the grid has been enabled
        if (fragment.gridEnabled) {
            // Show a preview of the view that was tapped
            fragment.showPreview(view, fragment.drawingPaths?.get(i))
        }
    }
}
