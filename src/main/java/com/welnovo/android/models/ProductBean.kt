/*
 * Wraps one Product with a message and an error flag.
 */
package com.welnovo.android.models

data class ProductBean(
    val message: String,
    val isError: Boolean,
    val obj: Product
)
