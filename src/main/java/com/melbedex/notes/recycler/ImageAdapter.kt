/*
 * Shows image files as cropped thumbnails. getView reuses or inflates the image_item layout, keeps
 * a ViewHolder in the row's tag, decodes the file at that position into a bitmap, and tints the
 * cell's frame with the adapter's colour.
 */
package com.melbedex.notes.recycler

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.melbedex.notes.R
import java.io.File

/**
 * [ArrayAdapter] of image files.
 *
 * @param objects the array of image file paths to populate the list.
 */
class ImageAdapter(context: Context, private val color: Int, vararg objects: String) : ArrayAdapter<String>(context, 0, objects) {

    class ViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        val imageView: ImageView = convertView.findViewById(R.id.grid_image)
        val backgroundView: FrameLayout = convertView.findViewById(R.id.grid_background)
    }

    private val paths = objects

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        val itemView: View
        if (convertView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.image_item, parent, false)
            holder = ViewHolder(itemView)
            itemView.tag = holder
        } else {
            itemView = convertView
            holder = itemView.tag as ViewHolder
        }

        val file = File(paths[position])
        // The file is decoded without sampling options on each call to getView. A missing or
        // undecodable file gives null, which clears the ImageView instead of leaving a reused
        // cell's old picture.
        val bitmap = BitmapFactory.decodeFile(file.toString())
        holder.imageView.setImageBitmap(bitmap)
        // CENTER_CROP fills the cell and trims the overflow, so images of any aspect ratio fill
        // their cells.
        holder.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        holder.backgroundView.setBackgroundColor(color)

        // A missing file keeps its list position, but its cell is hidden; a reused cell shows again.
        if (!file.exists()) {
            itemView.visibility = View.GONE
        } else {
            itemView.visibility = View.VISIBLE
        }

        return itemView
    }
}
