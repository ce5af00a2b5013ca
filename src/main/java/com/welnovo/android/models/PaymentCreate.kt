/*
 * Makes an id and pay_id pair Parcelable so it can be carried in an Android Parcel; writeToParcel
 * and the Parcel constructor must write and read the two strings in the same order.
 */
package com.welnovo.android.models

import android.os.Parcel
import android.os.Parcelable

data class PaymentCreate(val id:String,val pay_id:String):Parcelable{
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "")

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(pay_id)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PaymentCreate> {
        override fun createFromParcel(parcel: Parcel): PaymentCreate {
            return PaymentCreate(parcel)
        }

        override fun newArray(size: Int): Array<PaymentCreate?> {
            return arrayOfNulls(size)
        }
    }
}
