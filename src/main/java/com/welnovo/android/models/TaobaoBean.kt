package com.welnovo.android.models

/**
 * One page of the user's Taobao purchases.
 */
data class TaobaoBean(
    val message: String,
    val isError: Boolean,
    val obj: List<Taobao>
)
