/*
 * Opens a dialog for editing the receiver's name, address and phone, prefilled from the activity's
 * addressToSend. Its confirm handler requires name and phone to be non-empty and reports every
 * missing field in one message. On success it writes the fields and a shipping type id back into
 * addressToSend, then calls setupAddressToSend. Cancel only hides the keyboard and closes the
 * dialog, so addressToSend stays unchanged.
 */
package com.welnovo.android

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.welnovo.android.config.Center

class EditAddressClickListener(private val activity: PaymentCreateActivity): View.OnClickListener {

    override fun onClick(v: View?) {
        val dialog = Dialog(activity)
        dialog.setContentView(R.layout.dialog_address)

        //show resource
        dialog.findViewById<TextView>(R.id.mName).text = Center.getResource(
            activity.applicationContext,
            "name_lastname"
        )
        dialog.findViewById<TextView>(R.id.mAddress).text = Center.getResource(
            activity.applicationContext,
            "address"
        )
        dialog.findViewById<TextView>(R.id.mPhone).text = Center.getResource(
            activity.applicationContext,
            "phone"
        )
        // Fields are prefilled from addressToSend on each click, so edits that were cancelled are
        // dropped and the dialog starts from the last confirmed values.
        dialog.findViewById<EditText>(R.id.mNameValue).setText(activity.addressToSend.name)
        dialog.findViewById<EditText>(R.id.mAddressValue).setText(activity.addressToSend.address)
        dialog.findViewById<EditText>(R.id.mPhoneValue).setText(activity.addressToSend.phone)

        dialog.findViewById<Button>(R.id.mConfirm).setOnClickListener {

            var msg = arrayListOf<String>()
            var check = true
            // The label text set above is reused in the error, so the message is the please_input
            // resource, a space, then that label. The address field is never checked and may be
            // saved empty.
            if (dialog.findViewById<EditText>(R.id.mNameValue).text.isEmpty()) {
                msg.add(
                    Center.getResource(
                        activity.applicationContext,
                        "please_input"
                    ) + " " + dialog.findViewById<TextView>(R.id.mName).text
                )
                check = false
            }
            if (dialog.findViewById<EditText>(R.id.mPhoneValue).text.isEmpty()) {
                msg.add(
                    Center.getResource(
                        activity.applicationContext,
                        "please_input"
                    ) + " " + dialog.findViewById<TextView>(R.id.mPhone).text
                )
                check = false
            }

            if (!check) {
                if (msg.size > 0) {
                    Center.showMessage(activity, msg.joinToString(separator = "\n\n"))
                }

                return@setOnClickListener
            }

            activity.addressToSend.name = dialog.findViewById<EditText>(R.id.mNameValue).text.toString()
            activity.addressToSend.address = dialog.findViewById<EditText>(R.id.mAddressValue).text.toString()
            activity.addressToSend.phone = dialog.findViewById<EditText>(R.id.mPhoneValue).text.toString()
            // A radio value of "0" falls back to shipping_type. With radio "0" and shipping_type
            // "2", "2" is stored. With radio "5", "5" is stored.
            activity.addressToSend.shipping_type_id = if (activity.shipping_type_radio == "0") activity.shipping_type else activity.shipping_type_radio
            activity.setupAddressToSend()

            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.mCancel).setOnClickListener {
            activity.hideKeyboard(activity)
            dialog.dismiss()
        }
        dialog.show()
        // Dialog.show does not block, so this runs as soon as the dialog appears and the edit
        // button is usable again while the dialog is still open.
        activity.findViewById<Button>(R.id.mEditAddress).isEnabled = true
    }

}
