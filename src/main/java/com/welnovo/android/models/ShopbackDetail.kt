/*
 * Holds one order line of a cashback claim. Shopback writes its detail list with writeTypedList
 * and reads it back through this CREATOR, so each line travels as seven nullable strings. Each
 * value comes back exactly as written, null included.
 */
package com.welnovo.android.models

import android.os.Parcel
import android.os.Parcelable

/**
 * One order line of a shop-cashback claim; submit_date is "yyyy-MM-dd HH:mm:ss".
 */
data class ShopbackDetail(
    val attachment: String?,
    val order: String?,
    val path_attachment: String?,
    val price: String?,
    val status: String?,
    val status_txt: String?,
    val submit_date: String?
) : Parcelable {
    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    /**
     * The seven writes follow the constructor's read order. A Parcel keeps no names, so changing
     * the order here alone would put, say, order's value into attachment.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(attachment)
        parcel.writeString(order)
        parcel.writeString(path_attachment)
        parcel.writeString(price)
        parcel.writeString(status)
        parcel.writeString(status_txt)
        // submit_date is written last as raw text. No date parsing happens on either side of the
        // Parcel.
        parcel.writeString(submit_date)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ShopbackDetail> {
        override fun createFromParcel(parcel: Parcel): ShopbackDetail = ShopbackDetail(parcel)
        override fun newArray(size: Int): Array<ShopbackDetail?> = arrayOfNulls(size)
    }
}
