/*
 * Notice record that can be passed through an Android Parcel; writeToParcel and the Parcel
 * constructor must handle the five strings in the same fixed order.
 */
package com.welnovo.android.models

import android.os.Parcel
import android.os.Parcelable

data class Notice(
    val create_date: String,
    val create_time: String,
    val id: String,
    val notice_no: String?,
    val text: String
) : Parcelable {
    /**
     * Reads fields in writeToParcel order; a null string becomes empty, except notice_no, which
     * stays nullable.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString() ?: ""
    )

    /**
     * This order must match the Parcel constructor, or values shift into the wrong properties.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(create_date)
        parcel.writeString(create_time)
        parcel.writeString(id)
        parcel.writeString(notice_no)
        parcel.writeString(text)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Notice> {
        override fun createFromParcel(parcel: Parcel): Notice = Notice(parcel)
        override fun newArray(size: Int): Array<Notice?> = arrayOfNulls(size)
    }
}
