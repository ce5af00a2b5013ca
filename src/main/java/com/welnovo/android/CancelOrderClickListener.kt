/*
 * Handles a tap on a cancel-order control. It disables the tapped view, asks for confirmation
 * through Center.confirm, and on confirmation sends the current item's id and the logged-in user
 * id to the cancelOrder endpoint through Retrofit. The progress dialog is shown before the call
 * and dismissed in both callbacks. Every outcome re-enables the view, and only a successful,
 * non-error response also returns data to the previous activity and closes OrderDetailActivity.
 */
package com.welnovo.android

import android.view.View
import com.welnovo.android.apisend.SendIdAndUser
import com.welnovo.android.config.Center
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.network.ApiInterface
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CancelOrderClickListener(private val activity: OrderDetailActivity): View.OnClickListener {

    override fun onClick(v: View?) {
        // Disabling first stops a second tap from opening another confirmation or sending a
        // duplicate cancel; v!! throws if the click arrives with a null view.
        v!!.isEnabled = false
        Center.confirm(activity,{
            activity.doAsync {
                uiThread {
                    activity.progressDialog?.show()
                }
            }
            // Without a logged-in user id the request goes out with "0"; a null item or id sends
            // an empty string instead.
            val userId = Center.getUserIdLogin(activity)?:"0"
            val data = SendIdAndUser(activity.item?.id?:"", userId)
            val service = ApiInterface.getClient().cancelOrder(data = data)
            service.enqueue(object : Callback<ResponseBean> {
                // On failure the progress dialog is dismissed and the button re-enabled, so the
                // cancel can be tried again.
                override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                    doAsync {
                        uiThread {
                            activity.progressDialog?.dismiss()
                        }
                    }
                    v.isEnabled = true
                    Center.showMessage(activity, "Error call service")
                }

                override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                    val body = response.body()
                    doAsync {
                        uiThread {
                            activity.progressDialog?.dismiss()
                        }
                    }
                    // A null body or a non-2xx status re-enables the button with a message.
                    if(body != null && response.isSuccessful) {
                        if(body.isError) {
                            v.isEnabled = true
                            Center.showMessage(activity, body.message)
                        } else {
                            v.isEnabled = true
                            // The message's callback calls sendDataBackToPreviousActivity before
                            // finish, so the data is handed back before the activity closes.
                            Center.showMessage(activity, body.message) {
                                activity.sendDataBackToPreviousActivity()
                                activity.finish()
                            }
                        }
                    } else {
                        v.isEnabled = true
                        Center.showMessage(activity, "Error call service")
                    }
                }
            })
        }, {
                // The second lambda passed to confirm restores the view so the cancel can be
                // started again.
                v!!.isEnabled = true
        })
    }
}
