/*
 * On Lollipop and later, starts the editor's reveal animation from the point given by the
 * launching intent's cx and cy extras; older versions skip it.
 */
package com.melbedex.notes

import android.graphics.Point
import android.os.Build
import android.view.View

internal class RevealAnimationRunnable(val activity: EditorActivity, val fillView: View) : Runnable {

    override fun run() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val screenSize = Point()
            activity.windowManager.defaultDisplay.getSize(screenSize)
            // Missing extras fall back to the display's width and height, so a 1080 by 1920 screen
            // reveals from (1080, 1920).
            val centerX: Int = activity.intent.getIntExtra("cx", screenSize.x)
            val centerY: Int = activity.intent.getIntExtra("cy", screenSize.y)
            revealEditor(activity, fillView, centerX, centerY)
        }
    }
}
