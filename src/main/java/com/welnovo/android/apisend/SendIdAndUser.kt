/*
 * Pairs a non-null id with a non-null user string, compared by value.
 */
package com.welnovo.android.apisend

data class SendIdAndUser(
        val id: String,
        val user: String
)
