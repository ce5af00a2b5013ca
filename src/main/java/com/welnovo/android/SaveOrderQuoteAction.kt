/*
 * Saves a quote remark for the activity's current order. It writes the text onto item.quote, then
 * posts a SendOrderQuote made of the order id, user id and quote. Success is silent, an error body
 * shows the server's message, and a failed call or empty body shows "Error call service".
 */
package com.welnovo.android

import com.welnovo.android.apisend.SendOrderQuote
import com.welnovo.android.config.Center
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.network.ApiInterface
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SaveOrderQuoteAction(private val adapter: OrderDetailActivity.OrderDetailAdapter) : (String) -> Unit
{
    override fun invoke(text: String) {
        // The local item is changed before the request, so it keeps the new text even if saving
        // fails.
        adapter.activity.item?.quote = text
        // A missing item or user becomes an empty string. Because quote was just assigned, the
        // third value equals text unless item is null.
        val quote = SendOrderQuote(adapter.activity.item?.id ?: "", adapter.activity.user?.userid ?: "", adapter.activity.item?.quote ?: "")
        ApiInterface.Factory.getClient().saveOrderQuote(data = quote).enqueue(object: Callback<ResponseBean> {
            // A network failure tells the user the remark was not saved.
            override fun onFailure(call: Call<ResponseBean>?, t: Throwable?) {
                Center.showMessage(adapter.activity, "Error call service")
            }

            override fun onResponse(call: Call<ResponseBean>?, response: Response<ResponseBean>?) {
                val responseBody = response?.body()
                // A non-null body alone is not enough, because the HTTP status must also be
                // successful.
                if (responseBody != null && response?.isSuccessful == true) {
                    if (responseBody.isError) {
                        Center.showMessage(adapter.activity, responseBody.message)
                    }
                } else {
                    Center.showMessage(adapter.activity, "Error call service")
                }
            }
        })
    }
}
