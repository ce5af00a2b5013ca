package com.welnovo.android.apisend

/**
 * Only base64 may be null; every other field needs a string value.
 */
data class SendReceipt(
        val username: String,
        val password: String,
        val id: String,
        val name: String,
        val phone: String,
        val address: String,
        val tax: String,
        val type: String,
        val iden: String,
        val base64: String?
)
