/*
 * Wraps a response message, an error flag and its Lostpackage records.
 */
package com.welnovo.android.models

data class LostpackageBean(
    val message: String,
    val isError: Boolean,
    val obj: List<Lostpackage>
)
