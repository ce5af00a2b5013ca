/*
 * Immutable bundle of four non-null strings; every field must be given at construction.
 */
package com.welnovo.android.apisend

data class Sendcraftqc(
    val user: String,
    val id: String,
    val craft: String,
    val qc: String
)
