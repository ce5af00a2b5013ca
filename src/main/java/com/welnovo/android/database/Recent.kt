/*
 * Immutable holder for one recently viewed product row, with its id, URL, image and yuan and baht
 * prices.
 */
package com.welnovo.android.database

class Recent(id: String, product_name: String, url: String, main_image: String, yuan: String, baht: String) {
    val id: String = id
    val product_name: String = product_name
    val url: String = url
    val main_image: String = main_image
    val yuan: String = yuan
    val baht: String = baht
}
