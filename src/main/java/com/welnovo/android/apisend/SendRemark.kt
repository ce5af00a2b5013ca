/*
 * Carries four required strings, username, password, remark and id, none of them nullable.
 */
package com.welnovo.android.apisend

data class SendRemark (
        val username: String,
        val password: String,
        val remark: String,
        val id: String
)
