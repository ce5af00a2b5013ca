/*
 * Response wrapper carrying a message, an error flag and a list of notices.
 */
package com.welnovo.android.models

data class NoticeBean(
    val message: String,
    val isError: Boolean,
    val obj: List<Notice>
)
