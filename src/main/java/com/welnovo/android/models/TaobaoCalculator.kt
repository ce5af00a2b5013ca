/*
 * Carries the four amount strings of a purchase between Android components as a Parcelable. The
 * parcel constructor and writeToParcel must keep the same field order. cash_cn stays nullable,
 * while a null read for any of the other three becomes an empty string.
 */
package com.welnovo.android.models

import android.os.Parcel
import android.os.Parcelable

/**
 * Amounts of a Taobao purchase: yuan total of the orders, yuan paid from the yuan balance
 * (cash_cn), yuan charged (price_cn) and the baht service price, all number strings.
 */
data class TaobaoCalculator(
    val cash_cn: String?,
    val price_cn: String,
    val price_th: String,
    val total_order: String
) : Parcelable {
    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    /**
     * The write order must match the parcel constructor's read order; swapping two writes silently
     * swaps their values on the reading side.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(cash_cn)
        parcel.writeString(price_cn)
        parcel.writeString(price_th)
        parcel.writeString(total_order)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<TaobaoCalculator> {
        override fun createFromParcel(parcel: Parcel): TaobaoCalculator = TaobaoCalculator(parcel)
        override fun newArray(size: Int): Array<TaobaoCalculator?> = arrayOfNulls(size)
    }
}
