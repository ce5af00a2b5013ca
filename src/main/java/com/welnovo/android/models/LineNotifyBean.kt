package com.welnovo.android.models

/**
 * The LINE Notify link state of the user.
 */
data class LineNotifyBean(
    val message: String,
    val isError: Boolean,
    val obj: LineNotify
)
