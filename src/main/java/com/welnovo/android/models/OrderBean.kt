package com.welnovo.android.models

/**
 * One page of the user's orders.
 */
data class OrderBean(
    val message: String,
    val isError: Boolean,
    val obj: List<Order>
)
