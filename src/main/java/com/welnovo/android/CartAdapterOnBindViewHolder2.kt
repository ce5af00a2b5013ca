/*
 * On click, opens a dialog with two actions for a cart item's URL: viewing it in another app
 * through an ACTION_VIEW intent, or copying it with Center.copyText. Copying also shows a
 * confirmation dialog with a transparent background, which a timer closes after half a second.
 * Both actions read the URL from the Cart passed in at construction.
 */
package com.welnovo.android

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.welnovo.android.config.Center
import com.welnovo.android.models.Cart
import java.util.Timer
import java.util.TimerTask

internal class CartAdapterOnBindViewHolder2 constructor(private val adapter: CartActivity.CartAdapter, private val cart: Cart) : View.OnClickListener {
    override fun onClick(v: View?) {
        val view = LayoutInflater.from(adapter.context.applicationContext).inflate(R.layout.dialog_recent, null)
        val dialog = Dialog(adapter.activity) //We build our dialog
        dialog.setContentView(view)
        val textView1 = dialog.findViewById<TextView>(R.id.tc1)
        val textView2 = dialog.findViewById<TextView>(R.id.tc2)
        textView1.text = Center.getResource(adapter.activity.applicationContext, "view_this_item")
        textView2.text = "คัดลอกลิงค์"
        // Starts the view intent for a result with request code 99 and leaves the options dialog
        // open.
        dialog.findViewById<ImageView>(R.id.ic1).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(cart.url))
            adapter.activity.startActivityForResult(intent, 99)
        }
        dialog.findViewById<ImageView>(R.id.ic2).setOnClickListener {
            Center.copyText(adapter.activity.applicationContext, cart.url)
            val copyView = LayoutInflater.from(adapter.context.applicationContext).inflate(R.layout.dialog_copy, null)
            val copyDialog = Dialog(adapter.activity) //We build our dialog
            copyDialog.setContentView(copyView)
            val textView3 = copyDialog.findViewById<TextView>(R.id.cc1)
            textView3.text = "Copy Success"
            copyDialog.findViewById<ImageView>(R.id.oc1).setImageResource(R.drawable.easy_filled)
            copyDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            copyDialog.show()
            // A non-daemon timer closes the confirmation after 500 ms. The dismiss call runs on
            // the timer's own background thread, not the UI thread.
            val timer = Timer("autoClose", false)
            timer.schedule(object : TimerTask() {
                override fun run() {
                    copyDialog.dismiss()
                }
            }, 500)
        }
        // The dialog is not showing yet, so this dismiss does nothing and only the show below
        // takes effect.
        dialog.dismiss()
        dialog.show()
    }
}
