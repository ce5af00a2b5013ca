package com.welnovo.android.models

/**
 * Data class equality compares Message, isError and obj together.
 */
data class Goodbean(
    val Message: String,
    val isError: Boolean,
    val obj: List<Good>
)
