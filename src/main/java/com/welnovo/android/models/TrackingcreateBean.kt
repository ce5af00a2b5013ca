/*
 * Wraps a single Tracking object with an error flag and message.
 */
package com.welnovo.android.models

data class TrackingcreateBean (
    val message: String,
    val isError: Boolean,
    val obj: Tracking
)
