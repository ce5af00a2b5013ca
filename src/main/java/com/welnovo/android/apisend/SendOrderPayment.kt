/*
 * Immutable holder of id, user and remark strings, compared by value.
 */
package com.welnovo.android.apisend

data class SendOrderPayment (
    val id : String ,
    val user : String ,
    val remark : String

)
