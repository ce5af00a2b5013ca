/*
 * Holds one price range as a list of nullable strings and passes it as a Parcel through
 * writeStringList and createStringArrayList. It is itself an ArrayList, so the whole list is the
 * parcelled state.
 */
package com.welnovo.android.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A price range of a product as the JSON array [minimum quantity, price].
 */
class StringList() : ArrayList<String?>(), Parcelable {
    /**
     * Reads the strings writeToParcel wrote.
     */
    constructor(parcel: Parcel) : this() {
        // Starts empty from this() and copies the strings read. If the parcel holds a null list,
        // nothing is added and the result stays empty.
        parcel.createStringArrayList()?.let { addAll(it) }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(this)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<StringList> {
        override fun createFromParcel(parcel: Parcel): StringList = StringList(parcel)
        override fun newArray(size: Int): Array<StringList?> = arrayOfNulls(size)
    }
}
