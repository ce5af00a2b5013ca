/*
 * Applies the order detail reply to the activity. A successful, non-error body replaces the
 * adapter data and the activity's item, recomputes the yuan total and refreshes the list, while an
 * error body only shows its message. Every outcome, failures included, ends by running the load
 * action's callback.
 */
package com.welnovo.android

import android.util.Log
import com.welnovo.android.config.Center
import com.welnovo.android.models.OrderDetailBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OrderDetailResponseCallback(private val load: LoadOrderDetailAction): Callback<OrderDetailBean> {
    override fun onFailure(call: Call<OrderDetailBean>?, t: Throwable?) {
        // The callback runs on network failure too, so the caller's completion step is never
        // skipped.
        load.callback()
        Log.e("feed_network_error", t?.message.toString())
    }

    override fun onResponse(call: Call<OrderDetailBean>?, response: Response<OrderDetailBean>?) {
        val responseBody = response?.body()
        if (responseBody != null && response?.isSuccessful == true) {
            if (responseBody.isError) {
                Center.showMessage(load.activity, responseBody.message)
            } else {
                load.activity.mOrderDetailAdapter.data = responseBody
                load.activity.item = responseBody.header_order
                // The total is reset before summing, so reloading the same order does not add to
                // the previous sum.
                load.activity.total_all_yuan = 0.0
                // Sum the yuan totals of all footer rows
                for (element in responseBody.footer) {
                    // Thousands separators are stripped before parsing. For example, "1,234.50"
                    // adds 1234.5, and text that does not parse adds 0.0 instead of throwing.
                    val total = element.sum_cn.replace(",", "").toDoubleOrNull() ?: 0.0
                    load.activity.total_all_yuan += total
                }
                load.activity.mOrderDetailAdapter.notifyDataSetChanged()
            }
            load.callback()
        } else {
            load.callback()
        }
    }
}
