package com.welnovo.android.models

/**
 * Envelope carrying one User.
 */
data class LoginBean(
    val message: String,
    val isError: Boolean,
    val obj: User
)
