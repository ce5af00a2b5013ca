/*
 * Handles the payment button: it disables the mPayment button, lets the activity's chkSave gate
 * the request, and asks for confirmation through Center.confirm. On confirmation it starts
 * ShowProgressTask and gathers sender, receiver, receipt and package values from the activity's
 * fields and views into one SendPaymentCreate. It then enqueues savePayment with a
 * ProgressCallback. The clicked view v is passed to both the progress task and the callback, and
 * the sent flag decides whether closing the confirmation re-enables v.
 */
package com.welnovo.android

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.welnovo.android.apisend.SendPaymentCreate
import com.welnovo.android.config.Center
import com.welnovo.android.network.ApiInterface
import org.jetbrains.anko.doAsync

class PaymentClickListener(private val activity: PaymentCreateActivity): View.OnClickListener {

    override fun onClick(v: View) {

        val paymentButton = activity.findViewById<Button>(R.id.mPayment)
        // Disabled before chkSave runs, so a second tap cannot start another check. In this method
        // it is re-enabled only on the failing branch.
        paymentButton.isEnabled = false

        if(activity.chkSave()) {

            v.isEnabled = false

            // The second lambda runs on every dismissal of the confirmation, a confirmed one too,
            // so it re-enables v only when the payment was not sent.
            var sent = false
            Center.confirm(
                activity, {
                    sent = true

                    // doAsync runs ShowProgressTask off the main thread, alongside the API call
                    // below.
                    activity.doAsync(task = ShowProgressTask(activity, v))

                    var arrPackageId = arrayListOf<String>()
                    for (p in activity.selectedItem) {
                        // A null entry is sent as "0", so the list keeps one id per selected item:
                        // items with ids "12" and null give ["12", "0"].
                        arrPackageId.add(p?.id ?: "0")
                    }

                    // A missing login id is sent as "0".
                    val senderId = Center.getUserIdLogin(activity.applicationContext) ?: "0"
                    // Both shipping values go out unchanged, unlike the edit dialog, which merges
                    // them into one id.
                    val addressToSendId = activity.shipping_type_radio
                    val pickupFromMain = activity.shipping_type
                    // Receiver values are read from the on-screen views, so they hold whatever
                    // those views show at confirmation time, not addressToSend itself.
                    val receiverName = activity.findViewById<TextView>(R.id.mNameSend).text.toString()
                    val receiverAddressTo = activity.findViewById<TextView>(R.id.mAddressSend).text.toString()
                    val receiverPhoneTo = activity.findViewById<TextView>(R.id.mTelSend).text.toString()
                    val senderTypeFrom = activity.sender_type
                    val senderNameFrom = activity.findViewById<EditText>(R.id.mSenderName).text.toString()
                    val senderAddressFrom = activity.findViewById<EditText>(R.id.mSenderAddress).text.toString()
                    val senderPhoneFrom = activity.findViewById<EditText>(R.id.mSenderPhone).text.toString()
                    val remark = activity.findViewById<EditText>(R.id.mRemark).text.toString()
                    val receiptTo = activity.findViewById<TextView>(R.id.mReceiptNameValue).text.toString()
                    val receiptTelTo = activity.findViewById<TextView>(R.id.mReceiptPhoneValue).text.toString()
                    val receiptAddTo = activity.findViewById<TextView>(R.id.mReceiptAddressValue).text.toString()
                    val taxIdTo = activity.findViewById<TextView>(R.id.mReceiptTaxValue).text.toString()
                    // With no selected receipt, the type is "0" and the upload is an empty string.
                    val receiptTypeTo = activity.selectedReceipt?.type ?: "0"
                    val receiptUpload = activity.selectedReceipt?.upload_file ?: ""
                    val needReceipt = if (activity.findViewById<CheckBox>(R.id.mCheckNeedReceipt).isChecked) "1" else "0"

                    // Arguments are positional, so their order must match the constructor's
                    // parameter order.
                    val paymentCreate = SendPaymentCreate(
                        senderId,
                        addressToSendId,
                        pickupFromMain,
                        receiverName,
                        receiverAddressTo,
                        receiverPhoneTo,
                        senderTypeFrom,
                        senderNameFrom,
                        senderAddressFrom,
                        senderPhoneFrom,
                        remark,
                        arrPackageId,
                        receiptTo,
                        receiptTelTo,
                        receiptAddTo,
                        taxIdTo,
                        receiptTypeTo,
                        receiptUpload,
                        needReceipt
                    )

                    // first parameter of savePayment keeps its default value
                    val call = ApiInterface.getClient().savePayment(data = paymentCreate)
                    call.enqueue(ProgressCallback(activity, v))
                }, {
                    if (!sent) v.isEnabled = true
                }
            )
        } else {
            paymentButton.isEnabled = true
        }
    }

}
