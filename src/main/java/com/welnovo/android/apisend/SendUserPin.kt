/*
 * Pairs a username and password with a pin, all non-null strings.
 */
package com.welnovo.android.apisend

data class SendUserPin(
    val username: String,
    val password: String,
    val pin: String
)
