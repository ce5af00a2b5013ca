/*
 * Carries one export tab, its label and status id, between Android components as a Parcel.
 * writeToParcel writes name and then id, and the Parcel constructor reads them back in that same
 * order, so a null read turns into empty text.
 */
package com.welnovo.android.models

import android.os.Parcel
import android.os.Parcelable

/**
 * An export list tab: its label and the status id it filters by ("-2" = all).
 */
data class ExportType(
    val name: String,
    val id: String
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
        parcel.writeString(id)
    }

    override fun describeContents(): Int = 0

    /**
     * Android finds the creator through a static field named CREATOR, which naming the companion
     * object CREATOR provides.
     */
    companion object CREATOR : Parcelable.Creator<ExportType> {
        override fun createFromParcel(parcel: Parcel): ExportType = ExportType(parcel)
        override fun newArray(size: Int): Array<ExportType?> = arrayOfNulls(size)
    }
}
