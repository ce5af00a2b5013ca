/*
 * Handles a tap on a save-payment control for OrderDetailActivity. When chkSave passes, it
 * disables the view, asks for confirmation, and on confirmation posts the item id, the logged-in
 * user id and the remark typed into formView to getOrderPayment. A local sent flag, shared by the
 * two confirm lambdas, decides whether the dismissal lambda restores the button. The Retrofit
 * callbacks dismiss the progress dialog and re-enable the view in every branch. Only a successful,
 * non-error body also sends data back and finishes the activity.
 */
package com.welnovo.android

import android.util.Log
import android.view.View
import android.widget.EditText
import com.welnovo.android.apisend.SendOrderPayment
import com.welnovo.android.config.Center
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.network.ApiInterface
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SaveOrderClickListener(private val activity: OrderDetailActivity, val formView: View): View.OnClickListener {

    override fun onClick(v: View?) {
        // When chkSave returns false nothing else runs and the button stays enabled.
        if(activity.chkSave()) {
            v!!.isEnabled = false
            // The second lambda runs on every dismissal of the confirmation, a confirmed one too,
            // so it re-enables the button only when the payment was not sent.
            var sent = false
            Center.confirm(activity,
                    {
                        // Set first in the confirm lambda so that the dismissal lambda sees it and
                        // leaves re-enabling to the network callbacks.
                        sent = true
                        activity.doAsync(task = ShowProgressAction(activity))
                        val userId = Center.getUserIdLogin(activity)?:"0"
                        // item!! throws if the activity has no item; a null id falls back to "0".
                        val id =activity.item!!.id?:"0"
                        // The remark is read when the confirmation is accepted, so it holds
                        // whatever text the field has at that moment.
                        val remark = formView.findViewById<EditText>(R.id.mRemarkValue).text.toString()
                        val data = SendOrderPayment(id, userId, remark)
                        val service = ApiInterface.getClient().getOrderPayment(data = data)
                        service.enqueue(object : Callback<ResponseBean> {
                            override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                                doAsync {
                                    uiThread {
                                        activity.progressDialog?.dismiss()
                                    }
                                }
                                // The Throwable's message goes to the log under this tag, while
                                // the user sees only the generic text.
                                Log.e("feed_network_error", t.message.toString())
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
                                // A null body or a non-2xx status re-enables the button, with a
                                // message.
                                if(body != null && response.isSuccessful) {
                                    if(body.isError) {
                                        v.isEnabled = true
                                        Center.showMessage(activity, body.message)
                                    } else {
                                        v.isEnabled = true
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
                    },
                    {
                        if (!sent) v!!.isEnabled = true
                    })
        }
    }
}
