/*
 * Opens ExportDetailActivity from an order detail row and passes it an Export that carries only
 * this row's payment_id.
 */
package com.welnovo.android

import android.content.Intent
import android.view.View
import com.welnovo.android.models.Export
import com.welnovo.android.models.TrackAll

class ExportClickListener(private val adapter: OrderDetailActivity.OrderDetailAdapter,
                          private val all: TrackAll): View.OnClickListener
{
    override fun onClick(v: View?) {
        val intent = Intent(adapter.activity.applicationContext, ExportDetailActivity::class.java)
        // Export is built by position, so payment_id must stay the twelfth argument. Every other
        // text field is an empty string, the number is 0.0 and both flags are false.
        val export = Export(
            "", "", "",
            "", "", "",
            "", "", "",
            "", "", all.payment_id,
            "", "", "",
            "", "", "",
            "", "", "",
            "", "", "",
            "", "", "",
            "", "", "",
            "", "", "",
            "", "", "",
            "", "", "",
            "", "", "",
            "", "", "",
            "", "", 0.0, false, false
        )
        intent.putExtra("product", export)
        // Request code 99 is the code under which any result is delivered back to the activity.
        adapter.activity.startActivityForResult(intent, 99)
    }
}
