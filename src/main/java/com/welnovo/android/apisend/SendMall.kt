/*
 * Mutable all-string record where price and stock default to "0" and amount to "1".
 */
package com.welnovo.android.apisend

data class SendMall(
    var user : String = "",
    var mall_id : String = "",
    var mall_detail_id : String = "",
    var price : String = "0",
    var stock : String = "0",
    var amount : String = "1"
)
