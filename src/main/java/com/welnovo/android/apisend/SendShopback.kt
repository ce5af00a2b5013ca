/*
 * Immutable holder of credentials, a remark and four string lists, where order and price elements
 * may be null.
 */
package com.welnovo.android.apisend

data class SendShopback (
    val username: String,
    val password: String,
    val remark: String,
    val order: List<String?>,
    val date: List<String>,
    val price: List<String?>,
    val base64: List<String>
)
