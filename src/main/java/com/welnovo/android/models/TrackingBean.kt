package com.welnovo.android.models

/**
 * Holds a list of Tracking entries alongside isError and Message.
 */
data class TrackingBean (
    val Message: String,
    val isError: Boolean,
    val obj: List<Tracking>
)
