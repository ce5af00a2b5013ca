package com.welnovo.android.models

/**
 * One page of the user's yuan transfers.
 */
data class TransferBean(
    val message: String,
    val isError: Boolean,
    val obj: List<Transfer>
)
