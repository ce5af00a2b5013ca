/*
 * Groups thirteen non-null string fields into one immutable value. Unlike SendReceipt, upload_file
 * here cannot be null, so every field needs a value.
 */
package com.welnovo.android.apisend

data class SendRegister(
        val username: String,
        val password: String,
        val email: String,
        val name: String,
        val address: String,
        val phone: String,
        val phone2: String,
        val type: String,
        val lineid: String,
        val wechatid: String,
        val upload_file: String,
        val pin: String,
        val token_ios: String
)
