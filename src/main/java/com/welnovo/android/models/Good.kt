/*
 * Holds one goods-confirmation claim and moves it between screens as a Parcel, including its
 * nested Images list. The twelve strings and the list are written and read in one fixed order. A
 * nullable field read back null stays null.
 */
package com.welnovo.android.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A goods-confirmation claim on a parcel, with its images and stage dates.
 */
data class Good(
    val approved_date: String?,
    val date_outofchina: String?,
    val date_thai: String?,
    val date_warehouse: String?,
    val goodsconfirm_no: String?,
    val id: String?,
    val image: List<Images?>?,
    val lot_id: String?,
    val mod_date: String?,
    val no: String?,
    val status: String?,
    val status_txt: String?,
    val tracking: String?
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
        parcel.createTypedArrayList(Images.CREATOR),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(approved_date)
        parcel.writeString(date_outofchina)
        parcel.writeString(date_thai)
        parcel.writeString(date_warehouse)
        parcel.writeString(goodsconfirm_no)
        parcel.writeString(id)
        // The list goes in at its declared position, seventh. writeTypedList marks a null list and
        // each null element, so createTypedArrayList(Images.CREATOR) gives back a null list or
        // null entries in the same places. Moving this line alone would shift every later read by
        // one field.
        parcel.writeTypedList(image)
        parcel.writeString(lot_id)
        parcel.writeString(mod_date)
        parcel.writeString(no)
        parcel.writeString(status)
        parcel.writeString(status_txt)
        parcel.writeString(tracking)
    }

    override fun describeContents(): Int = 0

    /**
     * Good(parcel) is the only creator path, so any field added to the primary constructor must be
     * written above and read in the Parcel constructor at the same position.
     */
    companion object CREATOR : Parcelable.Creator<Good> {
        override fun createFromParcel(parcel: Parcel): Good = Good(parcel)
        override fun newArray(size: Int): Array<Good?> = arrayOfNulls(size)
    }
}
