package com.welnovo.android.models

/**
 * A mall product in the catalogue list; range_price is its price text in baht.
 */
data class Mall(
    val id: String,
    val name: String?,
    val path_image: String?,
    val range_price: String?
)
