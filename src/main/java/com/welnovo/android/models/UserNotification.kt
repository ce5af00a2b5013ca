/*
 * Holds nine string values and lets them pass through Android Parcels: writeToParcel writes the
 * fields in declaration order, and the Parcel constructor, reached through CREATOR, reads them
 * back in that same order.
 */
package com.welnovo.android.models

import android.os.Parcel
import android.os.Parcelable

data class UserNotification(
    val cart: String,
    var cash: String,
    val cash_cn: String,
    val cash_cn_value: String,
    val cash_value: String,
    val notice: String,
    val order: String,
    val payment: String,
    val pin: String?
):Parcelable {
    /**
     * A missing string becomes empty for the first eight fields, so only pin can come back as
     * null.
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
        parcel.readString()) {
    }

    /**
     * The write order here must match the constructor's read order, or values land in the wrong
     * fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(cart)
        parcel.writeString(cash)
        parcel.writeString(cash_cn)
        parcel.writeString(cash_cn_value)
        parcel.writeString(cash_value)
        parcel.writeString(notice)
        parcel.writeString(order)
        parcel.writeString(payment)
        parcel.writeString(pin)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserNotification> {
        override fun createFromParcel(parcel: Parcel): UserNotification {
            return UserNotification(parcel)
        }

        /**
         * Returns an array of nulls of the requested size for the caller to fill.
         */
        override fun newArray(size: Int): Array<UserNotification?> {
            return arrayOfNulls(size)
        }
    }
}
