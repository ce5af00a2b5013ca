/*
 * Tests RecentActivity's list of recently viewed products and the link menu it opens. The list is
 * written with Center.saveRecent and read back with Center.getRecent. The recent helper seeds
 * entries before building the screen and waits until the rows are bound. The tests then tap a
 * card, the menu button or an order line's title. They check the started intents, the clipboard,
 * the dialogs and what the local list holds afterwards.
 */
package com.welnovo.android

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welnovo.android.config.Center
import com.welnovo.android.config.LANGUAGE
import com.welnovo.android.database.Recent
import com.welnovo.android.models.Product
import com.welnovo.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** RecentActivity (from the account tab): products viewed before, kept in the local database. */
@RunWith(RobolectricTestRunner::class)
class RecentTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var backend: Backend
    /**
     * Two product links for the recent list; earphones is also the link expected on a line of the
     * backend's order "2".
     */
    private val bag = "https://shop.example/item/1001"
    private val earphones = "https://shop.example/item/2002"

    @Before
    fun setUp() {
        backend = TestSupport.backend()
        TestSupport.installed()
        Center.lang = LANGUAGE.th
        TestSupport.loggedIn(backend, "somchai")
    }

    /**
     * Entries are saved in argument order and the screen shows the newest first, so the last pair
     * given ends up in row 0.
     */
    private fun recent(vararg items: Pair<String, String>): Pair<RecentActivity, RecyclerView> {
        // Only name and url differ between entries; the other fields are the same for every entry.
        items.forEach { (name, url) -> Center.saveRecent(context, Recent("", name, url, "", "1.00", "5.00")) }
        val screen = Robolectric.buildActivity(RecentActivity::class.java).setup().visible().get()
        val list = screen.findViewById<RecyclerView>(R.id.mRecyclerView)
        // Waits for both the row count and a bound title view, since rows can exist before their
        // content is set.
        TestSupport.waitUntil("the recent items") { list.childCount == items.size && list.getChildAt(0).findViewById<TextView>(R.id.re3) != null }
        return screen to list
    }

    @Test
    fun recentItemsShowNewestFirstAndOneOpensFetchedAgain() {
        // earphones is saved first and bag second, so bag is expected on top.
        val (screen, list) = recent("earphones" to earphones, "bag" to bag)
        assertEquals("bag", list.getChildAt(0).findViewById<TextView>(R.id.re3).text.toString())
        list.getChildAt(0).findViewById<View>(R.id.mCard).performClick()
        val toProduct = TestSupport.started(screen, ProductActivity::class.java)
        val product = toProduct.getParcelableExtra<Product>("product")!!
        assertEquals(bag, product.url)
        // Kept again with the server's current name and prices.
        val first = Center.getRecent(context).first()
        assertEquals(product.product_name, first.product_name)
        assertEquals(product.price_th.toString(), first.baht)
        // Re-saving a url that is already listed must not add a second entry: two saved, still
        // two.
        assertEquals(2, Center.getRecent(context).size)
    }

    @Test
    fun itemMenuOpensTheLinkInABrowserOrCopiesIt() {
        val (screen, list) = recent("bag" to bag)
        // imgb opens a menu dialog: ic1 opens the link in a browser and ic2 copies it.
        list.getChildAt(0).findViewById<View>(R.id.imgb).performClick()
        val menu = ShadowDialog.getLatestDialog()
        menu.findViewById<View>(R.id.ic1).performClick()
        val browser = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_VIEW, browser.intent.action)
        assertEquals(bag, browser.intent.dataString)

        menu.findViewById<View>(R.id.ic2).performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(bag, clipboard.primaryClip!!.getItemAt(0).text.toString())
        val copied = ShadowDialog.getLatestDialog()
        // The copy confirmation is a fixed English text.
        assertEquals("Copy Success", copied.findViewById<TextView>(R.id.cc1).text.toString())
        // The confirmation closes itself after a delay, so the test waits instead of dismissing
        // it.
        TestSupport.waitUntil("the confirmation to close itself") { !copied.isShowing }
    }

    @Test
    fun productGoneFromTheShopShowsTheServersMessage() {
        val gone = "https://shop.example/item/gone"
        // This url is unknown to the backend's product lookup.
        val (screen, list) = recent("old item" to gone)
        val card = list.getChildAt(0).findViewById<View>(R.id.mCard)
        card.performClick()
        // The expected text is the backend's th message for product_not_found, not an app
        // resource.
        val message = backend.state.messages["th"]!!["product_not_found"]
        TestSupport.waitUntil("the server's message") {
            TestSupport.shownMessage() == message
        }
        // After the failure the card is enabled again, so the user can retry.
        assertTrue(card.isEnabled)
        assertNull(shadowOf(screen).nextStartedActivity)
        // The failed lookup leaves the stored entry as it was.
        assertEquals(listOf(gone), Center.getRecent(context).map { it.url })
    }

    @Test
    fun orderLineTitleOpensOrCopiesTheProductLink() {
        // RecentDialogClickListener on a line of an order's detail, opened as a push opens it.
        val intent = Intent(context, OrderDetailActivity::class.java).putExtra("order_id", "2")
        val detail = Robolectric.buildActivity(OrderDetailActivity::class.java, intent).setup().visible().get()
        val list = detail.findViewById<RecyclerView>(R.id.mRecyclerView)
        TestSupport.waitUntil("the order's rows") { list.adapter!!.itemCount > 0 }
        // The line is further down the list: scroll to each row until its title shows.
        var title: TextView? = null
        // Rows are bound only near the viewport, so each position is scrolled to and awaited
        // before its title is read.
        for (position in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(position)
            TestSupport.waitUntil("row $position") { list.findViewHolderForAdapterPosition(position) != null }
            title = list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.mTitle)
            // Stops at the line whose title holds the expected product text.
            if (title?.text?.contains("蓝牙耳机") == true) break
        }
        title!!.performClick()
        val menu = ShadowDialog.getLatestDialog()
        menu.findViewById<View>(R.id.ic1).performClick()
        // ic1 on an order line opens that line's product link.
        assertEquals(earphones, shadowOf(detail).nextStartedActivityForResult.intent.dataString)
        menu.findViewById<View>(R.id.ic2).performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(earphones, clipboard.primaryClip!!.getItemAt(0).text.toString())
        val copied = ShadowDialog.getLatestDialog()
        TestSupport.waitUntil("the confirmation to close itself") { !copied.isShowing }
    }
}
