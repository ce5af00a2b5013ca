package com.welnovo.android.models

/**
 * Bundles a BillPayment, its Summary and Tracking entries with message and isError.
 */
data class ExportDetailBean(val message:String,
                             val bill_payment: BillPayment,
                             val isError:Boolean,
                             val summary: Summary,
                             val tracking:List<Tracking>)
