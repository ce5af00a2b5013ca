package com.welnovo.android.models

/**
 * Pairs a list of Payment records with the message text and isError flag.
 */
data class PaymentBean(val message:String,val isError:Boolean,val obj:List<Payment>)
