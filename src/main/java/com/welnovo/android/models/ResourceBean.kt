package com.welnovo.android.models

/**
 * Envelope with the UI texts of one language.
 */
data class ResourceBean(
    val message: String,
    val isError: Boolean,
    val obj: List<Resource>
)
