/*
 * Lets a saved account travel in an Intent or Bundle. The Parcel constructor and writeToParcel
 * keep one field order, and CREATOR rebuilds the object.
 */
package com.welnovo.android.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A bank account the user withdrew to before: account number, bank and account name.
 */
data class BankWithdraw(
    val branch_bank: String?,
    val branch_name: String?,
    val branch_no: String?
) : Parcelable {
    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    /**
     * Null fields survive the trip, since writeString and readString both carry null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(branch_bank)
        parcel.writeString(branch_name)
        parcel.writeString(branch_no)
    }

    override fun describeContents(): Int = 0

    /**
     * It is named CREATOR so that Android finds it as the static field a Parcelable needs.
     */
    companion object CREATOR : Parcelable.Creator<BankWithdraw> {
        override fun createFromParcel(parcel: Parcel): BankWithdraw = BankWithdraw(parcel)
        override fun newArray(size: Int): Array<BankWithdraw?> = arrayOfNulls(size)
    }
}
