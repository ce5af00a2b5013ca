package com.welnovo.android.extensions

import android.content.Intent
import android.os.Parcelable
import android.view.View
import androidx.fragment.app.Fragment
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.decoder.SimpleProgressiveJpegConfig
import com.stfalcon.frescoimageviewer.ImageViewer
import com.welnovo.android.config.Center

public open class FragmentCustom : Fragment() {
    private var mActivityStarted: Intent? = null

    fun Intent.putParcelableExtra(key: String, value: Parcelable) {
        putExtra(key, value)
    }

    // Only one activity may be started until a result comes back
    override fun startActivity(intent: Intent) {
        // A different intent is silently dropped while the slot is held. Resending the same
        // instance is allowed. onActivityResult and onResume clear the slot.
        if (mActivityStarted == null || mActivityStarted === intent) {
            mActivityStarted = intent
            super.startActivity(intent)
        }
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        if (mActivityStarted == null || mActivityStarted === intent) {
            mActivityStarted = intent
            super.startActivityForResult(intent, requestCode)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Releases the guard so the next start call goes through.
        mActivityStarted = null
        super.onActivityResult(requestCode, resultCode, data)
    }

    // A screen started with no result also releases the guard once the user is back here.
    override fun onResume() {
        super.onResume()
        mActivityStarted = null
    }

    fun ViewerImage(image: String?,view:View) {
        val image_link = Center.adjustUrlImage(image)
        // A null or empty adjusted URL shows nothing.
        if ((image_link ?: "") != "") {
            val images = listOf(image_link ?: "");
            imageViewer(view, images).show()
        }
    }
}

/**
 * The full-screen viewer of the pictures, with the status bar shown. Fresco is re-initialized
 * with this config on every call, before the viewer opens.
 */
internal fun imageViewer(view: View, images: List<String>): ImageViewer.Builder {
    val progressiveJpegConfig = SimpleProgressiveJpegConfig()
    progressiveJpegConfig.getNextScanNumberToDecode(1)
    progressiveJpegConfig.getQualityInfo(1)

    var pipelineConfigBuilder = ImagePipelineConfig.newBuilder(view.context)

    val pipelineConfig = pipelineConfigBuilder
        .setProgressiveJpegConfig(progressiveJpegConfig)
        .setResizeAndRotateEnabledForNetwork(true)
        .setDownsampleEnabled(true)
        .build()
    Fresco.initialize(view.context, pipelineConfig)
    return ImageViewer.Builder(view.context, images).hideStatusBar(false)
}
