/*
 * Lists stickers as square ImageViews built in code. Binding stores each Sticker in its view's tag
 * and sends clicks through one shared listener, so the caller reads the tag to learn which sticker
 * was picked.
 */
package com.zenralin.bikiniphotoframe.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.zenralin.bikiniphotoframe.models.Sticker

/**
 * Shows each sticker's icon. A click goes to the listener with the item view's tag set to its
 * Sticker.
 */
class StickerAdapter(private val stickers: List<Sticker>) : RecyclerView.Adapter<StickerAdapter.ViewHolder>() {

    private var onClickListener: View.OnClickListener? = null

    class ViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    fun setOnClickListener(listener: View.OnClickListener) {
        onClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // 64 dp in pixels; at density 2.0 this gives 128 px per side.
        val size = (64 * parent.resources.displayMetrics.density).toInt()
        val imageView = ImageView(parent.context)
        imageView.layoutParams = RecyclerView.LayoutParams(size, size)
        return ViewHolder(imageView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.imageView.setImageResource(stickers[position].icon)
        holder.imageView.tag = stickers[position]
        // The listener is looked up at click time, so one set after binding still works; with none
        // set, a click does nothing.
        holder.imageView.setOnClickListener { onClickListener?.onClick(it) }
    }

    override fun getItemCount() = stickers.size
}
