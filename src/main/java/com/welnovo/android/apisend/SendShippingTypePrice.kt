/*
 * Immutable holder of three shipping and sender strings plus a list of list_id strings.
 */
package com.welnovo.android.apisend

data class SendShippingTypePrice (
    val shipping_type_radio: String,
    val shipping_type: String,
    val sender_type: String,
    val list_id: List<String>
)
