/*
 * Background step that asks the product-type endpoint for the logged-in user's data and fills two
 * adapters from one reply: car rates into mRateCarAdapter and ship entries into mShipAdapter. The
 * call is enqueued, so invoke returns at once and the adapters change later in the Retrofit
 * callback.
 */
package com.welnovo.android

import android.util.Log
import com.welnovo.android.apisend.SendUser
import com.welnovo.android.config.Center
import com.welnovo.android.models.ProductTypeBean
import com.welnovo.android.network.ApiInterface
import org.jetbrains.anko.AnkoAsyncContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RateCarLoader(private val fragment: MenuFragment) : (AnkoAsyncContext<MenuFragment>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<MenuFragment>) {
        // The fragment must be attached here because activity!! throws otherwise, and a missing
        // user id is sent as "0".
        val userIdLogin = Center.getUserIdLogin(fragment.activity!!.applicationContext) ?: "0"
        val send = SendUser(userIdLogin)
        ApiInterface.client.getProductType(send).enqueue(object : Callback<ProductTypeBean> {
            // A failure is only logged, so both adapters keep their previous data and the user
            // sees no message.
            override fun onFailure(call: Call<ProductTypeBean>, t: Throwable) {
                Log.e("feed_network", t.message.toString())
            }

            override fun onResponse(call: Call<ProductTypeBean>, response: Response<ProductTypeBean>) {
                val mBody = response.body()
                if (mBody != null) {
                    if (response.isSuccessful) {
                        if (mBody.isError) {
                            Center.showMessage(fragment.activity!!, mBody.message)
                        } else {
                            // Each list is cleared before it is filled, so a reload replaces its
                            // rows instead of appending them.
                            fragment.mRateCarAdapter.data.clear()
                            fragment.mRateCarAdapter.data.addAll(mBody.car)
                            fragment.mRateCarAdapter.notifyDataSetChanged()

                            fragment.mShipAdapter.data.clear()
                            fragment.mShipAdapter.data.addAll(mBody.ship)
                            fragment.mShipAdapter.notifyDataSetChanged()
                        }
                    }
                }
            }
        })
    }
}
