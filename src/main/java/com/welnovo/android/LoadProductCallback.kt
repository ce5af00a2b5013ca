/*
 * Handles the Retrofit result of a product request for CartActivity, and both outcomes dismiss the
 * progress dialog. A successful body without an error flag becomes the activity's product, is
 * saved as a recent entry and then triggers the callback. A body flagged as an error runs onFail
 * and shows the server's message.
 */
package com.welnovo.android

import android.util.Log
import com.welnovo.android.config.Center
import com.welnovo.android.database.Recent
import com.welnovo.android.models.ProductBean
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoadProductCallback(private val outer: CartActivity, private val onFail: ()->Unit, private val callback: ()->Unit): Callback<ProductBean> {

    override fun onFailure(call: Call<ProductBean>, t: Throwable) {
        doAsync {
            uiThread {
                outer.progressDialog?.dismiss()
            }
        }
        // Logs the throwable's message under the feed_network tag; a null message is logged as the
        // text null.
        Log.e("feed_network", t.message.toString())
    }

    override fun onResponse(call: Call<ProductBean>, response: Response<ProductBean>) {
        val bean = response.body()
        doAsync {
            uiThread {
                outer.progressDialog?.dismiss()
            }
        }
        if (bean!==null && response.isSuccessful) {
            if (!bean.isError) {
                outer.product = bean.obj

                // Store the loaded product in the recently viewed list
                val prd_name = bean.obj.product_name?: ""
                val url = bean.obj.url?: ""
                val img = bean.obj.main_image?: ""
                val price = bean.obj.price?: ""
                // Each missing field becomes an empty string, and price_th is converted to text
                // before that fallback applies.
                val price_th = bean.obj.price_th?.toString()?: ""
                val recent = Recent("", prd_name, url, img, price, price_th)
                Center.saveRecent(outer.applicationContext, recent)
                // Runs only after product is set and the recent entry saved.
                callback()
            } else {
                onFail()
                Center.showMessage(outer, bean.message)
            }

        }
    }
}
