/*
 * If the drawing has been edited, clears it, resets its edited mark and shows a short notice;
 * otherwise the click acts as a back press.
 */
package com.melbedex.notes

import android.view.View
import android.widget.Toast

internal class DrawingClearListener(val activity: DrawingActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (getDrawView(activity)?.edited == true) {
            getDrawView(activity)?.clear()
            // Resetting the mark means a second press with no new edits goes back instead of
            // clearing again.
            getDrawView(activity)?.edited = false
            Toast.makeText(activity, R.string.editor_drawing_cleared, Toast.LENGTH_SHORT).show()
        } else
            activity.onBackPressed()
    }
}
