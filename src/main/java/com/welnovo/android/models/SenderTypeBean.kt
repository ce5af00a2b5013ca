package com.welnovo.android.models

/**
 * Pairs a message and isError flag with the SenderType entries in obj.
 */
data class SenderTypeBean(
    val message: String,
    val isError: Boolean,
    val obj: List<SenderType>
)
