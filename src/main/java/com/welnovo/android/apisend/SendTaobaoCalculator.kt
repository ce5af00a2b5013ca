/*
 * Immutable holder of three non-null strings, user, order and price, with price kept as text.
 */
package com.welnovo.android.apisend

data class SendTaobaoCalculator (
    val user: String,
    val order: String,
    val price: String
)
