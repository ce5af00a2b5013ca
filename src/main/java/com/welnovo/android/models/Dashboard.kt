/*
 * Makes the account page's data Parcelable. writeToParcel and the Parcel constructor walk the
 * seven fields in one order, with each list stored as a string list.
 */
package com.welnovo.android.models

import android.os.Parcel
import android.os.Parcelable

/**
 * Balances as plain number strings (THB, CNY, points), the user's shipping codes and the contact
 * phone lists.
 */
data class Dashboard(
    val balance: String?,
    val balance_cn: String?,
    val balance_point: String?,
    val cn_tel: List<String>?,
    val code: String?,
    val code_sea: String?,
    val th_tel: List<String>?
) : Parcelable {
    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.createStringArrayList(),
        parcel.readString(),
        parcel.readString(),
        parcel.createStringArrayList()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(balance)
        parcel.writeString(balance_cn)
        parcel.writeString(balance_point)
        // writeStringList stores a null list as a marker, and createStringArrayList then returns
        // null, so missing phone lists stay null.
        parcel.writeStringList(cn_tel)
        parcel.writeString(code)
        parcel.writeString(code_sea)
        parcel.writeStringList(th_tel)
    }

    override fun describeContents(): Int = 0

    /**
     * It is named CREATOR so that Android finds it as the static field Parcelable requires;
     * newArray builds arrays of the type.
     */
    companion object CREATOR : Parcelable.Creator<Dashboard> {
        override fun createFromParcel(parcel: Parcel): Dashboard = Dashboard(parcel)
        override fun newArray(size: Int): Array<Dashboard?> = arrayOfNulls(size)
    }
}
