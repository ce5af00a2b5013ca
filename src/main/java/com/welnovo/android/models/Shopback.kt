/*
 * Holds one shop-cashback claim with its ShopbackDetail lines and passes it as a Parcel. id and
 * remark are non-null and read with ?: "". The other strings and the detail list may be null.
 * remark is var, so edits made on screen travel with the parcel.
 */
package com.welnovo.android.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A shop-cashback claim with its order lines. remark changes on screen.
 */
data class Shopback(
    val create_date: String?,
    val create_time: String?,
    val detail: List<ShopbackDetail>?,
    val id: String,
    var remark: String,
    val shop_cashback_no: String?,
    val total: String?
) : Parcelable {
    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.createTypedArrayList(ShopbackDetail.CREATOR),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(create_date)
        parcel.writeString(create_time)
        // The detail list is written third, and the constructor rebuilds it with
        // ShopbackDetail.CREATOR at the same position. A null list stays null rather than becoming
        // empty.
        parcel.writeTypedList(detail)
        // If a null reaches the reader for id or remark, the constructor turns it into "" to keep
        // them non-null.
        parcel.writeString(id)
        parcel.writeString(remark)
        parcel.writeString(shop_cashback_no)
        parcel.writeString(total)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Shopback> {
        override fun createFromParcel(parcel: Parcel): Shopback = Shopback(parcel)
        override fun newArray(size: Int): Array<Shopback?> = arrayOfNulls(size)
    }
}
