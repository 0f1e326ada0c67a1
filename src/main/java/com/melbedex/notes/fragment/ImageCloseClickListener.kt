/*
 * Shrinks the fragment's expanded image back to the bounds and scale it started from, then hides
 * it. Any running animator is cancelled first. The new set is stored on the fragment so a later
 * tap can cancel it. On end or cancel, the start view is shown again and the grid is re-enabled.
 */
package com.melbedex.notes.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.RectF
import android.view.View
import android.view.animation.DecelerateInterpolator

class ImageCloseClickListener(
        private val fragment: DrawingPreviewPagerFragment,
        private val startBounds: RectF,
        private val startScale: Float,
        private val startView: View): View.OnClickListener {

    override fun onClick(view: View) {
        if (fragment.animator != null) {
            fragment.animator!!.cancel()
        }
        val set = AnimatorSet()
        // X, Y and both scale axes animate together toward the thumbnail's left and top and
        // startScale.
        set.play(ObjectAnimator.ofFloat(fragment.expandedImage, View.X, startBounds.left))
                .with(ObjectAnimator
                        .ofFloat(fragment.expandedImage, View.Y, startBounds.top))
                .with(ObjectAnimator
                        .ofFloat(fragment.expandedImage, View.SCALE_X, startScale))
                .with(ObjectAnimator
                        .ofFloat(fragment.expandedImage, View.SCALE_Y, startScale))
        set.duration = fragment.shortAnimTime
        set.interpolator = DecelerateInterpolator()
        // End and cancel restore the same state, so an interrupted shrink still leaves the
        // thumbnail opaque, the enlarged copy gone and grid taps enabled again.
        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                startView.alpha = 1f
                if (fragment.expandedImage != null) fragment.expandedImage!!.visibility = View.GONE
                // Clearing the reference shows that no zoom animation is in progress.
                fragment.animator = null
                fragment.gridEnabled = true
            }

            override fun onAnimationCancel(animation: Animator) {
                startView.alpha = 1f
                if (fragment.expandedImage != null) fragment.expandedImage!!.visibility = View.GONE
                fragment.animator = null
                fragment.gridEnabled = true
            }
        })
        set.start()
        fragment.animator = set
    }
}
