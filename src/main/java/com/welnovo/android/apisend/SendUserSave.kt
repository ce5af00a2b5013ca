/*
 * Holds six non-null profile strings, compared by value rather than identity.
 */
package com.welnovo.android.apisend

data class SendUserSave(
    val id: String,
    val name: String,
    val email: String,
    val phone: String,
    val address: String,
    val phone2: String
)
