/*
 * Gathers the payment form from PaymentCreateActivity into a SendPaymentCreate and submits it
 * through ApiInterface's savePayment call. invoke first asks for the progress dialog to show, then
 * reads the selected items, the logged-in user, the shipping and sender fields from the activity,
 * and the receiver, sender, remark and receipt views by id, then enqueues the request. The
 * response handling follows ProgressCallback but changes no view's enabled state, and a failure
 * only hides the dialog.
 */
package com.welnovo.android

import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.welnovo.android.apisend.SendPaymentCreate
import com.welnovo.android.config.Center
import com.welnovo.android.models.PaymentCreateBean
import com.welnovo.android.network.ApiInterface
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class SavePaymentAction(val activity: PaymentCreateActivity) : () -> Unit {
    override fun invoke() {

        // The show is posted from a background task back to the main thread instead of being
        // called directly, and nothing happens when the activity has no dialog.
        activity.doAsync {
            uiThread {
                val progressDialog = activity.progressDialog
                if (progressDialog != null) {
                    progressDialog.show()
                }
            }
        }

        // Each selected item gives its id, and a null item or null id becomes "0": items with ids
        // "12" and null give ["12", "0"].
        val selectedIdList = activity.selectedItem.map { it?.id ?: "0" }
        val appContext = activity.applicationContext
        // Without a logged-in user id the request is still sent, with "0" as the user.
        val userId = Center.getUserIdLogin(appContext) ?: "0"
        val shippingTypeRadio = activity.shipping_type_radio
        val shippingType = activity.shipping_type
        val receiverName = activity.findViewById<TextView>(R.id.mNameSend).text.toString()
        val receiverAddress = activity.findViewById<TextView>(R.id.mAddressSend).text.toString()
        val receiverPhone = activity.findViewById<TextView>(R.id.mTelSend).text.toString()
        val senderType = activity.sender_type
        val senderName = activity.findViewById<EditText>(R.id.mSenderName).text.toString()
        val senderAddress = activity.findViewById<EditText>(R.id.mSenderAddress).text.toString()
        val senderPhone = activity.findViewById<EditText>(R.id.mSenderPhone).text.toString()
        val remark = activity.findViewById<EditText>(R.id.mRemark).text.toString()
        val receiptName = activity.findViewById<TextView>(R.id.mReceiptNameValue).text.toString()
        val receiptPhone = activity.findViewById<TextView>(R.id.mReceiptPhoneValue).text.toString()
        val receiptAddress = activity.findViewById<TextView>(R.id.mReceiptAddressValue).text.toString()
        val receiptTax = activity.findViewById<TextView>(R.id.mReceiptTaxValue).text.toString()
        // With no selected receipt, the type falls back to "0" and the upload file to an empty
        // string.
        val receiptType = activity.selectedReceipt?.type ?: "0"
        val receiptFile = activity.selectedReceipt?.upload_file ?: ""
        // The need-receipt checkbox is sent as "1" when checked and "0" otherwise, and the receipt
        // fields above are read either way.
        val checkedReceipt = if (activity.findViewById<CheckBox>(R.id.mCheckNeedReceipt).isChecked) "1" else "0"

        // Arguments are positional, so their order must match the SendPaymentCreate constructor;
        // the id list sits between remark and the receipt fields.
        val sendPaymentCreate =
                SendPaymentCreate(userId, shippingTypeRadio, shippingType, receiverName, receiverAddress, receiverPhone, senderType,
                        senderName, senderAddress, senderPhone, remark, selectedIdList, receiptName, receiptPhone, receiptAddress,
                        receiptTax, receiptType, receiptFile, checkedReceipt)

        // The first parameter of savePayment keeps its default value
        val call = ApiInterface.getClient().savePayment(data = sendPaymentCreate)
        call.enqueue(object : Callback<PaymentCreateBean> {
            override fun onResponse(call: Call<PaymentCreateBean>, response: Response<PaymentCreateBean>) {
                val body = response.body()
                // An isError body shows the server's message and leaves the activity open;
                // otherwise showMessage gets a block that sends data back and finishes the
                // activity.
                if (body != null && response.isSuccessful) {
                    if (body.isError) {
                        Center.showMessage(activity, body.message)
                    } else {
                        Center.showMessage(activity, body.message) {
                            activity.sendDataBackToPreviousActivity()
                            activity.finish()
                        }
                    }
                    doAsync {
                        uiThread {
                            val progressDialog = activity.progressDialog
                            if (progressDialog != null) {
                                progressDialog.hide()
                            }
                        }
                    }
                } else {
                    Center.showMessage(activity, "Error call service")
                    doAsync {
                        uiThread {
                            activity.progressDialog?.hide()
                        }
                    }
                }
            }

            // On failure only the dialog is hidden; no message is shown.
            override fun onFailure(call: Call<PaymentCreateBean>, t: Throwable) {
                doAsync {
                    uiThread {
                        val progressDialog = activity.progressDialog
                        if (progressDialog != null) {
                            progressDialog.hide()
                        }
                    }
                }
            }
        })
    }
}
