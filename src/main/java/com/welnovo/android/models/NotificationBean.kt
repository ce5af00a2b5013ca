package com.welnovo.android.models

/**
 * Same message and isError shape as other beans, with one NotificationItem.
 */
data class NotificationBean(
    val message: String,
    val isError: Boolean,
    val obj: NotificationItem
)
