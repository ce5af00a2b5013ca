/*
 * Holds non-null username, password, id and base64 strings, with data-class equality and copy.
 */
package com.welnovo.android.apisend

data class SendGoodconfirm(
        val username: String,
        val password: String,
        val id: String,
        val base64: String
)
