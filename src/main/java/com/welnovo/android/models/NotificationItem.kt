package com.welnovo.android.models

/**
 * The notification counts are the UserNotification shape (cart, order, payment, notice, cash...).
 */
typealias NotificationItem = UserNotification
