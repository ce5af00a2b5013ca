/*
 * Wraps a message, an error flag and a list of ResourceData.
 */
package com.welnovo.android.models

data class UserRoleBean(
    val message: String,
    val isError: Boolean,
    val obj: List<ResourceData>
)
