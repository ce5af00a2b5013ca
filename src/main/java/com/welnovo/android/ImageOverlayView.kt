/*
 * Inflates the fresco_overlay layout into this RelativeLayout when it is constructed.
 */
package com.welnovo.android

import android.content.Context
import android.view.View
import android.widget.RelativeLayout

class ImageOverlayView constructor(context: Context) : RelativeLayout(context) {
    init {
        View.inflate(context, R.layout.fresco_overlay, this)
    }
    fun closePhotoView(context: Context): OnClickListener? {
        return null
    }

}
