/*
 * Bundles user, shipping, name, address and phone, sender, remark and list_id values, plus the
 * optional re_ fields, into one data class.
 */
package com.welnovo.android.apisend

data class SendPaymentCreate(
    val user: String,
    val shipping_type_radio: String,
    val shipping_type: String,
    val name: String,
    val address: String,
    val phone: String,
    val sender_type: String,
    var sender_name: String,
    var sender_address: String,
    var sender_phone: String,
    val submit_remark: String,
    val list_id: List<String>,
    val re_name: String?,
    val re_phone: String?,
    val re_address: String?,
    val re_tax: String?,
    val re_type: String?,
    val re_iden: String?,
    val re_need: String?
)
