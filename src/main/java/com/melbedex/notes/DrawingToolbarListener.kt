/*
 * Forwards each click to toggleToolbar for the drawing activity.
 */
package com.melbedex.notes

import android.view.View

internal class DrawingToolbarListener(val activity: DrawingActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        toggleToolbar(activity)
    }
}
