/*
 * Pairs a message and isError flag with a list of Setting entries.
 */
package com.welnovo.android.models

data class SettingsBean(
    val message: String,
    val isError: Boolean,
    val obj: List<Setting>
)
