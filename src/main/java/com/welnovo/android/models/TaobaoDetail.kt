/*
 * Makes an order line Parcelable so it can travel in intents or saved state. All five fields are
 * nullable, so nulls go through the parcel and come back as nulls.
 */
package com.welnovo.android.models

import android.os.Parcel
import android.os.Parcelable

/**
 * One order line of a Taobao purchase and its status.
 */
data class TaobaoDetail(
    val cancel_remark: String?,
    val order: String?,
    val price: String?,
    val status: String?,
    val status_txt: String?
) : Parcelable {
    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    /**
     * Writes in the order the parcel constructor reads. A new field must be added at the same
     * position in both.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(cancel_remark)
        parcel.writeString(order)
        parcel.writeString(price)
        parcel.writeString(status)
        parcel.writeString(status_txt)
    }

    override fun describeContents(): Int = 0

    /**
     * The companion must be named CREATOR, because Android's Parcel looks up that static field to
     * rebuild objects.
     */
    companion object CREATOR : Parcelable.Creator<TaobaoDetail> {
        override fun createFromParcel(parcel: Parcel): TaobaoDetail = TaobaoDetail(parcel)
        override fun newArray(size: Int): Array<TaobaoDetail?> = arrayOfNulls(size)
    }
}
