/*
 * Groups an Order header, shop headers, footers and OrderDetail lines with a message and an
 * isError flag.
 */
package com.welnovo.android.models

data class OrderDetailBean(
    val message: String,
    val footer: List<FooterOrder>,
    val header: List<HeaderShop>,
    val header_order: Order,
    val isError: Boolean,
    val obj: List<OrderDetail>
)
