package com.welnovo.android.models

/**
 * The user's receipt addresses.
 */
data class ReceiptBean(
    val message: String,
    val isError: Boolean,
    val obj: List<Receipt>
)
