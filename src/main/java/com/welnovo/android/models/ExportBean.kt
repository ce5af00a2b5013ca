package com.welnovo.android.models

/**
 * One page of the user's shipments from the Thai warehouse.
 */
data class ExportBean(
    val message: String,
    val isError: Boolean,
    val obj: List<Export>
)
