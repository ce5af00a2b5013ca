/*
 * Holds one tax-receipt address and passes it to the edit screen and back as a Parcel of fifteen
 * strings. Thirteen fields are non-null and read with ?: "". path_upload_file and type_name may be
 * null and stay null. The var fields (address, name, phone, tax, type, upload_file) are parcelled
 * with whatever the edit screen last put in them.
 */
package com.welnovo.android.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A tax-receipt address of the user. The editable fields change on the edit screen before saving;
 * upload_file is the stored attachment name ("" for none), path_upload_file its URL.
 */
data class Receipt(
    var address: String,
    val create_by: String,
    val create_date: String,
    val id: String,
    val is_delete: String,
    val mod_by: String,
    val mod_date: String,
    var name: String,
    val path_upload_file: String?,
    var phone: String,
    var tax: String,
    var type: String,
    val type_name: String?,
    var upload_file: String,
    val user: String
) : Parcelable {
    /**
     * Reads fields in the same order writeToParcel writes them.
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
        parcel.readString(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    /**
     * The order here must match the reads one for one. The editable and read-only fields are
     * interleaved alphabetically, so an edit to one slot must keep that alphabetical placement on
     * both sides.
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
        // path_upload_file is nullable and is written as is. A null here means no URL, separate
        // from upload_file, which is "" when nothing is attached.
        parcel.writeString(path_upload_file)
        parcel.writeString(phone)
        parcel.writeString(tax)
        parcel.writeString(type)
        parcel.writeString(type_name)
        // upload_file is non-null. Setting it to "" on screen marks no attachment, and that empty
        // text survives the round trip unchanged.
        parcel.writeString(upload_file)
        parcel.writeString(user)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Receipt> {
        override fun createFromParcel(parcel: Parcel): Receipt = Receipt(parcel)
        override fun newArray(size: Int): Array<Receipt?> = arrayOfNulls(size)
    }
}
