package com.welnovo.android.apisend

/**
 * Wraps one url string in a data class with value-based equality.
 */
data class SendProduct(
    val url: String
)
