package com.welnovo.android.models

/**
 * A company bank account; bank_type is its key, sent back with a top-up.
 */
data class Bank(
    val bank_acc: String?,
    val bank_branch: String?,
    val bank_name: String?,
    val bank_no: String?,
    val bank_type: String
)
