package com.welnovo.android.models

/**
 * Pairs a Message and isError flag with the SenderType entries in obj.
 */
data class SenderTypeBean(
    val Message: String,
    val isError: Boolean,
    val obj: List<SenderType>
)
