package com.welnovo.android.models

/**
 * One page of the user's top-ups.
 */
data class RefillBean(
    val message: String,
    val isError: Boolean,
    val obj: List<Refill>
)
