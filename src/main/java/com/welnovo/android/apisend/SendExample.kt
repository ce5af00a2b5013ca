/*
 * Holds thirteen nullable strings and one nullable string list, and makes them Parcelable so
 * Android can pass instances between components. The secondary constructor and writeToParcel must
 * handle the fields in the same order. CREATOR is the object the platform calls to rebuild an
 * instance from a Parcel.
 */
package com.welnovo.android.apisend

import android.os.Parcel
import android.os.Parcelable

data class SendExample(
        val cus_name: String?,
        val cus_address: String?,
        val cus_phone: String?,
        val ship_type: String?,
        val submit_remark: String?,
        val sender_type: String?,
        val send_name: String?,
        val send_address: String?,
        val send_phone: String?,
        val service: String?,
        val shipping: String?,
        val total: String?,
        val list_id: List<String>?,
        val user: String?): Parcelable{
    /**
     * Reads the fields in exactly the order writeToParcel wrote them. The list is read back
     * through createStringArrayList, so a null list written out comes back as null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.createStringArrayList(),
            parcel.readString()) {
    }

    /**
     * The order of these writes is the format itself: the strings carry no field names, so
     * swapping two writes silently swaps those values on read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(cus_name)
        parcel.writeString(cus_address)
        parcel.writeString(cus_phone)
        parcel.writeString(ship_type)
        parcel.writeString(submit_remark)
        parcel.writeString(sender_type)
        parcel.writeString(send_name)
        parcel.writeString(send_address)
        parcel.writeString(send_phone)
        parcel.writeString(service)
        parcel.writeString(shipping)
        parcel.writeString(total)
        parcel.writeStringList(list_id)
        parcel.writeString(user)
    }

    /**
     * Returns zero because none of the fields is a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SendExample> {
        override fun createFromParcel(parcel: Parcel): SendExample {
            return SendExample(parcel)
        }

        override fun newArray(size: Int): Array<SendExample?> {
            return arrayOfNulls(size)
        }
    }
}
