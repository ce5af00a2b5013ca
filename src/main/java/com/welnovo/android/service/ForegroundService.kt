/*
 * Each start runs one cash reload and stops the service when the reload's callback fires.
 */
package com.welnovo.android.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.welnovo.android.config.Center

/**
 * Started by MenuActivity's repeating alarm: reloads the user's cash from the server and sends
 * "LOAD_CASH", on which the menu shows the new amount.
 */
class ForegroundService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Center.loadCash(applicationContext) {
            sendBroadcast(Intent("LOAD_CASH"))
            // stopSelf(startId) stops the service only if no later start has arrived, so an
            // overlapping start keeps it alive for its own reload.
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
