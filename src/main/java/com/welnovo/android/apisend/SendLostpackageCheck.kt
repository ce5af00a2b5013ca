/*
 * Immutable pair of user and order strings with value-based equality.
 */
package com.welnovo.android.apisend

data class SendLostpackageCheck(
    val user : String,
    val order : String
)
