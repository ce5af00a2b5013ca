package com.welnovo.android.models

/**
 * The account as the server sends it. The seven fields stored by Center.saveLogin are non-null;
 * _pin is the stored PIN string, null while none is set.
 */
data class User(
    val address: String,
    val code: String,
    val email: String,
    val id: String,
    val name: String,
    val password: String,
    val phone: String,
    val phone2: String,
    val role: String,
    val status: String,
    val username: String,
    val _pin: String?
)
