package com.welnovo.android.models

/**
 * url opens the linking page; line_uid is empty or null while the user is not linked.
 */
data class LineNotify(
    val line_uid: String?,
    val url: String
)
