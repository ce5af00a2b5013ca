/*
 * Groups transfer details as strings, and only base64 may be null.
 */
package com.welnovo.android.apisend

data class SendTransfer(
    val username: String,
    val password: String,
    val total: String,
    val acc_name: String,
    val remark: String,
    val base64: String?
)
