/*
 * Describes one cart item to send, with every field a string; id, craft and qc default to "0",
 * amount to "1", and the rest to empty.
 */
package com.welnovo.android.apisend

data class SendCart(
    var user: String = "",
    var id: String = "0",
    var url: String = "",
    var craft: String = "0",
    var qc: String = "0",
    var product_name: String = "",
    var shop_name: String = "",
    var main_image: String = "",
    var price: String = "",
    var color: String = "",
    var amount: String = "1",
    var remark: String = "",
    var size: String = "",
    var upload_file: String? = ""
)
