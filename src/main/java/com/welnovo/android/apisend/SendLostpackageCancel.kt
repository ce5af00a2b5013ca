/*
 * Immutable pair of id and user strings whose equality compares both values.
 */
package com.welnovo.android.apisend

data class SendLostpackageCancel(
    val id : String,
    val user : String
)
