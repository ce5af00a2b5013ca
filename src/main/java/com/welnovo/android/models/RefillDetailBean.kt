package com.welnovo.android.models

/**
 * One top-up, or null when it is not found.
 */
data class RefillDetailBean(
    val message: String,
    val isError: Boolean,
    val obj: Refill?
)
