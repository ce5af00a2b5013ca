/*
 * Makes a tracked parcel Parcelable through thirty-four positional values: thirty-three strings
 * and the tracking_client list. The parcel constructor and writeToParcel walk the fields in the
 * same declaration order, so each value's position is the whole contract between them. ship is the
 * only var, so the next writeToParcel carries whatever value it holds at that moment.
 */
package com.welnovo.android.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A parcel the user registered, with what the warehouse recorded: lot, sizes, weight, price parts,
 * stage dates ("00/00/0000" = not reached) and the bill it was paid on. ship is changed on screen.
 */
data class Tracking(
    val amount: String?,
    val date_outofchina: String?,
    val date_thai: String?,
    val date_warehouse: String?,
    val height: String?,
    val id: String?,
    val is_craft: String?,
    val is_qc: String?,
    val long: String?,
    val lot_id: String?,
    val lot_name: String?,
    val lot_type_name: String?,
    val no: String?,
    val order: String?,
    val order_no: String?,
    val payment_id: String?,
    val payment_no: String?,
    val price_craft: String?,
    val price_cubic: String?,
    val price_else: String?,
    val price_express: String?,
    val price_kg: String?,
    val price_qc: String?,
    val price_repack: String?,
    val protype_name: String?,
    val quote: String?,
    val remark: String?,
    var ship: String?,
    val tracking: String?,
    val tracking_client: List<String>?,
    val tracking_no: String?,
    val type_name: String?,
    val weight: String?,
    val width: String?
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
        parcel.createStringArrayList(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    /**
     * Writes follow declaration order. tracking_client is the thirtieth value and is written with
     * writeStringList, which the constructor pairs with createStringArrayList. Moving or dropping
     * any write shifts every later read by one position, so each field after it would receive its
     * neighbour's value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(amount)
        parcel.writeString(date_outofchina)
        parcel.writeString(date_thai)
        parcel.writeString(date_warehouse)
        parcel.writeString(height)
        parcel.writeString(id)
        parcel.writeString(is_craft)
        parcel.writeString(is_qc)
        parcel.writeString(long)
        parcel.writeString(lot_id)
        parcel.writeString(lot_name)
        parcel.writeString(lot_type_name)
        parcel.writeString(no)
        parcel.writeString(order)
        parcel.writeString(order_no)
        parcel.writeString(payment_id)
        parcel.writeString(payment_no)
        parcel.writeString(price_craft)
        parcel.writeString(price_cubic)
        parcel.writeString(price_else)
        parcel.writeString(price_express)
        parcel.writeString(price_kg)
        parcel.writeString(price_qc)
        parcel.writeString(price_repack)
        parcel.writeString(protype_name)
        parcel.writeString(quote)
        parcel.writeString(remark)
        // ship is written from its current value, so an edit made on screen survives the parcel
        // round trip.
        parcel.writeString(ship)
        parcel.writeString(tracking)
        // A null list is written as a length of -1, which createStringArrayList reads back as
        // null. The nullable list therefore comes back null, not empty.
        parcel.writeStringList(tracking_client)
        parcel.writeString(tracking_no)
        parcel.writeString(type_name)
        parcel.writeString(weight)
        parcel.writeString(width)
    }

    /**
     * Zero, because the parcel holds only strings and no file descriptors.
     */
    override fun describeContents(): Int = 0

    /**
     * Android finds this object through the static CREATOR field; newArray returns size null slots
     * for the framework to fill.
     */
    companion object CREATOR : Parcelable.Creator<Tracking> {
        override fun createFromParcel(parcel: Parcel): Tracking = Tracking(parcel)
        override fun newArray(size: Int): Array<Tracking?> = arrayOfNulls(size)
    }
}
