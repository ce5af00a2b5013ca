/*
 * Holds one balance record as text fields, where only ref_id_2, remain and attachment may be null.
 */
package com.welnovo.android.models

/**
 * Amounts, ids and dates are all kept as strings, so callers must parse any numbers or dates
 * themselves.
 */
data class Balance(
    val amount: String,
    val balance_no: String,
    val create_by: String,
    val create_date: String,
    val create_time: String,
    val detail: String,
    val id: String,
    val is_delete: String,
    val link: String,
    val mod_by: String,
    val mod_date: String,
    val name: String,
    val prefix: String,
    val prefix_ref_id: String,
    val ref_id_2: String?,
    val remain: String?,
    val type: String,
    val types: String,
    val user: String,
    val attachment: String?
)
