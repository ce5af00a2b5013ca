/*
 * Shows the row's main image through the activity's ViewerImage. The clicked view is disabled
 * until that call returns.
 */
package com.welnovo.android

import android.view.View
import com.welnovo.android.models.OrderDetail

class MainImageClickListener(private val adapter: OrderDetailActivity.OrderDetailAdapter,
                             private val detail: OrderDetail): View.OnClickListener
{
    override fun onClick(v: View) {
        v.isEnabled = false
        adapter.activity.ViewerImage(detail.main_image, v)
        v.isEnabled = true
    }
}
