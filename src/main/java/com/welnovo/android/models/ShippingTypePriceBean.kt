package com.welnovo.android.models

/**
 * Warehouse and domestic shipping prices for the chosen parcels and carrier.
 */
data class ShippingTypePriceBean(
    val message: String,
    val isError: Boolean,
    val obj: ShippingTypePrice
)
