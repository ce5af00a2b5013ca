/*
 * Wraps one PaymentCreate result with its message and isError flag.
 */
package com.welnovo.android.models

data class PaymentCreateBean(val message:String,val isError:Boolean,val obj: PaymentCreate)
