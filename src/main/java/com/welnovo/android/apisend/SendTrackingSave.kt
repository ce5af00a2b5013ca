/*
 * Bundles eight string fields into one immutable value with generated equality and copy.
 */
package com.welnovo.android.apisend

data class SendTrackingSave(
    val id: String,
    val user: String,
    val tracking: String,
    val order: String,
    val quote: String,
    val ship: String,
    val is_craft: String,
    val is_qc: String
)
