/*
 * Holds one order line as an immutable data class in which every field is a String, so equality,
 * hashing and copy() cover all thirty fields.
 */
package com.welnovo.android.models

/**
 * Amounts, prices, count and exchange_rate are strings, so any arithmetic must parse them first;
 * only admin_remark, cashback, cashback_remark and color_tr may be null.
 */
data class OrderDetail(
    val admin_remark: String?,
    val amount: String,
    val amount_before: String,
    val bill_product_id: String,
    val cashback: String?,
    val cashback_remark: String?,
    val cn_price: String,
    val color: String,
    val color_tr: String?,
    val count: String,
    val create_by: String,
    val create_date: String,
    val exchange_rate: String,
    val id: String,
    val is_craft: String,
    val is_delete: String,
    val is_qc: String,
    val main_image: String,
    val mod_by: String,
    val mod_date: String,
    val pathupload_file: String,
    val price: String,
    val product_name: String,
    val remark: String,
    val shop_name: String,
    val size: String,
    val th_price: String,
    val upload_file: String,
    val url: String,
    val user: String
)
