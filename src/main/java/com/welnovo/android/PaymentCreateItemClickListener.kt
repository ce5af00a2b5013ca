/*
 * Handles a tap on a payment row by showing a breakdown of its price in a message dialog. The
 * payment is looked up by the holder's adapter position. Each fee string is parsed as a double,
 * and text that cannot be parsed counts as 0.0. The base price is the total minus the sum of all
 * five fees. The view is disabled while the text is built and enabled again after the message is
 * shown.
 */
package com.welnovo.android

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.welnovo.android.config.Center

class PaymentCreateItemClickListener(val adapter: PaymentCreateActivity.PaymentCreateAdapter, val holder: RecyclerView.ViewHolder) : View.OnClickListener {

    override fun onClick(v: View?) {
        v?.isEnabled = false
        val payment = adapter.data[holder.adapterPosition]
        if (payment != null) {
            val qc = payment.price_qc.toDoubleOrNull() ?: 0.0
            val other = payment.price_else.toDoubleOrNull() ?: 0.0
            val craft = payment.price_craft.toDoubleOrNull() ?: 0.0
            val repack = payment.price_repack.toDoubleOrNull() ?: 0.0
            val express = payment.price_express.toDoubleOrNull() ?: 0.0
            val serviceFees = qc + other + craft + repack + express
            val total = payment.total.toDoubleOrNull() ?: 0.0
            // Example: total "100", qc "5", express "10.5" and the other fees unparseable give
            // fees of 15.5 and a base price of 84.5.
            val basePrice = total - serviceFees
            val bits = ArrayList<String>()
            bits.add(Center.getResource(adapter.activity.applicationContext,
                    "price") + " = " + Center.decimal(basePrice, 2))
            // A zero fee still gets a line; only a negative fee is left out.
            if (qc >= 0) {
                bits.add(Center.getResource(adapter.activity.applicationContext,
                        "qc") + " = " + Center.decimal(qc, 2))
            }
            if (repack >= 0) {
                bits.add(Center.getResource(adapter.activity.applicationContext,
                        "repack") + " = " + Center.decimal(repack, 2))
            }
            if (express >= 0) {
                bits.add(Center.getResource(adapter.activity.applicationContext,
                        "express") +  " = " + Center.decimal(express, 2))
            }
            if (other >= 0) {
                bits.add(Center.getResource(adapter.activity.applicationContext,
                        "else") +  " = " + Center.decimal(other, 2))
            }
            if (craft >= 0) {
                bits.add(Center.getResource(adapter.activity.applicationContext,
                        "price_craft") + " = " + Center.decimal(craft, 2))
            }
            Center.showMessage(adapter.activity, bits.joinToString("\n\n"))
            v?.isEnabled = true
        }
    }

}
