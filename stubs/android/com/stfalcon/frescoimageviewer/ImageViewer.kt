// Stand-in for stfalcon FrescoImageViewer 0.5.0 (com.github.stfalcon:frescoimageviewer, not served by the registry):
// a full-screen dialog with a swipeable pager of images (loaded with Glide instead of Fresco) and an optional overlay view.
package com.stfalcon.frescoimageviewer

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide

class ImageViewer private constructor(private val builder: Builder) {

    interface OnImageChangeListener {
        fun onImageChange(position: Int)
    }

    interface OnDismissListener {
        fun onDismiss()
    }

    private fun show() {
        val context = builder.context ?: throw IllegalStateException("ImageViewer.Builder needs a context")
        val theme = if (builder.hideStatusBar) {
            android.R.style.Theme_Black_NoTitleBar_Fullscreen
        } else {
            android.R.style.Theme_Black_NoTitleBar
        }
        val dialog = Dialog(context, theme)
        val root = FrameLayout(dialog.context)
        root.setBackgroundColor(Color.BLACK)

        val pager = ViewPager(dialog.context)
        pager.id = View.generateViewId()
        pager.adapter = ImagePagerAdapter(builder.images)
        val start = builder.startPosition.coerceIn(0, maxOf(builder.images.size - 1, 0))
        pager.setCurrentItem(start, false)
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                builder.imageChangeListener?.onImageChange(position)
            }
        })
        root.addView(pager, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        builder.overlayView?.let { overlay ->
            (overlay.parent as? ViewGroup)?.removeView(overlay)
            root.addView(overlay, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }

        dialog.setContentView(root)
        dialog.setOnDismissListener { builder.onDismissListener?.onDismiss() }
        dialog.show()
        // The overlay learns the page shown first, as it does on every later page change.
        builder.imageChangeListener?.onImageChange(start)
    }

    class Builder(internal val context: Context?, internal val images: List<String>) {
        internal var hideStatusBar = true
        internal var overlayView: View? = null
        internal var imageChangeListener: OnImageChangeListener? = null
        internal var onDismissListener: OnDismissListener? = null
        internal var startPosition = 0

        fun hideStatusBar(hideStatusBar: Boolean): Builder {
            this.hideStatusBar = hideStatusBar
            return this
        }

        fun setOverlayView(view: View): Builder {
            overlayView = view
            return this
        }

        fun setImageChangeListener(listener: OnImageChangeListener): Builder {
            imageChangeListener = listener
            return this
        }

        fun setOnDismissListener(listener: OnDismissListener): Builder {
            onDismissListener = listener
            return this
        }

        fun setStartPosition(position: Int): Builder {
            startPosition = position
            return this
        }

        fun show(): ImageViewer {
            val viewer = ImageViewer(this)
            viewer.show()
            return viewer
        }
    }

    private class ImagePagerAdapter(private val images: List<String>) : PagerAdapter() {
        override fun getCount(): Int = images.size

        override fun isViewFromObject(view: View, item: Any): Boolean = view === item

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val image = ImageView(container.context)
            image.scaleType = ImageView.ScaleType.FIT_CENTER
            container.addView(image, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            Glide.with(container.context).load(images[position]).into(image)
            return image
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            container.removeView(item as View)
        }
    }
}
