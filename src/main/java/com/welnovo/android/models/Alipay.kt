/*
 * Holds one Alipay record as nullable strings and makes it Parcelable so it can be passed through
 * a Parcel. The Parcel constructor reads the 21 strings in exactly the order writeToParcel writes
 * them, and CREATOR connects both to the framework.
 */
package com.welnovo.android.models

import android.os.Parcel
import android.os.Parcelable

/**
 * Every field, amounts such as total and rate included, stays a string; nothing is parsed into a
 * number or date here.
 */
data class Alipay(
	val alipay_id: String?,
	val alipay_no: String?,
	val approved_date: String?,
	val approved_remark: String?,
	val approved_time: String?,
	val approved_upload: String?,
	val attachment: String?,
	val cancel_remark: String?,
	val create_date: String?,
	val create_time: String?,
	val id: String?,
	val path_approved_upload: String?,
	val path_attachment: String?,
	val rate: String?,
	val remark: String?,
	val status: String?,
	val status_: String?,
	val taobao_id: String?,
	val total: String?,
	val usecash: String?,
	val user: String?
) : Parcelable {
	/**
	 * Reads by position: the nth readString fills the nth parameter, so reordering this list or
	 * writeToParcel moves values into the wrong fields without any error.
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
		parcel.readString()) {
	}

	/**
	 * writeString accepts null, and readString gives it back as null, so absent fields survive the
	 * round trip.
	 */
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(alipay_id)
		parcel.writeString(alipay_no)
		parcel.writeString(approved_date)
		parcel.writeString(approved_remark)
		parcel.writeString(approved_time)
		parcel.writeString(approved_upload)
		parcel.writeString(attachment)
		parcel.writeString(cancel_remark)
		parcel.writeString(create_date)
		parcel.writeString(create_time)
		parcel.writeString(id)
		parcel.writeString(path_approved_upload)
		parcel.writeString(path_attachment)
		parcel.writeString(rate)
		parcel.writeString(remark)
		parcel.writeString(status)
		parcel.writeString(status_)
		parcel.writeString(taobao_id)
		parcel.writeString(total)
		parcel.writeString(usecash)
		parcel.writeString(user)
	}

	/**
	 * Returns 0 because the record holds no file descriptors.
	 */
	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<Alipay> {
		override fun createFromParcel(parcel: Parcel): Alipay {
			return Alipay(parcel)
		}

		override fun newArray(size: Int): Array<Alipay?> {
			return arrayOfNulls(size)
		}
	}
}
