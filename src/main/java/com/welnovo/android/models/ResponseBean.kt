package com.welnovo.android.models

/**
 * The reply envelope alone: isError flags a failed request and message carries its text.
 */
data class ResponseBean(
    val message: String,
    val isError: Boolean
)
