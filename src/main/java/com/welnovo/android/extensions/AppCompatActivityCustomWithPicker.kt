/*
 * Manages one optional picture. choosePhotoFromGallery starts the system picker, onActivityResult
 * decodes the chosen image and fills the shared fields, and deleteImagePicker resets them.
 * isHaveImagePicker and base64ForPicker always change together, so either one tells whether a
 * picture is attached.
 */
package com.welnovo.android.extensions

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.welnovo.android.R
import java.io.ByteArrayOutputStream

/**
 * A signed-in screen with one picture attachment: picks it from the gallery, shows it in
 * imageViewForPicker and keeps it as Base64 PNG text for the request.
 */
open class AppCompatActivityCustomWithPicker : AppCompatActivityCustom() {
    /**
     * Nothing here assigns the two views. Until they are set, the safe calls skip their updates.
     */
    var imageViewForPicker: ImageView? = null
    var btnDeleteForPicker: Button? = null
    var base64ForPicker: String = ""
    var isHaveImagePicker: Boolean = false

    fun choosePhotoFromGallery() {
        // Only one attachment is kept; deleteImagePicker must run before another pick.
        if (isHaveImagePicker)
            return
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(galleryIntent, GALLERY_REQUEST_CODE)
    }

    fun deleteImagePicker() {
        // Goes back to the placeholder at half opacity, the look of an empty slot.
        imageViewForPicker?.setImageResource(R.drawable.add_new_100)
        imageViewForPicker?.alpha = 0.5f
        isHaveImagePicker = false
        base64ForPicker = ""
        btnDeleteForPicker?.visibility = View.INVISIBLE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val contentURI = data?.data
        // A cancelled pick, another request code or a result without a URI changes nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == GALLERY_REQUEST_CODE && contentURI != null) {
            // An unreadable stream, or an image that BitmapFactory cannot decode, also returns
            // here and keeps the earlier state.
            val bitmap = contentResolver.openInputStream(contentURI)?.use { BitmapFactory.decodeStream(it) } ?: return
            val baos = ByteArrayOutputStream()
            // PNG is lossless, so the quality value of 80 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos)
            // Base64.DEFAULT wraps the text with line breaks, as the other uploads do.
            base64ForPicker = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
            imageViewForPicker?.setImageBitmap(bitmap)
            imageViewForPicker?.alpha = 1f
            isHaveImagePicker = true
            btnDeleteForPicker?.visibility = View.VISIBLE
        }
    }

    companion object {
        // Apart from the request codes that the subclasses use for their own pickers.
        const val GALLERY_REQUEST_CODE = 2001
    }
}
