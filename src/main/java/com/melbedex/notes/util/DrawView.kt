package com.melbedex.notes.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import com.melbedex.notes.R

/**
 * This class allows the user to draw on a canvas. It also allows them undo/redo and pencil colors
 */
// If bitmap is set, the bitmap is loaded first as the background
class DrawView(context: Context, bitmap: Bitmap?) : View(context) {
    /**
     * Copy of the base bitmap taken by clear(). The next undo restores it, and a new stroke
     * discards it.
     */
    private var snapshot: Bitmap? = null
    /**
     * Last touch point. Null until the first ACTION_DOWN.
     */
    private var lastX: Float? = null
    private var lastY: Float? = null
    /**
     * Set once a stroke is completed. Never reset in this class.
     */
    var edited: Boolean = false
    // The base bitmap, if there was one
    var mBitmap: Bitmap? = bitmap
    var path: Path = Path()
    var paint: Paint = Paint()
    // Array list stores the drawn paths and their colors
    private val paths = ArrayList<ColoredPath>()
    // A reserve array used for restoring the paths when the base bitmap is set to null due to erasure
    private val clearedPaths = ArrayList<ColoredPath>()
    // A reserve array used for keeping track of the most recently undone path for redo
    private val undonePaths = ArrayList<ColoredPath>()
    private var color = 0xFF000000.toInt()
    private val dirtyRect = RectF()

    init {
        paint.isAntiAlias = true
        // Setting the default color of the paint
        paint.color = color
        paint.style = Paint.Style.STROKE
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeWidth = 2.5f
    }

    // This allows the user to set a new color/the one to use as a starting point
    fun setColor(newColor: Int) {
        color = newColor
        paint.color = color
    }

    /**
     * undo pushes onto undonePaths and redo pops the last one, so redo replays in reverse order of
     * undoing.
     */
    fun redo () {
        if (undonePaths.size > 0) {
            // Readding the most recently undone path when asked to redo
            paths.add(undonePaths.removeAt(undonePaths.size - 1))
            invalidate()
        } else {
            // Showing the user a toast since this can also be the result of a failed undo
            Toast.makeText(
                context,
                R.string.editor_drawing_redo_error,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    fun undo() {
        // If the user had deleted the noted drawing previously, restore it as the base bitmap
        val restored = snapshot != null
        if (restored) {
            // Restored from a copy so the snapshot can be dropped.
            mBitmap = Bitmap.createBitmap(snapshot!!)
            snapshot = null
            invalidate()
        }
        // After clear(), one undo restores the bitmap and, while no stroke has been added, the
        // whole cleared set at once.
        if (paths.size > 0) {
            // Removing the most recent path when the undo button is pressed
            // Saving the path to be re-added when redo is clicked
            undonePaths.add(paths.removeAt(paths.size - 1))
            invalidate()
        } else if (clearedPaths.size > 0) {
            // When the first undo is needed before any new drawing of previously erased note,
            // restore the erased paths
            paths.addAll(clearedPaths)
            clearedPaths.clear()
            invalidate()
        } else if (!restored) {
            Toast.makeText(
                context, R.string.editor_drawing_undo_error, Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Renders the white background, base bitmap and strokes at the view's current size. The view
     * must be laid out, because a zero width or height makes createBitmap throw.
     */
    fun getBitmap(): Bitmap {
        val drawBitmap =
            Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(drawBitmap)
        this.draw(canvas)

        return drawBitmap
    }

    override fun onDraw(canvas: Canvas) {
        this.setBackgroundColor(Color.WHITE)

        if (mBitmap != null) {
            // If there was a background image in the note, set it as the base
            canvas.drawBitmap(mBitmap!!, 0f, 0f, null)
        }

        // Tracing paths done and setting their colors on the canvas
        for (coloredPath in paths) {
            // One shared paint is recoloured for each stored path, so only the stored colour is
            // used, not its width or style.
            paint.color = coloredPath.paint.color
            canvas.drawPath(coloredPath.path, paint)
        }
        // Restoring the initial paint when the user starts the next path
        paint.color = color
        // Adding the current path to be traced
        canvas.drawPath(path, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val eventX = event.x
        val eventY = event.y

        when (event.action) {
            // A new stroke clears the redo list and the erase backups, so a clear cannot be undone
            // after drawing again.
            MotionEvent.ACTION_DOWN -> {
                // Starting a new path drops the ability to redo previously undone work
                undonePaths.clear()
                // Destroying previously erased paths to prevent confusion with cleared paths and new paths
                clearedPaths.clear()
                snapshot = null
                path.reset()
                path.moveTo(eventX, eventY)
                lastX = eventX
                lastY = eventY
                return true
            }

            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                if (event.action == MotionEvent.ACTION_MOVE) {
                    // get invalidated area
                    initDirtyRect(eventX, eventY)
                    // start with historical
                    for (i in 0 until event.historySize) {
                        val historicalX = event.getHistoricalX(i)
                        val historicalY = event.getHistoricalY(i)
                        // combine to create invalidated area
                        extendDirtyRect(historicalX, historicalY)
                        // join up the historical points
                        path.lineTo(historicalX, historicalY)
                    }
                    // add the final point to the current path
                    path.lineTo(eventX, eventY)
                } else {
                    // Adding a colored path to the array of paths only when the user is
                    // done touching the screen.
                    paths.add(ColoredPath(path, Paint(paint)))
                    // The stored ColoredPath holds this same Path object, so the final segment
                    // still lands in it. The paint was copied, so later colour changes leave
                    // finished strokes unchanged.
                    path.lineTo(eventX, eventY)

                    // Ready for a new set of paths to be drawn, so resetting
                    path = Path()
                    edited = true
                }
                // Redraw the view
                this.invalidate()

                lastX = eventX
                lastY = eventY

                return true
            }
            else -> return false
        }
    }

    /**
     * Strokes go to clearedPaths and the bitmap to snapshot, so one undo can bring both back.
     */
    fun clear() {
        // Appends, so clearing twice without drawing keeps both sets for the next undo.
        clearedPaths.addAll(paths)
        // Backing up the base image in a snapshot, in case the user wants to undo deletion
        if (mBitmap != null) {
            snapshot = Bitmap.createBitmap(mBitmap!!)
        }
        mBitmap = null
        paths.clear()
        invalidate()
    }

    private fun initDirtyRect(x: Float, y: Float) {
        if (lastX != null && lastY != null) {
            dirtyRect.left = Math.min(lastX!!, x)
            dirtyRect.right = Math.min(lastX!!, x)
            dirtyRect.top = Math.min(lastY!!, y)
            dirtyRect.bottom = Math.min(lastY!!, y)
        }
    }

    /**
     * Grows the rectangle just enough to include the point.
     */
    private fun extendDirtyRect(x: Float, y: Float) {
        if (x < dirtyRect.left) {
            dirtyRect.left = x
        } else if (x > dirtyRect.right) {
            dirtyRect.right = x
        }

        if (y < dirtyRect.top) {
            dirtyRect.top = y
        } else if (y > dirtyRect.bottom) {
            dirtyRect.bottom = y
        }
    }

    /**
     * Pairs a path with the paint captured when its stroke ended.
     */
    class ColoredPath {
        val path: Path
        val paint: Paint

        // Default constructor for instantiation with a new path and paint
        constructor() {
            this.path = Path()
            this.paint = Paint()
        }

        constructor(path: Path, paint: Paint) {
            this.path = path
            this.paint = paint
        }
    }
}
