package com.welnovo.android.apisend

/**
 * Only upload_file (the new image as base64) may be null; every other field needs a string value.
 */
data class SendReceipt(
        val username: String,
        val password: String,
        val receipt_id: String,
        val receipt_name: String,
        val receipt_phone: String,
        val receipt_address: String,
        val receipt_tax_id: String,
        val receipt_type: String,
        val old_upload_file: String,
        val upload_file: String?
)
