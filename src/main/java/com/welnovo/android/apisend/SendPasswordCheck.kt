/*
 * Immutable pair of id and password strings with value-based equality.
 */
package com.welnovo.android.apisend

data class SendPasswordCheck(
    val id : String,
    val password : String

)
