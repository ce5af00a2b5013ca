package com.welnovo.android.models

/**
 * One cart line. price (yuan) and amount are number strings; amount changes as the user edits it.
 * upload_file is the stored attachment name ("" or null for none), path_upload_file its URL.
 */
data class Cart(
    var amount: String,
    val color: String,
    val id: String,
    val is_craft: String?,
    val is_qc: String?,
    val main_image: String,
    val main_image_current: String?,
    val path_upload_file: String?,
    val price: String,
    val product_name: String,
    val product_url: String?,
    val random: String?,
    val remark: String?,
    val shop_name: String,
    val size: String,
    val upload_file: String?,
    val url: String,
    val user: String,
    val weight: String?
)
