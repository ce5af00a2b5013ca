/*
 * Holds one order's billing, shipping, date and tracking details as an immutable value, with each
 * scalar kept as a String and the tracking history as a list of TrackAll entries.
 */
package com.welnovo.android.models

/**
 * Only lot_id, lot_name, product_type_name and remark_shop accept null; as a data class, its
 * equality and copy cover every constructor property, including track_all.
 */
data class FooterOrder(
    val bill_product_detail_id: String,
    val bill_product_id: String,
    val date_finish: String,
    val date_outofchina: String,
    val date_thai: String,
    val date_warehouse: String,
    val exchange_rate: String,
    val first_id: String,
    val id: String,
    val lot_id: String?,
    val lot_name: String?,
    val lot_type_name: String,
    val no: String,
    val on_track_id: String,
    val order: String,
    val payment_id: String,
    val price_shipping: String,
    val price_shipping_cn: String,
    val price_shipping_th: String,
    val product_type_id: String,
    val product_type_name: String?,
    val quote: String,
    val remark_shop: String?,
    val ship: String,
    val sum_cn: String,
    val sum_th: String,
    val t_amount: String,
    val t_price: String,
    val t_price_th: String,
    val track_all: List<TrackAll>,
    val tracking: String,
    val tracking_id: String

)
