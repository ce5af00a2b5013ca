package com.welnovo.android.models

/**
 * The bank accounts the user withdrew to before.
 */
data class BankWithdrawBean(
    val message: String,
    val isError: Boolean,
    val obj: List<BankWithdraw>
)
