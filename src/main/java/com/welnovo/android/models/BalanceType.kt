/*
 * Carries one balance type record across Android Parcels. writeToParcel writes the seven
 * properties in declaration order. The Parcel constructor, reached through CREATOR, reads them
 * back in that same order.
 */
package com.welnovo.android.models

import android.os.Parcel
import android.os.Parcelable

data class BalanceType (val create_by:String?,
                        val create_date:String?,
                        val id:String?,
                        val is_delete:String?,
                        val mod_by:String?,
                        val mod_date:String?,
                        val name:String) : Parcelable {
    /**
     * readString can return null. Only name is non-nullable, so only name gets a fallback.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString() ?: "") {
    }

    /**
     * This order must match the constructor's reads, or values shift into the wrong properties.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(create_by)
        parcel.writeString(create_date)
        parcel.writeString(id)
        parcel.writeString(is_delete)
        parcel.writeString(mod_by)
        parcel.writeString(mod_date)
        parcel.writeString(name)
    }

    /**
     * 0 means no file descriptors or other special objects are flattened.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this companion by its name CREATOR to rebuild instances. newArray returns a
     * null-filled array of the requested size.
     */
    companion object CREATOR : Parcelable.Creator<BalanceType> {
        override fun createFromParcel(parcel: Parcel): BalanceType {
            return BalanceType(parcel)
        }

        override fun newArray(size: Int): Array<BalanceType?> {
            return arrayOfNulls(size)
        }
    }
}
