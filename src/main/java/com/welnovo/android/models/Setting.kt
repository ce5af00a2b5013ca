/*
 * Holds one setting as a key and a value, with an optional resource.
 */
package com.welnovo.android.models

data class Setting(
    val key: String,
    val resource: String?,
    val value: String
)
