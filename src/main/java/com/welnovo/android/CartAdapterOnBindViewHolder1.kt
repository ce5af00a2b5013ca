/*
 * A click listener whose handler does nothing when clicked.
 */
package com.welnovo.android

import android.view.View

internal object CartAdapterOnBindViewHolder1 : View.OnClickListener {
    override fun onClick(v: View?) {}
}
