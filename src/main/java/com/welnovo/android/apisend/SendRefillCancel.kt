/*
 * Pairs two non-null strings, id and userid, as one immutable data-class value.
 */
package com.welnovo.android.apisend

data class SendRefillCancel (
        val id: String,
        val userid: String
)
