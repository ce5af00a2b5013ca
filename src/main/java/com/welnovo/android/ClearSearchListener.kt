/*
 * Click handler that empties the txtSearch field under rootView, whichever view was clicked.
 */
package com.welnovo.android

import android.view.View
import android.widget.EditText

class ClearSearchListener(private val rootView: View) : View.OnClickListener {
    override fun onClick(v: View?) {
        rootView.findViewById<EditText>(R.id.txtSearch).text.clear()
    }
}
