/*
 * Builds and posts the app's tray notifications. showNotificationMessage first makes sure the
 * channel exists, then builds a notification that opens the given intent and picks a picture or
 * text style. Each style posts under one fixed id, so a new notification replaces the last one of
 * its style.
 */
package com.welnovo.android.firebase

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.bumptech.glide.Glide
import com.welnovo.android.R
import java.text.SimpleDateFormat

/**
 * Shows the app's notifications in the tray on its default channel, and plays their sound.
 */
class NotificationUtils(private val context: Context) {

    fun createDefaultNotificationChannel() {
        // Channels exist only from Android O. Creating one again with the same id leaves the
        // existing channel in place, so this can run before every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                context.getString(R.string.notification_channel_id),
                context.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_HIGH
            )
            manager().createNotificationChannel(channel)
        }
    }

    fun playNotificationSound() {
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // getRingtone can return null, in which case nothing plays.
        RingtoneManager.getRingtone(context, sound)?.play()
    }

    fun showNotificationMessage(title: String, message: String, timeStamp: String, intent: Intent) {
        showNotificationMessage(title, message, timeStamp, intent, null)
    }

    /**
     * An empty message shows nothing. With an image URL the picture is fetched and shown
     * expanded under its own id.
     */
    fun showNotificationMessage(title: String, message: String, timeStamp: String, intent: Intent, imageUrl: String?) {
        if (message.isEmpty()) return
        createDefaultNotificationChannel()
        // Request code 0 with FLAG_CANCEL_CURRENT replaces a matching earlier pending intent, so
        // the newest intent's extras are the ones delivered.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        val builder = NotificationCompat.Builder(context, context.getString(R.string.notification_channel_id))
            .setSmallIcon(R.drawable.playstore_icon)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
        // The time stamp must follow this pattern and is read in the device time zone. Text that
        // does not parse throws ParseException out of this method.
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timeStamp)?.let { builder.setWhen(it.time) }
        val picture = imageUrl?.let {
            // get blocks until the image loads, and Glide rejects it on the main thread.
            // runCatching turns that, or any load failure, into null, which falls back to the text
            // style.
            runCatching { Glide.with(context).asBitmap().load(it).submit().get() }.getOrNull()
        }
        if (picture != null) {
            builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(picture).setSummaryText(message))
            manager().notify(Config.NOTIFICATION_ID_BIG_IMAGE, builder.build())
        } else {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(message))
            manager().notify(Config.NOTIFICATION_ID, builder.build())
        }
    }

    private fun manager(): NotificationManager {
        return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    companion object {
        /**
         * True unless one of the app's processes is in the foreground.
         */
        fun isAppIsInBackground(context: Context): Boolean {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // A null process list counts as being in the background.
            return am.runningAppProcesses?.none {
                it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    it.pkgList?.contains(context.packageName) == true
            } ?: true
        }
    }
}
