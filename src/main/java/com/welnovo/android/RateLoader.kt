/*
 * Runs as the body of an Anko async task and requests all rates from the API. On success it stores
 * them in Center, sets the modal's rate from Center.getRateOrder and refills the amount field from
 * send.amount. A body flagged isError shows the server message, and network failures are only
 * logged.
 */
package com.welnovo.android

import android.util.Log
import android.view.View
import android.widget.EditText
import com.welnovo.android.config.Center
import com.welnovo.android.models.SettingsBean
import com.welnovo.android.network.ApiInterface
import org.jetbrains.anko.AnkoAsyncContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RateLoader(private val modal: ModalCartAdd, private val view: View) : (AnkoAsyncContext<ModalCartAdd>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<ModalCartAdd>) {
        // enqueue returns at once, so invoke finishes before any response arrives.
        ApiInterface.getClient().getRateAll().enqueue(object : Callback<SettingsBean> {
            override fun onFailure(call: Call<SettingsBean>, t: Throwable) {
                Log.e("feed_network", t.message.toString())
            }

            override fun onResponse(call: Call<SettingsBean>, response: Response<SettingsBean>) {
                // A null body or an unsuccessful status is dropped with no message.
                response.body().let { res ->
                    if (res != null && response.isSuccessful) {
                        if (res.isError) {
                            Center.showMessage(modal.activity!!, res.message)
                        } else {
                            // Center is updated first, then the order rate is read back from it
                            // into modal.rate.
                            Center.setRate(res.obj)
                            modal.rate = Center.getRateOrder()
                            view.findViewById<EditText>(R.id.mAmountTxt).setText(modal.send.amount)
                        }
                    }
                }
            }
        })
    }
}
