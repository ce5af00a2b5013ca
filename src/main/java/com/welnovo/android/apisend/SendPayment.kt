/*
 * Holds track and quote strings plus the admit_thai flag as read-only values.
 */
package com.welnovo.android.apisend

data class SendPayment(
    val track: String,
    val quote: String,
    val admit_thai: Boolean
)
