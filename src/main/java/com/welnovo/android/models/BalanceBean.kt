package com.welnovo.android.models

/**
 * 金钱交易模型类
 *
 */


data class BalanceBean(
    val message: String,
    val isError: Boolean,
    val obj: List<Balance>
)
