package com.welnovo.android.models

/**
 * 金钱交易模型类
 *
 */


data class BalanceBean(
    val Message: String,
    val isError: Boolean,
    val obj: List<Balance>
)
