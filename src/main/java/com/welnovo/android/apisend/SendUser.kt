/*
 * Wraps a single user string in a value with structural equality.
 */
package com.welnovo.android.apisend

data class SendUser(
    val user: String
)
