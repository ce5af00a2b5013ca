package com.welnovo.android

/**
 * The reply to the request of a SetEventsStep; SetEventsOnFailureAsync dismisses the progress
 * dialog from it.
 */
class SetEventsCallback(val outer: SetEventsStep)
