/*
 * Wraps a message, an error flag and a list of UserAddress entries.
 */
package com.welnovo.android.models

data class UserAddressBean(
    val message: String,
    val isError: Boolean,
    val obj: List<UserAddress>
)
