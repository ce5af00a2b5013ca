/*
 * Groups an id with username and password strings, all non-null and read-only.
 */
package com.welnovo.android.apisend

data class SendIdAndUserPassword(
        val id: String,
        val username: String,
        val password: String
)
