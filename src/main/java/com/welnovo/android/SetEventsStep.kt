package com.welnovo.android

/**
 * A confirmed step of CartActivity.setEvents (such as deleting the selected lines); SetEventsAsync
 * shows the activity's progress dialog for it.
 */
class SetEventsStep(val activity: CartActivity)
