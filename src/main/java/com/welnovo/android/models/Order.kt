/*
 * Carries an order as a Parcel with fifteen fields: fourteen nullable strings and a non-null
 * total. An Order() built with only id set round-trips with every other field null. Because id and
 * quote are var, the values parcelled are whatever they hold at write time.
 */
package com.welnovo.android.models

import android.os.Parcel
import android.os.Parcelable

/**
 * An order as listed and as the header of its detail. Order() makes an empty one that is filled
 * by id only (opened from a notification); id and quote change after construction.
 */
data class Order(
    val amount_shop: String? = null,
    val cancel_remark: String? = null,
    val code: String? = null,
    val create_date: String? = null,
    val create_time: String? = null,
    val exchange_rate: String? = null,
    var id: String? = null,
    val no: String? = null,
    val no_track: String? = null,
    val no_warehouse: String? = null,
    var quote: String? = null,
    val ship: String? = null,
    val status: String? = null,
    val status_txt: String? = null,
    val total: String = ""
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
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString() ?: ""
    )

    /**
     * The write order must equal the read order field for field, since a Parcel keeps no names.
     * Swapping, say, no and no_track here would hand each one's value to the other on read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(amount_shop)
        parcel.writeString(cancel_remark)
        parcel.writeString(code)
        parcel.writeString(create_date)
        parcel.writeString(create_time)
        parcel.writeString(exchange_rate)
        parcel.writeString(id)
        parcel.writeString(no)
        parcel.writeString(no_track)
        parcel.writeString(no_warehouse)
        parcel.writeString(quote)
        parcel.writeString(ship)
        parcel.writeString(status)
        parcel.writeString(status_txt)
        // total is written last. If a null ever reaches the reader, the constructor's ?: "" turns
        // it into empty text, which keeps the non-null type.
        parcel.writeString(total)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Order> {
        override fun createFromParcel(parcel: Parcel): Order = Order(parcel)
        override fun newArray(size: Int): Array<Order?> = arrayOfNulls(size)
    }
}
