/*
 * Bundles five required strings with base64, the only field here that may be null.
 */
package com.welnovo.android.apisend

data class SendRefillSave(
        val userid: String,
        val amount: String,
        val date: String,
        val remark: String,
        val bank_type: String,
        val base64: String?
)
