/*
 * Makes a tab Parcelable so a list of tabs can be passed between screens. Both fields are
 * non-null, so a null read from the parcel becomes an empty string. The two writes follow the
 * constructor's read order.
 */
package com.welnovo.android.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A list tab: its label and the status code it filters by ("-2" = all).
 */
data class TypeTab(
    val name: String,
    val value: String
) : Parcelable {
    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(value)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<TypeTab> {
        override fun createFromParcel(parcel: Parcel): TypeTab = TypeTab(parcel)
        override fun newArray(size: Int): Array<TypeTab?> = arrayOfNulls(size)
    }
}
