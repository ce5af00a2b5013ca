/*
 * Saves the modal's cart choices on a submit click. It does so only after chkSave passes and the
 * user confirms. It then shows the progress dialog and sends a copy of send through saveCart, with
 * color and size cut to their value parts and an upload file chosen. The clicked view stays
 * disabled from the click until the user declines, the call fails or any response arrives. After a
 * successful save the server message is shown, and its callback calls afterSave and dismisses the
 * modal.
 */
package com.welnovo.android

import android.util.Log
import android.view.View
import android.widget.Button
import com.welnovo.android.config.Center
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.network.ApiInterface
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SaveClickListener(private val modal : ModalCartAdd, private val view: View) : View.OnClickListener {
    override fun onClick(clickedView: View?) {
        //chk validate
        if (!modal.chkSave()) return

        // Disabled before the confirmation so repeated taps cannot open several dialogs.
        clickedView?.isEnabled = false
        Center.confirm(modal.activity!!, {
            modal.doAsync {
                uiThread {
                    modal.progressDialog?.show()
                }
            }

            //ok
            //disable button
            view.findViewById<Button>(R.id.mSubmit).isEnabled = false

            //set api: keep only the value part of "id|value", in a copy so a retry still has the options
            val data = modal.send.copy()
            // Example: "4|XL" yields "XL", and a value with no '|' yields an empty string.
            data.color = if (modal.send.color.split('|').size > 1) modal.send.color.split('|')[1] else ""
            data.size = if (modal.send.size.split('|').size > 1) modal.send.size.split('|')[1] else ""
            // A newly picked image is always sent; otherwise null goes when the cart's upload_file
            // is empty, and base64ForPicker in every other case, including a null cart.
            data.upload_file = when {
                modal.isHaveImagePicker -> modal.base64ForPicker
                modal.cart?.upload_file == "" -> null
                else -> modal.base64ForPicker
            }
            ApiInterface.getClient().saveCart(data = data).enqueue(object : Callback<ResponseBean> {
                override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                    doAsync {
                        uiThread {
                            modal.progressDialog?.dismiss()
                        }
                    }
                    Log.e("feed_network", t.message.toString())
                    clickedView?.isEnabled = true
                    modal.activity?.let { Center.showMessage(it, "Error call service") }
                }

                override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                    doAsync {
                        uiThread {
                            modal.progressDialog?.dismiss()
                        }
                    }
                    // A null body or unsuccessful status gets the generic error, while an isError
                    // body shows the server's own message.
                    response.body().let { res ->
                        if (res != null && response.isSuccessful) {
                            if (res.isError) {
                                clickedView?.isEnabled = true
                                Center.showMessage(modal.activity!!, res.message)
                            } else {
                                clickedView?.isEnabled = true
                                Center.showMessage(modal.activity!!, res.message, {
                                    modal.mListener?.afterSave()
                                    modal.dismiss()
                                })
                            }
                        } else {
                            clickedView?.isEnabled = true
                            modal.activity?.let { Center.showMessage(it, "Error call service") }
                        }
                    }
                }
            })

        }, {
            //no
            clickedView?.isEnabled = true
        })
    }
}
