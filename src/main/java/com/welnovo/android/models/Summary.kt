package com.welnovo.android.models

/**
 * Totals of a shipment bill in baht: service, price by kg, price by cubic metre and the item
 * amount.
 */
data class Summary(
    val price_amount: Double,
    val price_cubic: Double,
    val price_kg: Double,
    val service: Double
)
