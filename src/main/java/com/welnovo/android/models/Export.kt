/*
 * Carries one bill as a Parcelable. Export is not a data class, so two bills are equal only when
 * they are the same object. The Parcel constructor and writeToParcel walk the same order: the 47
 * constructor texts, the paid amount and two flags, then the six JSON-only properties. The
 * secondary constructor can set those six only in its body, after the primary constructor has run.
 * A field added anywhere must be added at the same place in both lists.
 */
package com.welnovo.android.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A shipment bill from the Thai warehouse as the export list shows it. The constructor takes the
 * 47 text values, then paid_price, fullPhoto and isDetail; screens that open a bill from elsewhere
 * fill only payment_id and leave the rest blank. The last seven texts default to "". The list also
 * reads create_time, status_, status, export_price and the two delivery flags, which come from the
 * JSON only.
 */
class Export(
    val doc_id: String,
    val id: String,
    val prefix: String,
    val no: String,
    val doc_num: String,
    val doc_adjust: String,
    val lot_id: String,
    val lot_no: String,
    val lot_name: String,
    val lot_type_name: String,
    val lot_status_name: String,
    val payment_id: String,
    val payment_no: String,
    val payment_all: String,
    val payment_area: String,
    val payment_delivery: String,
    val header: String,
    val payment_code: String,
    val payment_type: String,
    val payment_note: String,
    val payment_podate: String,
    val payment_deposit: String,
    val payment_printdate: String,
    val payment_status_name: String,
    val device_name: String,
    val device_model: String,
    val payment_currency: String,
    val payment_price: String,
    val payment_local_ship: String,
    val payment_tax: String,
    val payment_total_price: String,
    val exp_foot_name: String,
    val exp_foot_desc: String,
    val amount: String,
    val price: String,
    val price_baht: String,
    val totalprice_baht: String,
    val exrate: String,
    val region: String,
    val image: String,
    val create_date: String = "",
    val sender_type_: String = "",
    val price_shipping: String = "",
    val export_attachment: String = "",
    val path_export_attachment: String = "",
    val export_date: String = "",
    val ship_name: String = "",
    val paid_price: Double,
    val fullPhoto: Boolean,
    val isDetail: Boolean
) : Parcelable {
    // These are declared outside the constructor, so they start as null and are never set by the
    // constructor's arguments.
    var create_time: String? = null
    var status_: String? = null
    var status: String? = null
    var export_price: String? = null
    // The nullable Booleans keep three states: true, false and unknown.
    var is_receive_myself: Boolean? = null
    var is_destination: Boolean? = null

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
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readDouble(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte()
    ) {
        // These are read after the primary call because they are not constructor parameters, and
        // they come last in the parcel to match.
        create_time = parcel.readString()
        status_ = parcel.readString()
        status = parcel.readString()
        export_price = parcel.readString()
        // readValue returns null when writeValue stored null. as? Boolean also turns any other
        // type into null instead of throwing.
        is_receive_myself = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        is_destination = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
    }

    // The order is the contract. Swapping two text writes swaps those values when they are read
    // back, with no error.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(doc_id)
        parcel.writeString(id)
        parcel.writeString(prefix)
        parcel.writeString(no)
        parcel.writeString(doc_num)
        parcel.writeString(doc_adjust)
        parcel.writeString(lot_id)
        parcel.writeString(lot_no)
        parcel.writeString(lot_name)
        parcel.writeString(lot_type_name)
        parcel.writeString(lot_status_name)
        // payment_id is twelfth. A bill with only payment_id filled still writes all 47 texts,
        // most of them empty.
        parcel.writeString(payment_id)
        parcel.writeString(payment_no)
        parcel.writeString(payment_all)
        parcel.writeString(payment_area)
        parcel.writeString(payment_delivery)
        parcel.writeString(header)
        parcel.writeString(payment_code)
        parcel.writeString(payment_type)
        parcel.writeString(payment_note)
        parcel.writeString(payment_podate)
        parcel.writeString(payment_deposit)
        parcel.writeString(payment_printdate)
        parcel.writeString(payment_status_name)
        parcel.writeString(device_name)
        parcel.writeString(device_model)
        parcel.writeString(payment_currency)
        parcel.writeString(payment_price)
        parcel.writeString(payment_local_ship)
        parcel.writeString(payment_tax)
        parcel.writeString(payment_total_price)
        parcel.writeString(exp_foot_name)
        parcel.writeString(exp_foot_desc)
        parcel.writeString(amount)
        parcel.writeString(price)
        parcel.writeString(price_baht)
        parcel.writeString(totalprice_baht)
        parcel.writeString(exrate)
        parcel.writeString(region)
        parcel.writeString(image)
        // The seven defaulted texts are written like the rest, so a bill built with defaults reads
        // back with empty strings.
        parcel.writeString(create_date)
        parcel.writeString(sender_type_)
        parcel.writeString(price_shipping)
        parcel.writeString(export_attachment)
        parcel.writeString(path_export_attachment)
        parcel.writeString(export_date)
        parcel.writeString(ship_name)
        // paid_price follows the 47 texts, matching readDouble in the Parcel constructor.
        parcel.writeDouble(paid_price)
        // Each Boolean travels as one byte: 1 for true and 0 for false. Any non-zero byte reads
        // back as true.
        parcel.writeByte(if (fullPhoto) 1 else 0)
        parcel.writeByte(if (isDetail) 1 else 0)
        // The JSON-only texts come after the flags, and writeString accepts their nulls.
        parcel.writeString(create_time)
        parcel.writeString(status_)
        parcel.writeString(status)
        parcel.writeString(export_price)
        // writeValue stores a type marker before the value, so null and Boolean both fit and
        // readValue can tell them apart.
        parcel.writeValue(is_receive_myself)
        parcel.writeValue(is_destination)
    }

    // No file descriptors are written, so no content flags are reported.
    override fun describeContents(): Int = 0

    // It is named CREATOR so that Android finds the static field that unparcels Export; newArray
    // gives arrays for typed reads.
    companion object CREATOR : Parcelable.Creator<Export> {
        override fun createFromParcel(parcel: Parcel): Export = Export(parcel)
        override fun newArray(size: Int): Array<Export?> = arrayOfNulls(size)
    }
}
