package com.welnovo.android.models

/**
 * One page of the user's shop-cashback claims.
 */
data class ShopbackBean(
    val message: String,
    val isError: Boolean,
    val obj: List<Shopback>
)
