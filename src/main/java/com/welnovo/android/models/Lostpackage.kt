/*
 * Holds one lost-package record as string fields plus a list of image paths, and lets Android pass
 * it between components through a Parcel. writeToParcel writes the fields in declaration order,
 * and the Parcel constructor reads them back in that same order, so the two lists must always
 * change together. Nullable fields are passed through as null. For non-null fields, a null read
 * falls back to an empty string or an empty list.
 */
package com.welnovo.android.models

import android.os.Parcel
import android.os.Parcelable

data class Lostpackage(
    val admin_quote: String?,
    val all_path_image: List<String>,
    val approved_date: String?,
    val approved_remark: String?,
    val approved_time: String?,
    val approved_upload: String?,
    val attachment: String,
    val cancel_remark: String,
    val cashback: String,
    val create_by: String,
    val create_date: String,
    val create_time: String,
    val id: String,
    val image: String?,
    val is_delete: String,
    val lost_no: String,
    val mod_by: String,
    val mod_date: String,
    val order_id: String,
    val order_no: String,
    val path_approved_upload: String?,
    val path_image: String?,
    val status: String,
    val status_: String,
    val submit_remark: String?,
    val user: String?
):Parcelable{
    /**
     * Reads each value in exactly the order writeToParcel wrote it. If a non-null String field
     * reads back null it becomes "", so construction never fails on it. A missing image list
     * becomes an empty list.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.createStringArrayList() ?: emptyList<String>(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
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
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString()
    ) {
    }

    /**
     * Adding, removing or reordering a write here needs the same change in the Parcel constructor,
     * or every later read lands on the wrong field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(admin_quote)
        // Pairs with createStringArrayList in the constructor, which reads this list back.
        parcel.writeStringList(all_path_image)
        parcel.writeString(approved_date)
        parcel.writeString(approved_remark)
        parcel.writeString(approved_time)
        parcel.writeString(approved_upload)
        parcel.writeString(attachment)
        parcel.writeString(cancel_remark)
        parcel.writeString(cashback)
        parcel.writeString(create_by)
        parcel.writeString(create_date)
        parcel.writeString(create_time)
        parcel.writeString(id)
        parcel.writeString(image)
        parcel.writeString(is_delete)
        parcel.writeString(lost_no)
        parcel.writeString(mod_by)
        parcel.writeString(mod_date)
        parcel.writeString(order_id)
        parcel.writeString(order_no)
        parcel.writeString(path_approved_upload)
        parcel.writeString(path_image)
        parcel.writeString(status)
        parcel.writeString(status_)
        parcel.writeString(submit_remark)
        parcel.writeString(user)
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android's Parcelable contract looks up a static member named CREATOR to rebuild instances,
     * so this name cannot change.
     */
    companion object CREATOR : Parcelable.Creator<Lostpackage> {
        override fun createFromParcel(parcel: Parcel): Lostpackage {
            return Lostpackage(parcel)
        }

        /**
         * Every slot starts out null until the framework fills it.
         */
        override fun newArray(size: Int): Array<Lostpackage?> {
            return arrayOfNulls(size)
        }
    }

}
