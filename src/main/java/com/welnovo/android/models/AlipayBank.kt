/*
 * Holds one bank entry's type, Chinese and English names, url and image as nullable strings, and
 * makes it Parcelable.
 */
package com.welnovo.android.models

import android.os.Parcel
import android.os.Parcelable

data class AlipayBank(
        val bank_type: String?,
        val name_cn: String?,
        val name_en: String?,
        val url: String?,
        val image: String?
) : Parcelable {
	/**
	 * Reads the five strings in the order writeToParcel writes them; changing one order without
	 * the other silently swaps fields.
	 */
	constructor(parcel: Parcel) : this(
			parcel.readString(),
			parcel.readString(),
			parcel.readString(),
			parcel.readString(),
			parcel.readString()) {
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(bank_type)
		parcel.writeString(name_cn)
		parcel.writeString(name_en)
		parcel.writeString(url)
		parcel.writeString(image)
	}

	override fun describeContents(): Int {
		return 0
	}

	/**
	 * CREATOR rebuilds instances and empty arrays from a Parcel.
	 */
	companion object CREATOR : Parcelable.Creator<AlipayBank> {
		override fun createFromParcel(parcel: Parcel): AlipayBank {
			return AlipayBank(parcel)
		}

		override fun newArray(size: Int): Array<AlipayBank?> {
			return arrayOfNulls(size)
		}
	}
}
