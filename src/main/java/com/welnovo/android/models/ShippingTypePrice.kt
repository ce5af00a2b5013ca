package com.welnovo.android.models

/**
 * Warehouse storage fee and domestic shipping in baht, as number strings.
 */
data class ShippingTypePrice(
    val price_thai_shipping: String,
    val price_thai_storage: String
)
