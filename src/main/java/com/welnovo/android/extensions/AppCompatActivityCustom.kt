/*
 * Gives every signed-in activity the same helpers. Image viewing sends its dismiss event back to
 * this activity through the OnDismissListener it implements. The cart launch passes reveal
 * coordinates taken from the tapped view.
 */
package com.welnovo.android.extensions

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.stfalcon.frescoimageviewer.ImageViewer
import com.welnovo.android.CartActivity
import com.welnovo.android.config.Center

/**
 * Base of the signed-in screens: opens the cart from the app bar, shows pictures full screen and
 * hides the keyboard.
 */
open class AppCompatActivityCustom : AppCompatActivity(), ImageViewer.OnDismissListener {

    /**
     * Opens the cart with a circular reveal that starts at the height of the tapped view.
     */
    fun presentActivity(view: View) {
        val location = IntArray(2)
        view.getLocationInWindow(location)
        val intent = Intent(this, CartActivity::class.java)
        // The reveal centre is in window pixels: a view at x 900 that is 120 wide gives 960.
        intent.putExtra(CartActivity.EXTRA_CIRCULAR_REVEAL_X, location[0] + view.width / 2)
        intent.putExtra(CartActivity.EXTRA_CIRCULAR_REVEAL_Y, location[1] + view.height / 2)
        // The cart's result comes back to onActivityResult under request code 99.
        startActivityForResult(intent, 99)
    }

    fun hideKeyboard(activity: Activity?) {
        Center.hideKeyboard(activity)
    }

    fun putParcelableExtra(intent: Intent, key: String, value: Parcelable) {
        intent.putExtra(key, value)
    }

    @JvmName("putParcelableExtraTo")
    fun Intent.putParcelableExtra(key: String, value: Parcelable) {
        putExtra(key, value)
    }

    /**
     * Passes the text of editText to onChange after every change, typed or set.
     */
    fun afterTextChanged(editText: EditText, onChange: (String) -> Unit) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                onChange(s.toString())
            }
        })
    }

    /**
     * The same clash applies here: both forms compile to a method taking an EditText and a
     * function.
     */
    @JvmName("afterTextChangedOf")
    fun EditText.afterTextChanged(onChange: (String) -> Unit) {
        afterTextChanged(this, onChange)
    }

    fun ViewerImage(image: String?, view: View) {
        // Center.adjustUrlImage may return null, which becomes an empty string here.
        val imageLink = Center.adjustUrlImage(image) ?: ""
        // A null or empty URL shows nothing.
        if (imageLink != "") {
            ViewerImage(listOf(imageLink), 0, view)
        }
    }

    fun ViewerImage(images: List<String>, position: Int, view: View) {
        // position is an index into images and picks the picture shown first.
        imageViewer(view, images.map { Center.adjustUrlImage(it) ?: "" })
            .setStartPosition(position)
            .setOnDismissListener(this)
            .show()
    }

    /**
     * Left empty; a subclass may override it to act when the viewer closes.
     */
    override fun onDismiss() {
    }
}
