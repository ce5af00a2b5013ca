/*
 * Collects the fields of one cashback order line as the user types them. All fields are nullable
 * because a fresh instance starts with every field empty.
 */
package com.welnovo.android.models

import android.graphics.Bitmap

/**
 * One order line being entered for a shop-cashback claim: order number, yuan price, date
 * ("dd/MM/yyyy") and time ("HH:mm") as typed, and the picked proof image.
 */
class ShopbackCreate {
    var order: String? = null
    var price: String? = null
    var date: String? = null
    var time: String? = null
    var attachment: Bitmap? = null
}
