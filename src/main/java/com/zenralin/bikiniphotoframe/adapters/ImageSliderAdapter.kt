/*
 * Feeds a ViewPager one ImageView per frame drawable, three in all, each stretched over the whole
 * page with FIT_XY.
 */
package com.zenralin.bikiniphotoframe.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.zenralin.bikiniphotoframe.R

/**
 * The frames: each page is one frame image that fills the pager over the photo.
 */
class ImageSliderAdapter(private val context: Context) : PagerAdapter() {

    private val frames = intArrayOf(R.drawable.frame_1, R.drawable.frame_2, R.drawable.frame_3)

    override fun getCount() = frames.size

    /**
     * instantiateItem returns the ImageView itself as the page key, so a page matches only its own
     * view, by identity.
     */
    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        imageView.setImageResource(frames[position])
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The key the pager hands back is that same view, so it can be detached directly.
        container.removeView(obj as View)
    }
}
