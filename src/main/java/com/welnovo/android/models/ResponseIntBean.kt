package com.welnovo.android.models

/**
 * Envelope whose obj is a number, e.g. the password check (1 = valid, 0 = not).
 */
data class ResponseIntBean(
    val message: String,
    val isError: Boolean,
    val obj: Int
)
