/*
 * Enum of balance reference kinds that can travel in a Parcel. Each constant is written as its
 * ordinal and read back by indexing values(), so ORDER writes 0 and TRANSFER writes 3. Declaration
 * order therefore fixes each value's parcel form.
 */
package com.welnovo.android.enums

import android.os.Parcel
import android.os.Parcelable

enum class BalanceRefLoad() : Parcelable {
    ORDER, EXPORT, ALIPAY, TRANSFER, TAOBAO, SHOPCASHBACK, LOST_PACKAGE;

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(ordinal)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BalanceRefLoad> {
        override fun createFromParcel(`in`: Parcel): BalanceRefLoad {
            return BalanceRefLoad.values()[`in`.readInt()]
        }

        override fun newArray(size: Int): Array<BalanceRefLoad?> {
            return arrayOfNulls(size)
        }
    }
}
