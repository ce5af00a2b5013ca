package com.welnovo.android.models

/**
 * Same Message and isError shape as other beans, with one NotificationItem.
 */
data class NotificationBean(
    val Message: String,
    val isError: Boolean,
    val obj: NotificationItem
)
