/*
 * Immutable holder of username, password, action and token strings together.
 */
package com.welnovo.android.apisend

data class SendLoginWithToken(
    val username : String,
    val password : String,
    val action : String,
    val token : String
)
