package com.welnovo.android

/**
 * The start of the save run after the payment screen returns OK (onActivityResult, request code
 * START_ACTIVITY_PAYMENT_REQUEST_CODE): PaymentCreateActivityResultAsyncAction shows the progress
 * dialog of this activity.
 */
class PaymentCreateOnActivityResultHandler(val activity: PaymentCreateActivity)
