/*
 * Shows a dialog grid of drawing thumbnails tinted with a note color, and zooms a chosen thumbnail
 * into a full-size image. newInstance puts the paths and color into the arguments, onCreate reads
 * them back, and onCreateView finds the views, fills the grid and reads the short animation time.
 * showPreview decodes the drawing, animates the expanded image from the thumbnail's bounds to the
 * container's bounds, and passes the start bounds and scale to the close click listener. The
 * running animation is kept in animator so that a new preview can cancel it.
 */
package com.melbedex.notes.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.GridView
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.melbedex.notes.R
import com.melbedex.notes.recycler.ImageAdapter
import com.melbedex.notes.util.Utility

class DrawingPreviewPagerFragment : DialogFragment() {

    /**
     * Null when the arguments lack the key, and setupGrid then leaves the grid without an adapter.
     */
    var drawingPaths: Array<String>? = arrayOf()
    private var noteColor: Int = 0
    private var gridView: GridView? = null
    var gridEnabled = true
    /**
     * Holds the running zoom set and is cleared by its listener on end or cancel, so a non-null
     * value means a zoom is in progress.
     */
    var animator: Animator? = null
    var shortAnimTime: Long = 0
    var expandedImage: ImageView? = null
    private var noteListContainer: RelativeLayout? = null

    private fun setupGrid() {
        // The spread operator passes the path array as varargs. context!! needs the fragment to be
        // attached, which is the case when this is called from onCreateView.
        drawingPaths?.let { gridView?.adapter = ImageAdapter(context!!, noteColor, *it) }
        gridView?.choiceMode = GridView.CHOICE_MODE_SINGLE
        gridView?.onItemClickListener = PreviewItemClickListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        drawingPaths = arguments?.getStringArray("drawingPaths")
        noteColor = arguments?.getInt("noteColor") ?: 0
        // Bundle.getInt returns 0 for a missing key, so zero means no color was given and the blue
        // note color is used instead.
        if (noteColor == 0) {
            context?.let {
                noteColor = ContextCompat.getColor(it, R.color.blue_note)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_preview_drawing, container, false)
        val emptyView = rootView.findViewById<RelativeLayout>(R.id.empty_view)
        noteListContainer = rootView.findViewById(R.id.noteListContainer)
        val emptyImage = rootView.findViewById<ImageView>(R.id.empty_note_image)
        emptyImage.drawable.setColorFilter(noteColor, PorterDuff.Mode.SRC_IN)
        expandedImage = rootView.findViewById(R.id.expanded_image)
        gridView = rootView.findViewById(R.id.drawing_grid)
        // The grid shows emptyView instead when its adapter has no items or is not set.
        gridView?.emptyView = emptyView
        setupGrid()
        shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        return rootView
    }

    fun showPreview(thumbView: View, drawingPath: String?) {
        gridEnabled = false
        // Stops any zoom still running so two animations never drive the expanded image at the
        // same time.
        animator?.cancel()
        if (!drawingPath.isNullOrEmpty() && expandedImage != null) {
            val options = BitmapFactory.Options()
            options.inMutable = true
            options.inPreferredConfig = Bitmap.Config.ARGB_8888
            val bitmap = BitmapFactory.decodeFile(drawingPath, options)
            val bitmapWithBorder = Utility.addBorder(bitmap, noteColor)
            expandedImage?.setImageBitmap(bitmapWithBorder)
            val startBounds = Rect()
            val finalBounds = Rect()
            val globalOffset = Point()
            thumbView.getGlobalVisibleRect(startBounds)
            noteListContainer?.getGlobalVisibleRect(finalBounds, globalOffset)
            // Subtracting the container's global offset makes both rects relative to the
            // container's top-left corner.
            startBounds.offset(-globalOffset.x, -globalOffset.y)
            finalBounds.offset(-globalOffset.x, -globalOffset.y)
            val startBoundsCopy = RectF(startBounds)
            val finalBoundsCopy = RectF(finalBounds)

            // Keep the start bounds at the final aspect ratio
            val startScale: Float = if ((finalBoundsCopy.width() /
                            finalBoundsCopy.height() > startBoundsCopy.width() /
                            startBoundsCopy.height())) {
                // The final rect is relatively wider, so heights are matched and the start rect is
                // widened equally on both sides.
                val scale: Float = startBoundsCopy.height() / finalBoundsCopy.height()
                val initialWidth: Float = finalBoundsCopy.width() * scale
                val deltaWidth: Float = (initialWidth - startBoundsCopy.width()) / 2
                startBoundsCopy.left -= deltaWidth.toInt()
                startBoundsCopy.right += deltaWidth.toInt()
                scale
            } else {
                // For example, a final rect of 1000x2000 and a thumbnail of 100x100 give scale 0.1
                // and initialHeight 200. That makes deltaHeight 50, so the start rect grows to
                // 100x200 with the same 1:2 ratio as the final rect.
                val scale: Float = startBoundsCopy.width() / finalBoundsCopy.width()
                val initialHeight: Float = finalBoundsCopy.height() * scale
                val deltaHeight: Float = (initialHeight - startBoundsCopy.height()) / 2
                startBoundsCopy.top -= deltaHeight.toInt()
                startBoundsCopy.bottom += deltaHeight.toInt()
                scale
            }
            // Hides the thumbnail so that only the expanded copy is seen leaving its place.
            thumbView.alpha = 0f
            expandedImage?.visibility = View.VISIBLE
            // Scaling about the top-left corner keeps the image's X and Y on the animated left and
            // top edges.
            expandedImage?.pivotX = 0f
            expandedImage?.pivotY = 0f

            val set = AnimatorSet()
            set.play(ObjectAnimator.ofFloat(expandedImage, View.X,
                    startBoundsCopy.left, finalBoundsCopy.left))
                    .apply {
                        with(ObjectAnimator.ofFloat(expandedImage, View.Y,
                                startBoundsCopy.top, finalBoundsCopy.top))
                        with(ObjectAnimator.ofFloat(expandedImage, View.SCALE_X,
                                startScale, 1f))
                        with(ObjectAnimator.ofFloat(expandedImage, View.SCALE_Y,
                                startScale, 1f))
                    }
            set.duration = shortAnimTime
            set.interpolator = DecelerateInterpolator()
            set.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    animator = null
                }

                override fun onAnimationCancel(animation: Animator) {
                    animator = null
                }
            })
            set.start()
            animator = set
            // The close listener gets the widened start rect, the scale and the thumbnail.
            expandedImage?.setOnClickListener(ImageCloseClickListener(this, startBoundsCopy, startScale, thumbView))
        }
    }

    companion object {
        /**
         * These keys must match the ones read in onCreate.
         */
        fun newInstance(drawingPaths: Array<String>, noteColor: Int): DrawingPreviewPagerFragment {
            val f = DrawingPreviewPagerFragment()

            val b = Bundle()
            b.putStringArray("drawingPaths", drawingPaths)
            b.putInt("noteColor", noteColor)
            f.arguments = b

            return f
        }
    }
}
