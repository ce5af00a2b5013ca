/*
 * Holds one bill payment record as an immutable value with no behaviour of its own. Every field,
 * including prices, totals, dates and the is_ flags, is kept as a String, so any arithmetic,
 * comparison or date handling must parse it first.
 */
package com.welnovo.android.models

/**
 * Equality, hashCode, copy and toString use every constructor property. Only the fields typed
 * String? accept null, and all others must be non-null when the object is built.
 */
data class BillPayment(
    val approved_date: String,
    val cancel_remark: String?,
    val create_by: String,
    val create_date: String,
    val export_attachment: String?,
    val export_date: String,
    val export_price: String?,
    val export_remark: String,
    val export_time: String,
    val export_tracking: String,
    val id: String,
    val is_delete: String,
    val is_print: String,
    val mod_by: String,
    val mod_date: String,
    val need_receipt: String?,
    val path_export_attachment: String,
    val payment_no: String,
    val price_shipping: String,
    val price_thai_shipping: String,
    val price_thai_storage: String,
    val print_date: String,
    val re_address: String?,
    val re_iden: String?,
    val re_name: String?,
    val re_phone: String?,
    val re_tax: String?,
    val re_type: String?,
    val ref_id: String,
    val send_address: String?,
    val send_name: String,
    val send_phone: String,
    val sender_address: String,
    val sender_charge: String,
    val sender_name: String,
    val sender_phone: String,
    val sender_type: String,
    val shipping_type: String,
    val shipping_type_name: String,
    val status: String,
    val status_: String,
    val submit_date: String,
    val submit_remark: String,
    val total: String,
    val user: String
)
