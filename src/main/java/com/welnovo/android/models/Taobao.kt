/*
 * Holds one Taobao purchase request and passes it as a Parcel. That parcel contains a nested
 * TaobaoCalculator, a TaobaoDetail list and eight strings. id and remark are non-null and read
 * with ?: "", and remark is var, so on-screen edits are carried. The detail list falls back to an
 * empty list when null is read.
 */
package com.welnovo.android.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A Taobao purchase request with its order lines and amounts. remark changes on screen.
 */
data class Taobao(
    val calculator: TaobaoCalculator,
    val create_date: String?,
    val create_time: String?,
    val detail: List<TaobaoDetail>,
    val id: String,
    var remark: String,
    val taobao_name: String?,
    val taobao_no: String?,
    val usecash: String?,
    val usecash_cn: String?
) : Parcelable {
    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable<TaobaoCalculator>(TaobaoCalculator::class.java.classLoader)!!,
        parcel.readString(),
        parcel.readString(),
        parcel.createTypedArrayList(TaobaoDetail.CREATOR) ?: arrayListOf(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeParcelable stores the object's class name before its data. That lets readParcelable
        // in the constructor find the calculator's creator through the class loader it is given.
        // The constructor's !! holds as long as a non-null calculator was written.
        parcel.writeParcelable(calculator, flags)
        parcel.writeString(create_date)
        parcel.writeString(create_time)
        // detail is written with writeTypedList and rebuilt with TaobaoDetail.CREATOR at the same
        // position, just after the two date strings.
        parcel.writeTypedList(detail)
        parcel.writeString(id)
        parcel.writeString(remark)
        parcel.writeString(taobao_name)
        parcel.writeString(taobao_no)
        parcel.writeString(usecash)
        parcel.writeString(usecash_cn)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Taobao> {
        override fun createFromParcel(parcel: Parcel): Taobao = Taobao(parcel)
        override fun newArray(size: Int): Array<Taobao?> = arrayOfNulls(size)
    }
}
