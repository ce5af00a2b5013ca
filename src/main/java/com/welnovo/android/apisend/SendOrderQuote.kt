/*
 * Immutable holder of id, user and value strings, compared by value.
 */
package com.welnovo.android.apisend

data class SendOrderQuote (
    val id : String ,
    val user : String ,
    val value : String

)
