/*
 * Wraps a message, an error flag and an optional UserNotification.
 */
package com.welnovo.android.models

data class UserNotificationBean(
    val message: String,
    val isError: Boolean,
    val obj: UserNotification?
)
