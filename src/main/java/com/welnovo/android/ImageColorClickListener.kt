/*
 * Shows the row's color image through the activity's ViewerImage. The clicked view is disabled
 * until that call returns.
 */
package com.welnovo.android

import android.view.View
import com.welnovo.android.models.OrderDetail

class ImageColorClickListener(private val adapter: OrderDetailActivity.OrderDetailAdapter,
                              private val detail: OrderDetail): View.OnClickListener
{
    override fun onClick(v: View) {
        v.isEnabled = false
        adapter.activity.ViewerImage(detail.color, v)
        v.isEnabled = true
    }
}
