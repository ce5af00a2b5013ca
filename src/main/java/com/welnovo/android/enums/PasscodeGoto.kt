/*
 * Enum of eleven targets that can travel in a Parcel, stored by ordinal. For example, Taobao
 * writes 7 and values()[7] reads it back. An int outside 0..10 makes createFromParcel throw
 * ArrayIndexOutOfBoundsException.
 */
package com.welnovo.android.enums

import android.os.Parcel
import android.os.Parcelable

enum class PasscodeGoto() : Parcelable {
    Menu, ChangePassword, OrderPayment, Payment, Transfer, Alipay, YuanWithdraw, Taobao, ShopCashback , PointWithdraw , RefillWithdraw;

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(ordinal)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PasscodeGoto> {
        override fun createFromParcel(`in`: Parcel): PasscodeGoto {
            return PasscodeGoto.values()[`in`.readInt()]
        }

        override fun newArray(size: Int): Array<PasscodeGoto?> {
            return arrayOfNulls(size)
        }
    }
}
