package com.welnovo.android.models

/**
 * One page of the user's point ledger.
 */
data class PointBean(
    val message: String,
    val isError: Boolean,
    val obj: List<Point>
)
