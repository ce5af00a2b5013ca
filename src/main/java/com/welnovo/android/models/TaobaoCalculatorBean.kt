package com.welnovo.android.models

/**
 * The amounts a Taobao purchase would cost.
 */
data class TaobaoCalculatorBean(
    val message: String,
    val isError: Boolean,
    val obj: TaobaoCalculator
)
