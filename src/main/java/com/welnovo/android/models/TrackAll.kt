/*
 * Holds one tracked item's record as plain values, with dates, prices and amounts kept as strings
 * rather than parsed types.
 */
package com.welnovo.android.models

/**
 * Only quote is mutable; lot, payment number, product type name and shop remark may be null.
 */
data class TrackAll (
    val bill_product_detail_id: String,
    val bill_product_id: String,
    val date_finish: String,
    val date_outofchina: String,
    val date_thai: String,
    val date_warehouse: String,
    val id: String,
    val lot_id: String?,
    val lot_name: String?,
    val lot_type_name: String,
    val no: String,
    val on_track_id: String,
    val order: String,
    val payment_id: String,
    val payment_no: String?,
    val price_shipping: String,
    val product_type_id: String,
    val product_type_name: String?,
    var quote: String,
    val remark_shop: String?,
    val ship: String,
    val t_amount: String,
    val tracking: String,
    val tracking_id: String
)
