/*
 * Starts the order detail request for the activity's current item. It passes itself to
 * OrderDetailResponseCallback, which then reaches the activity and the completion callback through
 * it.
 */
package com.welnovo.android

import com.welnovo.android.network.ApiInterface
import org.jetbrains.anko.AnkoAsyncContext

class LoadOrderDetailAction(val activity: OrderDetailActivity,
                           val callback: () -> Unit) : (AnkoAsyncContext<OrderDetailActivity>) -> Unit
{
    override fun invoke(receiver: AnkoAsyncContext<OrderDetailActivity>) {
        // When there is no item, the id "0" is sent.
        ApiInterface.Factory.getClient().getOrderDetail(orderid = activity.item?.id ?: "0").enqueue(OrderDetailResponseCallback(this))
    }
}
