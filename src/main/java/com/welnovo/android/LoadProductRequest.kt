/*
 * Handles the reply to a product lookup made for MenuFragment. Both callbacks close the fragment's
 * progress dialog. A successful body flagged as an error shows its message, and any other
 * successful body is stored in recents and opened in ProductActivity.
 */
package com.welnovo.android

import android.content.Intent
import android.util.Log
import com.welnovo.android.config.Center
import com.welnovo.android.database.Recent
import com.welnovo.android.models.ProductBean
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit callback for one product lookup. On success it records the product in recents and opens
 * ProductActivity, passing isSpotlight as the "spotlight" extra.
 */
class LoadProductRequest(val fragment: MenuFragment, private val isSpotlight: Boolean) : Callback<ProductBean> {
    /**
     * Retrofit sends network and conversion failures here. Only the dialog is closed and the cause
     * logged, so the user sees no message.
     */
    override fun onFailure(call: Call<ProductBean>, t: Throwable) {
        doAsync {
            uiThread {
                // The safe call skips a fragment whose dialog was never created.
                fragment.progressDialog?.dismiss()
            }
        }
        // A Throwable without a message logs the text "null".
        Log.e("feed_network", t.message.toString())
    }

    override fun onResponse(call: Call<ProductBean>, response: Response<ProductBean>) {
        val mBody = response.body()
        // The dismissal is posted to the UI thread for every response, before any checks, so the
        // dialog closes even when the body is null or an error.
        doAsync {
            uiThread {
                fragment.progressDialog?.dismiss()
            }
        }
        // A null body or an unsuccessful response does nothing beyond closing the dialog.
        if (mBody != null) {
            if (response.isSuccessful) {
                // A fragment detached before the reply shows and opens nothing.
                val activity = fragment.activity ?: return
                // The server can answer with HTTP success and still set isError. Its message is
                // then shown and nothing is opened.
                if (mBody.isError) {
                    Center.showMessage(activity, mBody.message)
                } else {
                    val intent = Intent(activity, ProductActivity::class.java)
                    intent.putExtra("spotlight", isSpotlight)
                    intent.putExtra("product", mBody.obj)

                    // Missing fields become empty strings, so Recent never receives null.
                    val productName = mBody.obj.product_name ?: ""
                    val productUrl = mBody.obj.url ?: ""
                    val mainImage = mBody.obj.main_image ?: ""
                    val price = mBody.obj.price ?: ""
                    val priceThb = mBody.obj.price_th?.toString() ?: ""
                    // The recent entry is recorded on every successful open, before the product
                    // screen starts.
                    Center.saveRecent(activity.applicationContext, Recent("", productName, productUrl, mainImage, price, priceThb))

                    // Request code 99 identifies this launch when the result returns to the
                    // fragment.
                    fragment.startActivityForResult(intent, 99)
                }
            }
        }
    }

}
