/*
 * Bundles user, order, cashback and remark text with a list of base64 strings.
 */
package com.welnovo.android.apisend

data class SendLostpackage(
    val user: String,
    val order: String,
    val cashback: String,
    val submit_remark: String,
    val base64: List<String>
)
