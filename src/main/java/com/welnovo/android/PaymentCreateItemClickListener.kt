package com.welnovo.android

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.welnovo.android.config.Center
import com.welnovo.android.models.Payment

class PaymentCreateItemClickListener(val adapter: PaymentCreateActivity.PaymentCreateAdapter, val holder: RecyclerView.ViewHolder) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Disabled so repeated taps cannot open several breakdown dialogs before this one is
        // shown.
        v?.isEnabled = false
        val pos = holder.adapterPosition
        val p = adapter.data[pos] as Payment?
        if (p != null) {
            // An empty or unparseable price string counts as 0.0, so every part below is always a
            // number.
            val qc = p.price_qc.toDoubleOrNull() ?: 0.0
            val items = p.price_else.toDoubleOrNull() ?: 0.0
            val craft = p.price_craft.toDoubleOrNull() ?: 0.0
            val repack = p.price_repack.toDoubleOrNull() ?: 0.0
            val express = p.price_express.toDoubleOrNull() ?: 0.0
            val realTotal = qc + items + craft + repack + express
            val allTotal = p.total.toDoubleOrNull() ?: 0.0
            // The base price is what is left of the total after the listed extras, e.g. total 100
            // minus (10+20+5+0+3) = 62.
            val actTotal = allTotal - realTotal
            val bits = ArrayList<String>()
            bits.add(Center.getResource(adapter.activity.applicationContext,
                    "price") + " = " + Center.decimal(actTotal, 2))
            // Only negative amounts are skipped, so a missing or zero charge still appears as 0.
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
            if (items >= 0) {
                bits.add(Center.getResource(adapter.activity.applicationContext,
                        "else") +  " = " + Center.decimal(items, 2))
            }
            if (craft >= 0) {
                bits.add(Center.getResource(adapter.activity.applicationContext,
                        "price_craft") + " = " + Center.decimal(craft, 2))
            }
            // Lines are separated by a blank line in the dialog.
            Center.showMessage(adapter.activity, bits.joinToString("\n\n"))
            v?.isEnabled = true
        }
    }

}
