package com.welnovo.android.models

/**
 * Response wrapper: error flag and message alongside one Product payload.
 */
data class ProductBean(
    val Message: String,
    val isError: Boolean,
    val obj: Product
)
