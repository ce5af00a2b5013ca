package com.welnovo.android.models

/**
 * Bundles a BillPayment, its Summary and Tracking entries with Message and isError.
 */
data class PaymentDetailBean(val Message:String,
                             val bill_payment: BillPayment,
                             val isError:Boolean,
                             val summary: Summary,
                             val tracking:List<Tracking>)
