/*
 * Bundles car and ship product type lists with a message and an error flag.
 */
package com.welnovo.android.models

data class ProductTypeBean(
    val message: String,
    val car: List<ProductType>,
    val isError: Boolean,
    val ship: List<ProductType>
)
