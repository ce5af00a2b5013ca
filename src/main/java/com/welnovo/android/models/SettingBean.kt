/*
 * Pairs a message and isError flag with one Setting, which may be null.
 */
package com.welnovo.android.models

data class SettingBean(
    val message: String,
    val isError: Boolean,
    val obj: Setting?
)
