/*
 * Holds a non-null username and password pair, compared by value.
 */
package com.welnovo.android.apisend

data class SendLogin(
        val username: String,
        val password: String
)
