/*
 * Shows a bottom sheet for paying an order from the user's system cash, then submits that payment
 * to the server. Clicking the sheet's submit button runs activity.chkSave(), asks for
 * confirmation, shows a progress dialog and posts SendOrderPayment through ApiInterface. The
 * Retrofit callback dismisses the dialog, shows the server message and, on success, hands data
 * back and finishes the activity. The activity's progressDialog field and the submit button's
 * enabled flag are shared between the confirm lambda and the callbacks.
 */
package com.welnovo.android

import android.app.ProgressDialog
import android.util.Log
import android.view.View
import com.welnovo.android.apisend.SendOrderPayment
import com.welnovo.android.config.Center
import com.welnovo.android.extensions.BottomSheetDialogCustom
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.network.ApiInterface
import kotlinx.android.synthetic.main.bottom_order_payment.view.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PaymentButtonClickListener(private val activity: OrderDetailActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val bottomSheetView = activity.layoutInflater.inflate(R.layout.bottom_order_payment, null, false)
        val bottomSheet = BottomSheetDialogCustom(activity)
        bottomSheet.ownerActivity = activity
        bottomSheetView.mPayment.text = Center.getResource(activity.applicationContext, "total_have_to_paid")
        bottomSheetView.mCash.text = Center.getResource(activity.applicationContext, "your_balance")
        bottomSheetView.mPaymentType.text = Center.getResource(activity.applicationContext, "payment_typing")
        bottomSheetView.mRemark.text = Center.getResource(activity.applicationContext, "remark")
        // A missing or non-numeric total is shown as 0.0, so "150.5" formats 150.5 while null
        // formats 0.0; the balance on the next line comes from activity.cash.
        bottomSheetView.mPaymentValue.text = activity.baht + " " + Center.format(activity.item?.total?.toDoubleOrNull() ?: 0.0)
        bottomSheetView.mCashValue.text = activity.baht + " " + Center.format(activity.cash)
        bottomSheetView.mPaymentTypeValue.text = Center.getResource(activity.applicationContext, "using_system_cash")
        bottomSheetView.mPaymentSubmit.text = Center.getResource(activity.applicationContext, "summittting_payment")
        bottomSheetView.mPaymentSubmit.setOnClickListener {
            // When chkSave() returns false nothing happens and the button stays enabled.
            if (activity.chkSave()) {
                // Disabled so a second tap cannot submit again; each outcome path below turns it
                // back on.
                it.isEnabled = false
                // On confirm: show a progress dialog and submit the payment; on cancel: re-enable the button.
                // The cancel lambda runs on every dismissal, a confirmed one too, so it checks sent.
                var sent = false
                Center.confirm(activity, {
                    sent = true
                    activity.doAsync {
                        uiThread {
                            val progressDialog = ProgressDialog(activity)
                            progressDialog.setCancelable(false)
                            var msg = Center.getResource(activity.applicationContext, "progress_dialog_process_and_please_waiting")
                            // Every "0" character in the message is replaced with the
                            // order_edit_button text.
                            msg = msg.replace("0", Center.getResource(activity.applicationContext, "order_edit_button"))
                            progressDialog.setMessage(msg)
                            progressDialog.show()
                            // Stored on the activity so both Retrofit callbacks can dismiss it
                            // later.
                            activity.progressDialog = progressDialog
                        }
                    }

                    val mUserId = Center.getUserIdLogin(activity)
                    // item must be non-null here; a null id, like a null user id, is sent as "0".
                    val mOrderId = activity.item!!.id
                    // The remark is read only at confirm time, so edits made before confirming are
                    // included.
                    val mRemark = bottomSheetView.mRemarkValue.text.toString()
                    val mSendData = SendOrderPayment(mOrderId ?: "0", mUserId ?: "0", mRemark)
                    ApiInterface.client.getOrderPayment(data = mSendData).enqueue(object : Callback<ResponseBean> {
                        override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                            val body = response.body()

                            // Dismissal is posted to the UI thread, since the dialog was created
                            // there.
                            doAsync {
                                uiThread {
                                    activity.progressDialog?.dismiss()
                                }
                            }

                            // A message is shown only for a successful response with a body;
                            // otherwise the button is just re-enabled.
                            if (body != null && response.isSuccessful) {
                                if (body.isError) {
                                    it.isEnabled = true
                                    Center.showMessage(activity, body.message)
                                } else {
                                    it.isEnabled = true
                                    // The finish runs only from the message's callback, so the
                                    // user sees the result first.
                                    Center.showMessage(activity, body.message, {
                                        activity.sendDataBackToPreviousActivity()
                                        activity.finish()
                                    })
                                }
                            } else {
                                it.isEnabled = true
                            }
                        }

                        // On a network failure the button is re-enabled for a retry and the error
                        // is only logged.
                        override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                            doAsync {
                                uiThread {
                                    activity.progressDialog?.dismiss()
                                }
                            }
                            it.isEnabled = true
                            Log.e("feed_network_error", t.message.toString())
                        }
                    })
                }, {
                    if (!sent) it.isEnabled = true
                })
            }
        }
        // Any dismissal of the sheet, including after a submit, hides the keyboard.
        bottomSheet.setOnDismissListener { activity.hideKeyboard(activity) }
        bottomSheet.setContentView(bottomSheetView)
        bottomSheet.show()
    }
}
