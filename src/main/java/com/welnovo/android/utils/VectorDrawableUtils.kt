/*
 * Each call returns a newly tinted drawable; nothing is cached between calls.
 */
package com.welnovo.android.utils

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import androidx.appcompat.content.res.AppCompatResources

/**
 * Loads a drawable (vector or not) and tints a private copy of it with a colour.
 */
object VectorDrawableUtils {

    fun getDrawable(context: Context, drawableResId: Int, colorFilter: Int): Drawable {
        // mutate keeps the tint off other drawables that share this resource's state; a missing
        // resource throws at !!.
        val drawable = AppCompatResources.getDrawable(context, drawableResId)!!.mutate()
        drawable.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN)
        return drawable
    }
}
