package com.welnovo.android.models

/**
 * Same shape as PaymentBean, but obj holds one PaymentCreate, not a list.
 */
data class PaymentCreateBean(val Message:String,val isError:Boolean,val obj: PaymentCreate)
