/*
 * Holds one item record, keyed by id and mall_id; every field, price and remain included, is a
 * plain String.
 */
package com.welnovo.android.models

data class MallDetailItem(
    val id: String,
    val mall_id: String,
    val name: String,
    val image: String,
    val path_image: String,
    val price: String,
    val remain: String
)
