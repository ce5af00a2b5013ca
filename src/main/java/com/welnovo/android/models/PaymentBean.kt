package com.welnovo.android.models

/**
 * Pairs a list of Payment records with the Message text and isError flag.
 */
data class PaymentBean(val Message:String,val isError:Boolean,val obj:List<Payment>)
