package com.welnovo.android

/**
 * The request step of that run: its failure and response actions hide the progress dialog again,
 * reaching the activity through handler.
 */
class PaymentCreateOnActivityResultCallback(val handler: PaymentCreateOnActivityResultHandler)
