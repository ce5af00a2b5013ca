/*
 * Holds one payable parcel and passes it between screens as a Parcel of thirty-three strings plus
 * one string list. Most fields are non-null, and on read the Parcel constructor turns a missing
 * value into "". The eight nullable fields (dates, isSelect, lot_col, price_cubic, price_kg,
 * total_full, type_name) keep null. isSelect and quote are var, so the parcel carries their
 * current on-screen values rather than those first received.
 */
package com.welnovo.android.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A parcel (tracking) that can be paid for: sizes, weight, the price parts and totals as number
 * strings, and the stage dates ("00/00/0000" = not reached). isSelect ("1"/"0") and quote change
 * on screen.
 */
data class Payment(
    val amount: String,
    val can_payment: String,
    val date_outofchina: String?,
    val date_thai: String?,
    val date_warehouse: String?,
    val height: String,
    val id: String,
    var isSelect: String?,
    val is_craft: String,
    val is_qc: String,
    val long: String,
    val lot_col: String?,
    val lot_name: String,
    val lot_type_name: String,
    val no: String,
    val order_id: String,
    val payment_id: String,
    val price_craft: String,
    val price_cubic: String?,
    val price_else: String,
    val price_express: String,
    val price_kg: String?,
    val price_qc: String,
    val price_repack: String,
    var quote: String,
    val service_price: String,
    val ship: String,
    val total: String,
    val total_full: String?,
    val tracking: String,
    val tracking_client: List<String>?,
    val type_name: String?,
    val weight: String,
    val width: String
) : Parcelable {
    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString(),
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
        parcel.readString() ?: "",
        parcel.createStringArrayList(),
        parcel.readString(),
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    /**
     * Each write must sit at the same position as its read in the Parcel constructor. With
     * thirty-four entries, one line out of place shifts every later field. For example, dropping
     * the height write would put id's value into height and leave width reading past the data.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(amount)
        parcel.writeString(can_payment)
        parcel.writeString(date_outofchina)
        parcel.writeString(date_thai)
        parcel.writeString(date_warehouse)
        parcel.writeString(height)
        parcel.writeString(id)
        // isSelect stays nullable through the round trip. A Payment whose isSelect is null comes
        // back null, not "0", so readers must handle three states.
        parcel.writeString(isSelect)
        parcel.writeString(is_craft)
        parcel.writeString(is_qc)
        // long is a plain String field here, in the eleventh slot, read back with ?: "".
        parcel.writeString(long)
        parcel.writeString(lot_col)
        parcel.writeString(lot_name)
        parcel.writeString(lot_type_name)
        parcel.writeString(no)
        parcel.writeString(order_id)
        parcel.writeString(payment_id)
        parcel.writeString(price_craft)
        parcel.writeString(price_cubic)
        parcel.writeString(price_else)
        parcel.writeString(price_express)
        parcel.writeString(price_kg)
        parcel.writeString(price_qc)
        parcel.writeString(price_repack)
        // quote is var and non-null. Any value set on screen before the write is what the
        // receiving screen reads.
        parcel.writeString(quote)
        parcel.writeString(service_price)
        parcel.writeString(ship)
        parcel.writeString(total)
        parcel.writeString(total_full)
        parcel.writeString(tracking)
        // tracking_client is the only list. writeStringList records a null list, which
        // createStringArrayList reads back as null, while an empty list comes back empty.
        parcel.writeStringList(tracking_client)
        parcel.writeString(type_name)
        parcel.writeString(weight)
        parcel.writeString(width)
    }

    override fun describeContents(): Int = 0

    /**
     * Payment(parcel) is the only creator path, so adding a field means editing both this
     * constructor's reads and writeToParcel at matching positions.
     */
    companion object CREATOR : Parcelable.Creator<Payment> {
        override fun createFromParcel(parcel: Parcel): Payment = Payment(parcel)
        override fun newArray(size: Int): Array<Payment?> = arrayOfNulls(size)
    }
}
