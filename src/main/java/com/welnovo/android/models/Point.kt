package com.welnovo.android.models

/**
 * A row of the point ledger; amount (signed) and remain are number strings.
 */
data class Point(
    val amount: String?,
    val balance_point_no: String?,
    val create_date: String?,
    val create_time: String?,
    val detail: String?,
    val remain: String?
)
