package com.welnovo.android.models

/**
 * A mall product: detail is HTML, image the stored picture name and path_image its URL.
 */
data class MallDetail(
    val code: String?,
    val desc: String?,
    val detail: String?,
    val id: String?,
    val image: String?,
    val name: String?,
    val path_image: String?,
    val range_price: String?
)
