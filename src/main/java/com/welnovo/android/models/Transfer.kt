/*
 * Makes a transfer record Parcelable so one screen can hand it to another. Its twenty-two strings
 * go through writeToParcel and the parcel constructor in the same order. Only status is non-null,
 * so a null status read from the parcel becomes an empty string instead of breaking the non-null
 * field.
 */
package com.welnovo.android.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A bank transfer in yuan paid from the baht balance: the receiving account, the user's and the
 * staff's attachments, status and amounts as number strings.
 */
data class Transfer(
    val acc_bank: String?,
    val acc_branch: String?,
    val acc_name: String?,
    val acc_no: String?,
    val approved_date: String?,
    val approved_remark: String?,
    val approved_time: String?,
    val approved_upload: String?,
    val attachment: String?,
    val cancel_remark: String?,
    val create_date: String?,
    val create_time: String?,
    val id: String?,
    val path_approved_upload: String?,
    val path_attachment: String?,
    val rate: String?,
    val remark: String?,
    val status: String,
    val status_: String?,
    val total: String?,
    val transfer_no: String?,
    val usecash: String?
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
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    /**
     * Writes in declaration order, matching the constructor's reads. The eighteenth write, status,
     * is the value the constructor defaults to an empty string on null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(acc_bank)
        parcel.writeString(acc_branch)
        parcel.writeString(acc_name)
        parcel.writeString(acc_no)
        parcel.writeString(approved_date)
        parcel.writeString(approved_remark)
        parcel.writeString(approved_time)
        parcel.writeString(approved_upload)
        parcel.writeString(attachment)
        parcel.writeString(cancel_remark)
        parcel.writeString(create_date)
        parcel.writeString(create_time)
        parcel.writeString(id)
        parcel.writeString(path_approved_upload)
        parcel.writeString(path_attachment)
        parcel.writeString(rate)
        parcel.writeString(remark)
        // readString is typed as nullable, so the constructor must supply a fallback for this
        // non-null field.
        parcel.writeString(status)
        parcel.writeString(status_)
        parcel.writeString(total)
        parcel.writeString(transfer_no)
        parcel.writeString(usecash)
    }

    /**
     * No file descriptors are written, so the flags are zero.
     */
    override fun describeContents(): Int = 0

    /**
     * Named CREATOR so Android's lookup of the static field finds it; createFromParcel only
     * delegates to the parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<Transfer> {
        override fun createFromParcel(parcel: Parcel): Transfer = Transfer(parcel)
        override fun newArray(size: Int): Array<Transfer?> = arrayOfNulls(size)
    }
}
