/*
 * Holds a record in which only is_craft and is_qc can change after construction.
 */
package com.welnovo.android.models

data class HeaderShop(
    val id: String,
    var is_craft: String,
    var is_qc: String,
    val product_type_name: String?,
    val shop_name: String
)
