package com.welnovo.android.models

/**
 * Envelope whose obj is one text value, e.g. a balance as a plain number string.
 */
data class ResponseStringBean(
    val message: String,
    val isError: Boolean,
    val obj: String
)
