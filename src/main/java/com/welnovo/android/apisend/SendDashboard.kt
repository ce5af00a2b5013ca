/*
 * Value holder for a non-null userid string and a user string, compared by value.
 */
package com.welnovo.android.apisend

data class SendDashboard(
        val userid: String,
        val user: String
)
