/*
 * Holds one product type record, with every field, even amounts and weights, kept as text.
 */
package com.welnovo.android.models

/**
 * Equality compares all sixteen fields; callers parse the numeric ones themselves.
 */
data class ProductType(
    val amount: String,
    val create_by: String,
    val create_date: String,
    val cubic: String,
    val desc: String,
    val id: String,
    val is_default: String,
    val is_delete: String,
    val kg: String,
    val mod_by: String,
    val mod_date: String,
    val name: String,
    val sale_amount: String,
    val sale_cubic: String,
    val sale_kg: String,
    val type: String
)
