package com.welnovo.android.models

/**
 * The domestic carriers.
 */
data class ShippingTypeBean(
    val message: String,
    val isError: Boolean,
    val obj: List<ShippingType>
)
