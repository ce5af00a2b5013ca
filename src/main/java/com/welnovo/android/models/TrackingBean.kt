package com.welnovo.android.models

/**
 * Holds a list of Tracking entries alongside isError and message.
 */
data class TrackingBean (
    val message: String,
    val isError: Boolean,
    val obj: List<Tracking>
)
