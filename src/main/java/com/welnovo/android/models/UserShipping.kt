/*
 * Holds one saved shipping record as twelve string fields and lets Android pass it between
 * components as a Parcelable. writeToParcel writes the fields in declaration order, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order.
 */
package com.welnovo.android.models

import android.os.Parcel
import android.os.Parcelable

data class UserShipping(
        var address: String,
        val create_by: String,
        val create_date: String,
        val id: String,
        val is_delete: String,
        val mod_by: String,
        val mod_date: String,
        var name: String,
        var phone: String,
        var shipping_name: String?,
        var shipping_type_id: String?,
        val user: String
) : Parcelable {
    /**
     * A null read becomes an empty string for every field except shipping_name and
     * shipping_type_id, which stay null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString(),
            parcel.readString(),
            parcel.readString() ?: ""
    ) {
    }

    /**
     * This order must match the constructor's reads exactly, since swapping two lines would swap
     * those fields on the receiving side.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(address)
        parcel.writeString(create_by)
        parcel.writeString(create_date)
        parcel.writeString(id)
        parcel.writeString(is_delete)
        parcel.writeString(mod_by)
        parcel.writeString(mod_date)
        parcel.writeString(name)
        parcel.writeString(phone)
        parcel.writeString(shipping_name)
        parcel.writeString(shipping_type_id)
        parcel.writeString(user)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this object by the name CREATOR when rebuilding UserShipping instances from a
     * Parcel.
     */
    companion object CREATOR : Parcelable.Creator<UserShipping> {
        override fun createFromParcel(parcel: Parcel): UserShipping {
            return UserShipping(parcel)
        }

        /**
         * The array holds size null slots, which the caller fills.
         */
        override fun newArray(size: Int): Array<UserShipping?> {
            return arrayOfNulls(size)
        }
    }

}
