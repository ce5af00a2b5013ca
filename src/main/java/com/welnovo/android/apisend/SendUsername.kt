/*
 * Wraps one username string so two instances compare equal by content.
 */
package com.welnovo.android.apisend

data class SendUsername(
    val username: String
)
