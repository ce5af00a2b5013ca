/*
 * Holds one top-up and passes it between screens as a Parcel. All fifteen fields are nullable and
 * read with plain readString, so every value, null included, comes back exactly as written.
 * Refill() with only id set is how a screen is opened from a notification. That object parcels
 * fourteen nulls around its id, so the receiving screen must fetch the rest itself.
 */
package com.welnovo.android.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A top-up of the baht balance: amount, date, the slip (attachment, pathattachment = its URL), the
 * company account paid into and the status. Refill() makes an empty one that is filled by id only
 * (opened from a notification).
 */
data class Refill(
    val amount: String? = null,
    val attachment: String? = null,
    val bank_acc: String? = null,
    val bank_branch: String? = null,
    val bank_name: String? = null,
    val bank_no: String? = null,
    val cancel_remark: String? = null,
    val date_time: String? = null,
    val date_txt: String? = null,
    var id: String? = null,
    val no: String? = null,
    val pathattachment: String? = null,
    val remark: String? = null,
    val status: String? = null,
    val status_txt: String? = null
) : Parcelable {
    /**
     * Reads fields in the same order writeToParcel writes them.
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
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    /**
     * The writes follow the constructor's field order one to one. Because every field here is
     * nullable, a misplaced line would not fail; it would silently put one field's value into
     * another.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(amount)
        parcel.writeString(attachment)
        parcel.writeString(bank_acc)
        parcel.writeString(bank_branch)
        parcel.writeString(bank_name)
        parcel.writeString(bank_no)
        parcel.writeString(cancel_remark)
        parcel.writeString(date_time)
        parcel.writeString(date_txt)
        // id is the tenth value and the only var. Changing it after construction changes what the
        // next parcel carries.
        parcel.writeString(id)
        parcel.writeString(no)
        parcel.writeString(pathattachment)
        parcel.writeString(remark)
        parcel.writeString(status)
        parcel.writeString(status_txt)
    }

    override fun describeContents(): Int = 0

    /**
     * createFromParcel hands the Parcel to the secondary constructor. newArray returns an array of
     * nulls of the requested size for Android to fill.
     */
    companion object CREATOR : Parcelable.Creator<Refill> {
        override fun createFromParcel(parcel: Parcel): Refill = Refill(parcel)
        override fun newArray(size: Int): Array<Refill?> = arrayOfNulls(size)
    }
}
