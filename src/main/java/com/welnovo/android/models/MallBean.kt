package com.welnovo.android.models

/**
 * One page of the mall catalogue.
 */
data class MallBean(
    val message: String,
    val isError: Boolean,
    val obj: List<Mall>
)
