/*
 * Receives Firebase Cloud Messaging pushes and turns them into notifications or in-app broadcasts.
 * onMessageReceived sends messages that carry data to handleDataMessage, and notification-only
 * messages to handleNotification. In the foreground, both send a local PUSH_NOTIFICATION
 * broadcast, play a sound and post a custom-layout notification through showNotification. That
 * notification's tap target comes from getIntentByPage. In the background, data messages are
 * posted through NotificationUtils with a MainActivity intent instead. onNewToken hands refreshed
 * tokens to Center.
 */
package com.welnovo.android.firebase

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.welnovo.android.AlipayActivity
import com.welnovo.android.ExportActivity
import com.welnovo.android.GoodActivity
import com.welnovo.android.LostpackageActivity
import com.welnovo.android.MainActivity
import com.welnovo.android.MenuActivity
import com.welnovo.android.NoticeActivity
import com.welnovo.android.OrderDetailActivity
import com.welnovo.android.PaymentActivity
import com.welnovo.android.PointActivity
import com.welnovo.android.R
import com.welnovo.android.RefillDetailActivity
import com.welnovo.android.TaobaoActivity
import com.welnovo.android.TransferActivity
import com.welnovo.android.config.Center
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONException

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Set only by the two showNotificationMessage helpers, which replace it with a fresh
     * NotificationUtils on each call.
     */
    private var notificationUtils: NotificationUtils? = null
    private val TAG = MyFirebaseMessagingService::class.java.simpleName

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The data payload takes priority: a message with both a data map and a notification block
        // is handled only as data. Exceptions from that path are logged and not rethrown.
        if(remoteMessage.data.isNotEmpty()){
            try {
                handleDataMessage(remoteMessage.data)
            } catch (e: Exception) {
                Log.e(TAG, "Exception: " + e.message)
            }

        }else if(remoteMessage.notification != null){
            // A missing title or body becomes an empty string.
            handleNotification(remoteMessage.notification?.title ?: "",remoteMessage.notification?.body ?: "")
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        // Unless all three are granted, this token is not saved.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED)) {
            Center.saveToken(this, "1", token)
        }

    }


    /**
     * Maps the push's page key to a target activity. An id is attached only for "refill" (as
     * refill_id) and "order" (as order_id). Any other key, including "", falls back to
     * MenuActivity.
     */
    fun getIntentByPage(page:String,id:String):Intent{
        return when (page) {
            "alipay" -> Intent(this, AlipayActivity::class.java)
            "export" -> Intent(this, ExportActivity::class.java)
            "notice" -> Intent(this, NoticeActivity::class.java)
            "withdrawpoint" -> Intent(this, PointActivity::class.java)
            "refill" ->    Intent(this, RefillDetailActivity::class.java).apply { putExtra("refill_id",id) }
            "taobao" -> Intent(this, TaobaoActivity::class.java)
            "payment" -> Intent(this, PaymentActivity::class.java)
            "order" -> Intent(this, OrderDetailActivity::class.java).apply { putExtra("order_id",id) }
            "lost_package" -> Intent(this, LostpackageActivity::class.java)
            "transfer" -> Intent(this, TransferActivity::class.java)
            "goodsconfirm" -> Intent(this, GoodActivity::class.java)
            else -> Intent(this, MenuActivity::class.java)
        }
    }

    /**
     * Builds a notification from the RemoteViews layout and posts it under the fixed id 1. Each
     * call therefore replaces the previous notification this method posted. badge is shown through
     * setNumber.
     */
    private fun showNotification(title:String,message:String,badge:Int,page:String,id:String){
        val notificationChannelId: String?
        val builder: Notification.Builder
        val manager: NotificationManager = getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager

        // The same channel id serves both the Oreo and pre-Oreo paths.
        notificationChannelId = resources.getString(R.string.notification_channel_id)
        val intent = getIntentByPage(page, id);
        // Request code is always 0. FLAG_ONE_SHOT lets the intent fire only once; FLAG_UPDATE_CURRENT
        // gives it this push's id, not an earlier push's.
        var pendingIntent: PendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
        // The layout's tv_title and tv_content views receive the title and message.
        val contentView = RemoteViews(packageName, R.layout.notification_layout)

        contentView.setTextViewText(R.id.tv_title, title)
        contentView.setTextViewText(R.id.tv_content,message)
        // if >= Oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Recreating the channel on every push is harmless: createNotificationChannel with an
            // id that already exists keeps the settings the channel already has, such as
            // importance.
            val mChannel = NotificationChannel(notificationChannelId, "สถานะการสั่งซื้อ", NotificationManager.IMPORTANCE_HIGH)

            // Configure the notification channel.
            mChannel.enableLights(true)
            mChannel.lightColor = Color.GREEN
            mChannel.enableVibration(false)
            mChannel.canShowBadge()
            mChannel.setShowBadge(true)

            manager.createNotificationChannel(mChannel)
            builder = Notification.Builder(this, notificationChannelId)
                    .setContent(contentView)
                    .setSmallIcon(R.drawable.playstore_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.drawable.playstore_icon))
                    .setContentIntent(pendingIntent)
                    .setNumber(badge)
        } else {
            // Builders before Oreo take no channel id; the channel settings above apply only from
            // Oreo on.
            builder = Notification.Builder(this)
                    .setContent(contentView)
                    .setSmallIcon(R.drawable.playstore_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.drawable.playstore_icon))
                    .setContentIntent(pendingIntent)
                    .setNumber(badge)
        }

        // A fixed id of 1 means only one notification from this method is visible at a time.
        manager.notify(1, builder.build())
    }

    private fun handleNotification(title:String, message: String) {
        // When the app is in the background, this method does nothing.
        if (!NotificationUtils.isAppIsInBackground(applicationContext)) {
            // app is in foreground, broadcast the push message
            val pushNotification = Intent(Config.PUSH_NOTIFICATION)
            pushNotification.putExtra("message", message)
            LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification)

            // play notification sound
            val notificationUtils = NotificationUtils(applicationContext)
            notificationUtils.playNotificationSound()

            // Badge 0 and an empty page mean a tap opens MenuActivity with no id extra.
            showNotification(title, message,0,"","")
        }
    }

    private fun handleDataMessage(data:Map<String, String>) {

        try {
            var title:String = data.get("title") ?: ""

            var message:String = data.get("body") ?: ""

            // A badge of "5" gives 5, while "abc" or a missing key gives 0.
            var badge:Int = data.get("badge")?.toIntOrNull() ?: 0

            var page:String = data.get("page") ?: ""

            var id:String = data.get("id") ?: ""


            Log.e(TAG, "title: $title")
            Log.e(TAG, "message: $message")

            // The foreground path keeps page, id and badge, so a tap can open the screen the push
            // names.
            if (!NotificationUtils.isAppIsInBackground(applicationContext)) {
                // app is in foreground, broadcast the push message
                val pushNotification = Intent(Config.PUSH_NOTIFICATION)
                pushNotification.putExtra("message", message)
                LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification)
                // play notification sound
                val notificationUtils = NotificationUtils(applicationContext)
                notificationUtils.playNotificationSound()
                showNotification(title, message,badge,page,id)
            } else {
                // app is in background, show the notification in notification tray
                val resultIntent = Intent(applicationContext, MainActivity::class.java)
                resultIntent.putExtra("message", message)
                // The timestamp is the current time formatted as year-month-day and 24-hour
                // hours:minutes:seconds.
                val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                showNotificationMessage(applicationContext, title, message, timestamp.format(Date()), resultIntent)
            }

        } catch (e: JSONException) {
            Log.e(TAG, "Json Exception: " + e.message)
        } catch (e: Exception) {
            Log.e(TAG, "Exception: " + e.message)
        }

    }


    private fun showNotificationMessage(context: Context, title: String, message: String, timeStamp: String, intent: Intent) {
        notificationUtils = NotificationUtils(context)
        // These flags make the intent start in a new task and clear any existing task of the app
        // when it is launched.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        notificationUtils!!.showNotificationMessage(title, message, timeStamp, intent)
    }

    /**
     * Same as showNotificationMessage, but also passes an image URL to NotificationUtils.
     */
    private fun showNotificationMessageWithBigImage(context: Context, title: String, message: String, timeStamp: String, intent: Intent, imageUrl: String) {
        notificationUtils = NotificationUtils(context)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        notificationUtils!!.showNotificationMessage(title, message, timeStamp, intent, imageUrl)
    }
}
