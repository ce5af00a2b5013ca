/*
 * Carries seven address and credential strings as one immutable, copyable value.
 */
package com.welnovo.android.apisend

data class SendUserAddress(
    val username: String,
    val password: String,
    val id_address: String,
    val name: String,
    val address: String,
    val phone: String,
    val shipping_type_id: String
)
