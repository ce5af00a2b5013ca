/*
 * Groups six strings; only username and password may be null, and the other four must be non-null.
 */
package com.welnovo.android.apisend

data class SendWithdrawBank(
    val username: String?,
    val password: String?,
    val wantcash: String,
    val bank_no: String,
    val branch_bank: String,
    val branch_name: String
)
