/*
 * Holds one record made only of String fields, all read-only; data class equality, hashCode and
 * copy take every field into account.
 */
package com.welnovo.android.models

/**
 * Only submit_date, submit_remark and the who_did_this_1 and who_did_this_3 fields may be null;
 * every other argument must be a non-null String.
 */
data class HeaderOrder(
    val admin_quote: String,
    val attachment: String,
    val cancel_remark: String,
    val code: String,
    val create_by: String,
    val create_date: String,
    val create_time: String,
    val exchange_rate: String,
    val id: String,
    val is_delete: String,
    val is_lock: String,
    val mod_by: String,
    val mod_date: String,
    val no: String,
    val quote: String,
    val ship: String,
    val status: String,
    val status_txt: String,
    val submit_date: String?,
    val submit_remark: String?,
    val total: String,
    val usecash: String,
    val user: String,
    val who_did_this_1: String?,
    val who_did_this_1_date: String?,
    val who_did_this_3: String?,
    val who_did_this_3_date: String?
)
