/*
 * Pairs a non-null list of id strings with a single user string.
 */
package com.welnovo.android.apisend

data class SendListIdAndUser(
        val list_id: List<String>,
        val user: String
)
