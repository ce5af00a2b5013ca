/*
 * Drives MyFirebaseMessagingService under Robolectric by building RemoteMessages from plain data
 * maps and calling onMessageReceived or onNewToken directly. The tests then inspect the shadow
 * NotificationManager and the Intent saved inside each notification's PendingIntent. Each test
 * starts from a fresh fake Backend, the installed app state and the th language. The foreground
 * case expects notification 1 with the badge count and a screen chosen by "page". The background
 * case empties the process list and expects Config.NOTIFICATION_ID opening MainActivity. The token
 * case waits until the backend records the token under user "1".
 */
package com.welnovo.android

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.welnovo.android.config.Center
import com.welnovo.android.config.LANGUAGE
import com.welnovo.android.firebase.Config
import com.welnovo.android.firebase.MyFirebaseMessagingService
import com.welnovo.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** MyFirebaseMessagingService, handed messages and tokens as the push service hands them. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var backend: Backend
    /**
     * A getter, not a stored value, so every read wraps the NotificationManager as it is at that
     * moment.
     */
    private val notifications get() = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun setUp() {
        // A new Backend per test keeps receipts, tokens and other state from one test out of the
        // next.
        backend = TestSupport.backend()
        TestSupport.installed()
        Center.lang = LANGUAGE.th
    }

    /**
     * Only a data payload is set, with no notification block, so whatever is shown comes from the
     * service's own handling of the data keys.
     */
    private fun push(service: MyFirebaseMessagingService, data: Map<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build())

    @Test
    fun aPushInTheForegroundOpensTheScreenOfItsPage() {
        // One service instance takes every push in the loop, so later pushes meet whatever state
        // earlier ones left behind.
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // "something new" stands for a page the service does not know; the test expects it to fall
        // back to MenuActivity.
        val screens = mapOf(
            "order" to OrderDetailActivity::class.java, "refill" to RefillDetailActivity::class.java,
            "alipay" to AlipayActivity::class.java, "export" to ExportActivity::class.java,
            "notice" to NoticeActivity::class.java, "withdrawpoint" to PointActivity::class.java,
            "taobao" to TaobaoActivity::class.java, "payment" to PaymentActivity::class.java,
            "lost_package" to LostpackageActivity::class.java, "transfer" to TransferActivity::class.java,
            "goodsconfirm" to GoodActivity::class.java, "something new" to MenuActivity::class.java
        )
        // Every push here is read back from notification id 1, so each one must replace the
        // previous notification's content.
        screens.forEach { (page, screen) ->
            push(service, mapOf("title" to "Welnovo", "body" to "news for $page", "badge" to "2", "page" to page, "id" to "7"))
            val shown = notifications.getNotification(1)
            // Passing page as the assertion message names the failing page. The "badge" value "2"
            // must come back as Notification.number 2.
            assertEquals(page, 2, shown.number)
            val opens = shadowOf(shown.contentIntent).savedIntent
            assertEquals(page, screen.name, opens.component!!.className)
            // Only order and refill are checked for an id extra, each under its own key; the other
            // screens are checked by class alone.
            when (page) {
                "order" -> assertEquals("7", opens.getStringExtra("order_id"))
                "refill" -> assertEquals("7", opens.getStringExtra("refill_id"))
            }
        }
        // A later push of the same page opens its own id.
        push(service, mapOf("title" to "Welnovo", "body" to "another order", "badge" to "1", "page" to "order", "id" to "8"))
        // A second "order" push with id "8" must open with "8", not with the "7" left by the first
        // order push.
        assertEquals("8", shadowOf(notifications.getNotification(1).contentIntent).savedIntent.getStringExtra("order_id"))
    }

    @Test
    fun aPushInTheBackgroundGoesToTheTrayAndOpensTheApp() {
        // An empty process list means no app process counts as running, which is how the service
        // is put in the background case.
        shadowOf(context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(emptyList())
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        push(service, mapOf("title" to "Welnovo", "body" to "your parcel arrived", "page" to "order", "id" to "7"))
        val shown = notifications.getNotification(Config.NOTIFICATION_ID)
        val opens = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
        // The push body reaches MainActivity as the "message" extra; page and id are not checked
        // on this path.
        assertEquals("your parcel arrived", opens.getStringExtra("message"))
    }

    @Test
    fun aNewTokenIsSentToTheServerForTheLoggedInUser() {
        TestSupport.loggedIn(backend, "somchai")
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // The token is sent to the server asynchronously, so the test polls the backend instead of
        // asserting right away.
        service.onNewToken("device-token-1")
        TestSupport.waitUntil("the token on the server") { backend.state.tokens.any { it.token == "device-token-1" } }
        // single() also fails if the same token was stored twice.
        assertEquals("1", backend.state.tokens.single { it.token == "device-token-1" }.user)
    }
}
