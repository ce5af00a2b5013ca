package com.welnovo.android.models

/**
 * Data class equality compares message, isError and obj together.
 */
data class Goodbean(
    val message: String,
    val isError: Boolean,
    val obj: List<Good>
)
