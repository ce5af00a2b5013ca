/*
 * Closes the held dialog whenever the view is clicked, and nothing more.
 */
package com.welnovo.android.config

import android.app.Dialog
import android.view.View

internal class IntroDismissClick(private val dialog: Dialog): View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.dismiss()
    }

}
