/*
 * Registers an app-level Glide module through the annotation, with nothing overridden.
 */
package com.welnovo.android.extensions

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class MyGlideApp : AppGlideModule()
