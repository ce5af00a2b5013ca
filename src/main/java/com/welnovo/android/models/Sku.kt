/*
 * Holds a product variant's price text and stock, passed as a Parcel of two strings. The price is
 * an inner Price object, but only its priceText is parcelled. A freshly built Sku already has an
 * empty Price, so price is non-null unless code sets it to null.
 */
package com.welnovo.android.models

import android.os.Parcel
import android.os.Parcelable

/**
 * One colour/size variant of a product: its price and the stock left (quantity). Sku() makes a
 * variant with an empty price, to be filled from the product price.
 */
class Sku() : Parcelable {
    var price: Price? = Price()
    var quantity: String? = null

    /**
     * The variant price as text.
     */
    class Price {
        var priceText: String? = null
    }

    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this() {
        // The read always builds a new Price, so price is never null after a parcel round trip. A
        // null priceText stays null inside it.
        price = Price().apply { priceText = parcel.readString() }
        quantity = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A null price writes a null string here, which the reader turns into a Price whose
        // priceText is null.
        parcel.writeString(price?.priceText)
        parcel.writeString(quantity)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Sku> {
        override fun createFromParcel(parcel: Parcel): Sku = Sku(parcel)
        override fun newArray(size: Int): Array<Sku?> = arrayOfNulls(size)
    }
}
