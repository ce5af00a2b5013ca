package com.welnovo.android.models

/**
 * Envelope with a list of texts in obj (intro image URLs) and the optional matching links in url.
 */
data class ResponseStringListBean(
    val message: String,
    val isError: Boolean,
    val obj: List<String>,
    val url: List<String>?
)
