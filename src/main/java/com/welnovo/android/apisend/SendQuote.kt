package com.welnovo.android.apisend

/**
 * Groups id, quote, username and password strings into one read-only data class.
 */
data class SendQuote(
    val id: String,
    val quote: String,
    val username: String,
    val password: String
)
