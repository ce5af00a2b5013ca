package com.welnovo.android.models

/**
 * The cart: lines in obj, one header per shop (lines join their header by shop_name), and the
 * yuan-to-baht rate used for the totals.
 */
data class CartBean(
    val message: String,
    val isError: Boolean,
    val header: List<HeaderShop>,
    val obj: List<Cart>,
    val rate_order: String?
)
