/*
 * Immutable holder of user, action and token strings, compared by value through data-class
 * equality.
 */
package com.welnovo.android.apisend

data class SendToken (
    val user: String,
    val action: String,
    val token: String
)
