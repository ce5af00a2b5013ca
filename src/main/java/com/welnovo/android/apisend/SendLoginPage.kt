/*
 * Immutable holder pairing a username and password with a page string.
 */
package com.welnovo.android.apisend

data class SendLoginPage(
    val username : String,
    val password : String,
    val page : String
)
