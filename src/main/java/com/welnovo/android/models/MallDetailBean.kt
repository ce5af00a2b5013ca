/*
 * Holds a response with a message, an error flag, one MallDetail object and its list of detail
 * items.
 */
package com.welnovo.android.models

data class MallDetailBean(
    val message: String,
    val detail: List<MallDetailItem>,
    val isError: Boolean,
    val obj: MallDetail
)
