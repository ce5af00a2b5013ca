package com.welnovo.android.models

/**
 * The company accounts a top-up can be paid into: banks in obj, Alipay accounts in alipays.
 */
data class BankBean(
    val message: String,
    val isError: Boolean,
    val alipays: List<AlipayBank>,
    val obj: List<Bank>
)
