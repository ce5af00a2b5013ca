/*
 * Holds one sender type entry and carries it across an Android Parcel as five strings.
 */
package com.welnovo.android.models

import android.os.Parcel
import android.os.Parcelable

data class SenderType (
    val iscustom: String,
    val message: String,
    val name: String,
    val price_thai_storage: String,
    val `val`: String
) : Parcelable {
    /**
     * Reads the strings in the order writeToParcel writes them and turns a null into an empty
     * string; changing the order on only one side puts values in the wrong fields.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel?.writeString(iscustom)
        parcel?.writeString(message)
        parcel?.writeString(name)
        parcel?.writeString(price_thai_storage)
        parcel?.writeString(`val`)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this creator by the name CREATOR when it rebuilds instances.
     */
    companion object CREATOR : Parcelable.Creator<SenderType> {
        override fun createFromParcel(parcel: Parcel): SenderType {
            return SenderType(parcel)
        }

        override fun newArray(size: Int): Array<SenderType?> {
            return arrayOfNulls(size)
        }
    }

}
