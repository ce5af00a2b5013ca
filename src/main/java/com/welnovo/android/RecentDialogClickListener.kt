/*
 * Opens a dialog for one order line with two icons that act on detail.url. The first icon opens
 * the url with an ACTION_VIEW intent. The second passes it to Center.copyText and then shows a
 * transparent-background confirmation dialog, which a Timer dismisses after 500 ms. Both dialogs
 * are built with the activity as their context, while the layouts are inflated from the
 * application context.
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
import com.welnovo.android.models.OrderDetail
import java.util.Timer
import java.util.TimerTask

class RecentDialogClickListener(private val adapter: OrderDetailActivity.OrderDetailAdapter,
                                private val detail: OrderDetail) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Inflating with a null parent and attachToRoot false returns a detached view, which
        // setContentView then takes over.
        val inflater = LayoutInflater.from(adapter.context.applicationContext)
        val viewlayout = inflater.inflate(R.layout.dialog_recent, null, false)
        //Instantiating the Dialog.
        val mdialog = Dialog(adapter.activity)
        mdialog.setContentView(viewlayout)
        // The tc1 label is looked up by the key "view_this_item" through Center.getResource, while
        // the tc2 label is fixed text.
        mdialog.findViewById<TextView>(R.id.tc1).text = Center.getResource(adapter.activity.applicationContext, "view_this_item")
        mdialog.findViewById<TextView>(R.id.tc2).text = "คัดลอกลิงค์"
        mdialog.findViewById<ImageView>(R.id.ic1).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // The url is parsed as given, with no check that it is present or well formed.
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(detail.url))
                adapter.activity.startActivityForResult(browserIntent, 99)
            }
        })
        // On a copy click, the url is copied first and a fresh confirmation dialog is then built
        // from dialog_copy.
        mdialog.findViewById<ImageView>(R.id.ic2).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                Center.copyText(adapter.activity.applicationContext, detail.url)

                val inflater2 = LayoutInflater.from(adapter.context.applicationContext)
                val viewlayout2 = inflater2.inflate(R.layout.dialog_copy, null, false)
                //Instantiating the Dialog.
                val mdialog2 = Dialog(adapter.activity)
                mdialog2.setContentView(viewlayout2)
                mdialog2.findViewById<TextView>(R.id.cc1).text = "Copy Success"
                mdialog2.findViewById<ImageView>(R.id.oc1).setImageResource(R.drawable.easy_filled)

                val window = mdialog2.window
                // The window can be null, so the transparent background is set only when a window
                // exists.
                if (window != null) {
                    window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                }
                mdialog2.show()
                // Close the confirmation automatically after half a second
                val timer = Timer("autoClose", false)
                val monitor = object : TimerTask() {
                    override fun run() {
                        mdialog2.dismiss()
                    }
                }
                timer.schedule(monitor, 500)
            }
        })
        mdialog.dismiss()
        //This will display the dialog.
        mdialog.show()
    }
}
