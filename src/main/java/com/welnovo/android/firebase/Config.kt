/*
 * Shared constants. The messaging service uses PUSH_NOTIFICATION as its local broadcast action and
 * as the Intent action string.
 */
package com.welnovo.android.firebase

class Config {
    companion object {
        val TOPIC_GLOBAL = "global"
        val REGISTRATION_COMPLETE = "registrationComplete"
        val PUSH_NOTIFICATION = "pushNotification"
        val NOTIFICATION_ID = 100
        val NOTIFICATION_ID_BIG_IMAGE = 101
        val SHARED_PREF = "ah_firebase"
    }
}
