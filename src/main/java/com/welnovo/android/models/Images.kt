/*
 * Holds the name and URL of one claim image as a Parcel. Good writes its image list through
 * writeTypedList and rebuilds it with Images.CREATOR, so this write and read order decides how
 * each element of that list comes back.
 */
package com.welnovo.android.models

import android.os.Parcel
import android.os.Parcelable

/**
 * One image of a goods claim: the stored name and its URL.
 */
data class Images(
    val image: String?,
    val path_image: String?
) : Parcelable {
    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()
    )

    /**
     * Writes image first and then path_image, matching the order of the two reads in the
     * constructor; both may be null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(image)
        parcel.writeString(path_image)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Images> {
        override fun createFromParcel(parcel: Parcel): Images = Images(parcel)
        override fun newArray(size: Int): Array<Images?> = arrayOfNulls(size)
    }
}
