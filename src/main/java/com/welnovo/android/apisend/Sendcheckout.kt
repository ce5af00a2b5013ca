/*
 * Immutable bundle of five non-null strings, compared field by field through data class equality.
 */
package com.welnovo.android.apisend

data class Sendcheckout(
    val user: String,
    val random: String,
    val ids: String,
    val quote: String,
    val ship: String
)
