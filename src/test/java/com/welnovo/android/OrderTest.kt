/*
 * Robolectric tests of the orders screens: OrderActivity's status tabs with search and paging,
 * OrderDetailActivity with its cancel, payment sheet, remark and row dialogs, and
 * BalanceRefListActivity for a paid order. All tests run against a Backend logged in as user "1".
 * The row helper creates and binds view holders straight from the adapter, so rows off screen can
 * be read without layout. Screen builds and tab changes run inside TestSupport.heldBack, and
 * detail() waits until the adapter has data and the swipe spinner has stopped. Results are checked
 * both on screen and in the backend's orders and ledger.
 */
package com.welnovo.android

import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.welnovo.android.config.Center
import com.welnovo.android.enums.BalanceRefLoad
import com.welnovo.android.models.Export
import com.welnovo.android.models.Order
import com.welnovo.backend.Backend
import com.welnovo.backend.Currency
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.math.BigDecimal
import java.time.Duration
import com.welnovo.backend.Order as BackendOrder

/** Orders: the list by status tabs, one order's detail, cancel, payment, remark, row dialogs, balance movements. */
@RunWith(RobolectricTestRunner::class)
class OrderTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = TestSupport.backend()
        TestSupport.installed()
        // Every test here acts as the default user, whose id is "1".
        TestSupport.loggedIn(backend, "somchai")
        TestSupport.thaiTexts()
    }

    private fun text(key: String) = backend.state.resources["th"]!![key]!!
    private fun message(key: String) = backend.state.messages["th"]!![key]!!
    private fun order(id: String) = backend.state.orders.first { it.id == id }
    /**
     * Takes a user id and returns the THB balance as a BigDecimal; equals on BigDecimal also
     * compares scale.
     */
    private fun thb(user: String) = backend.state.ledger.balance(user, Currency.THB)

    /** Lets the main looper run its frames (layout passes) as well as what is due now. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * The most recently created dialog, whether or not it is still showing.
     */
    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Throws when no message is showing, which fails the test.
     */
    private fun dialogText(): String = TestSupport.shownMessage()!!

    // ---- the list ----------------------------------------------------------------------------

    private fun orderScreen(page: Int): OrderActivity {
        // The page extra picks the tab the pager opens on.
        val intent = Intent(context, OrderActivity::class.java).putExtra("page", page)
        // The tabs switch their spinner on from a background task: it runs once the screen is laid out.
        return TestSupport.heldBack { Robolectric.buildActivity(OrderActivity::class.java, intent).setup().visible().get() }
    }

    private fun listOn(screen: OrderActivity, tab: Int): RecyclerView {
        // The pager builds tab fragments only around the current tab, so a tab's view may not
        // exist yet.
        TestSupport.waitUntil("tab $tab's fragment") { screen.mOrderFragment[tab]?.view != null }
        return screen.mOrderFragment[tab]!!.view!!.findViewById(R.id.mRecyclerView)
    }

    /** The order numbers the list shows (adapter rows bound one by one). */
    private fun shown(list: RecyclerView): List<String> =
        (0 until list.adapter!!.itemCount).map { row(list, it) }.mapNotNull { it.findViewById<TextView?>(R.id.mNo)?.text?.toString() }

    /**
     * Creates and binds a fresh holder on every call, so any position can be read whether or not
     * it is laid out. The cast is unchecked because the adapter's holder type is not known here.
     */
    private fun row(list: RecyclerView, position: Int): View {
        val adapter = list.adapter!!
        @Suppress("UNCHECKED_CAST")
        val a = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Uses the position's view type, so header, line, summary and empty rows each get their
        // own layout.
        val holder = a.createViewHolder(list, a.getItemViewType(position))
        a.bindViewHolder(holder, position)
        return holder.itemView
    }

    /**
     * The list's parent is the SwipeRefreshLayout; rows must exist and the spinner must be off.
     */
    private fun waitForRows(list: RecyclerView) =
        TestSupport.waitUntil("the orders") { list.adapter!!.itemCount > 0 && !(list.parent as androidx.swiperefreshlayout.widget.SwipeRefreshLayout).isRefreshing }

    @Test
    fun listStartsOnTheCallersTabSearchesAndOpensAnOrder() {
        // The home menu opens the list on tab 2 (waiting for payment) when orders wait for payment.
        val screen = orderScreen(2)
        val pager = screen.findViewById<ViewPager>(R.id.container)
        // The pager opens on the tab asked for. There are eight tabs, and tab 2 is titled with the
        // label for status "1".
        assertEquals(2, pager.currentItem)
        assertEquals(8, pager.adapter!!.count)
        assertEquals(text("order_status_1"), pager.adapter!!.getPageTitle(2))
        val waiting = listOn(screen, 2)
        waitForRows(waiting)
        // Only order 2 waits for payment.
        assertEquals(listOf("OR000002"), shown(waiting))

        // Tab 0 lists every order of the user, newest first.
        pagerTo(screen, 0)
        val all = listOn(screen, 0)
        waitForRows(all)
        // (7 downTo 1) gives OR000007 down to OR000001.
        assertEquals((7 downTo 1).map { "OR00000$it" }, shown(all))

        // The search goes with the editor action, on the tab shown.
        val search = screen.findViewById<EditText>(R.id.mSearch)
        // This text is part of order 7's remark, so only that order matches.
        search.setText("ตีลังไม้")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        TestSupport.waitUntil("the search") { all.adapter!!.itemCount == 1 }
        val found = row(all, 0)
        assertEquals("OR000007", found.findViewById<TextView>(R.id.mNo).text.toString())
        // Center.baht formats the order's 746.75 the same way the row does.
        assertEquals(Center.baht(746.75), found.findViewById<TextView>(R.id.mAmount).text.toString())

        // Tapping the row opens its detail with the order.
        found.findViewById<View>(R.id.mCard).performClick()
        val open = TestSupport.started(screen, OrderDetailActivity::class.java)
        // The order travels as a parcel under "product", with id "7".
        assertEquals("7", open.getParcelableExtra<Order>("product")!!.id)

        // A search that finds nothing shows the empty row, which leads to the cart.
        search.setText("no-such-order")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The empty row has no mNo view, so mapNotNull drops it and shown is empty.
        TestSupport.waitUntil("the empty search") { shown(all).isEmpty() }
        val empty = row(all, 0)
        assertEquals(text("no_data"), empty.findViewById<TextView>(R.id.mTextEmpty).text.toString())
    }

    @Test
    fun listPagesByTenAndRefreshes() {
        // Eight more new orders of the user, as checkouts leave them.
        repeat(8) {
            // Eight more orders of user "1" make fifteen together with the seven fixtures.
            val o = BackendOrder(id = backend.state.nextId("order"), user = "1", quote = "เพิ่ม $it", exchange_rate = "5.20", create_date = "10/05/2024", create_time = "09:00")
            backend.state.orders.add(o)
        }
        val screen = orderScreen(0)
        val list = listOn(screen, 0)
        waitForRows(list)
        // The first page holds ten.
        assertEquals(10, list.adapter!!.itemCount)

        // Reaching the last row asks for page 2: 15 orders in all, and paging stops.
        list.scrollToPosition(9)
        // Lets the scroll lay out and reach the last row, which asks for page 2.
        settle()
        // 10 + 5 = 15 rows; the short second page marks the last page.
        TestSupport.waitUntil("page 2") { list.adapter!!.itemCount == 15 && !screen.mOrderFragment[0]!!.isLoading }
        assertTrue(screen.mOrderFragment[0]!!.isLastPage)
        // The oldest order comes last.
        assertEquals("OR000001", shown(list).last())

        // Staff prices order 1; the pull to refresh shows it among those waiting for payment.
        order("1").status = "1"
        pagerTo(screen, 2)
        val waiting = listOn(screen, 2)
        waitForRows(waiting)
        // The refresh is called directly instead of through a pull gesture.
        screen.mOrderFragment[2]!!.refreshItems()
        TestSupport.waitUntil("the refresh") { waiting.adapter!!.itemCount == 2 }
        // Newest first: order 2, then order 1.
        assertEquals(listOf("OR000002", "OR000001"), shown(waiting))
    }

    @Test
    fun aNextPageThatFailsLeavesNoSpinnerRowAndIsAskedForAgain() {
        repeat(8) {
            backend.state.orders.add(BackendOrder(id = backend.state.nextId("order"), user = "1", quote = "เพิ่ม $it", exchange_rate = "5.20", create_date = "10/05/2024", create_time = "09:00"))
        }
        val screen = orderScreen(0)
        val list = listOn(screen, 0)
        waitForRows(list)
        // The next page's request fails.
        backend.failing += "order/user"
        list.scrollToPosition(9)
        settle()
        TestSupport.waitUntil("the failed page") { !screen.mOrderFragment[0]!!.isLoading }
        // Still ten rows and still page 1, so the failed page was not counted.
        assertEquals(10, list.adapter!!.itemCount)
        assertEquals(1, screen.mOrderFragment[0]!!.page)
    }

    @Test
    fun aSearchEndsOnItsOwnTabWhenTheNextTabsAreBuiltMeanwhile() {
        val screen = orderScreen(0)
        val all = listOn(screen, 0)
        waitForRows(all)
        val search = screen.findViewById<EditText>(R.id.mSearch)
        search.setText("ตีลังไม้")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Tab 2 shown before the answer comes: the pager builds tabs 3 and 4.
        pagerTo(screen, 2)
        // The search's answer still lands on tab 0, although tabs 3 and 4 were built meanwhile.
        TestSupport.waitUntil("the search") { all.adapter!!.itemCount == 1 }
        // Neither the loading flag nor the spinner is left on.
        assertFalse(screen.mOrderFragment[0]!!.isLoading)
        assertFalse((all.parent as androidx.swiperefreshlayout.widget.SwipeRefreshLayout).isRefreshing)
    }

    @Test
    fun aSearchAfterTheScreenIsRecreatedReloadsTheShownTab() {
        // Without a page extra, the pager opens on tab 0.
        val controller = Robolectric.buildActivity(OrderActivity::class.java, Intent(context, OrderActivity::class.java))
        TestSupport.heldBack { controller.setup().visible().get() }
        // A rotation: the pager's fragments come back from the saved state.
        val screen = TestSupport.heldBack { controller.recreate().get() }
        val search = screen.findViewById<EditText>(R.id.mSearch)
        search.setText("ตีลังไม้")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", and that
        // tag finds the restored tab 0.
        val tab = screen.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.container}:0")!!
        val list = tab.view!!.findViewById<RecyclerView>(R.id.mRecyclerView)
        TestSupport.waitUntil("the search") { list.adapter!!.itemCount == 1 }
        assertEquals("OR000007", row(list, 0).findViewById<TextView>(R.id.mNo).text.toString())
    }

    /**
     * Both the setter and a settle run inside heldBack, and returning the screen gives the block a
     * value.
     */
    private fun pagerTo(screen: OrderActivity, tab: Int) = TestSupport.heldBack {
        screen.findViewById<ViewPager>(R.id.container).currentItem = tab
        settle()
        screen
    }

    // ---- one order -----------------------------------------------------------------------------

    private fun detail(intent: Intent): OrderDetailActivity {
        val screen = Robolectric.buildActivity(OrderDetailActivity::class.java, intent).setup().visible().get()
        // Loaded means the adapter's data is set and the pull spinner is off.
        TestSupport.waitUntil("the order's detail") {
            screen.mOrderDetailAdapter.data != null && !screen.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipe_container).isRefreshing
        }
        return screen
    }

    /**
     * Loads the order from the "order_id" extra instead of from a parcel.
     */
    private fun detailById(id: String) = detail(Intent(context, OrderDetailActivity::class.java).putExtra("order_id", id))

    private fun rows(screen: OrderDetailActivity): RecyclerView = screen.findViewById(R.id.mRecyclerView)

    private fun textsOf(view: View) = TestSupport.texts(view)

    @Test
    fun detailLoadsByIdWithShopsRowsAndTotals() {
        val screen = detailById("2")
        assertEquals("OR000002", screen.findViewById<TextView>(R.id.mNoValue).text.toString())
        assertEquals("WN0001#2", screen.findViewById<TextView>(R.id.mReferenceValue).text.toString())
        // The status line joins the status label with the order_status_1 text, and the bottom
        // button offers the payment submission.
        assertEquals(text("status") + ": " + text("order_status_1"), screen.findViewById<TextView>(R.id.mStatus).text.toString())
        assertEquals(text("summittting_payment"), screen.findViewById<Button>(R.id.mBottomAction).text.toString())

        // Two shops: header, line, summary each, then the closing row.
        val list = rows(screen)
        // Two shops of three rows each, plus one closing row: 2 × 3 + 1 = 7.
        assertEquals(7, list.adapter!!.itemCount)
        // Shop headers are numbered, starting from "1. ".
        assertTrue(textsOf(row(list, 0)).any { it.startsWith("1. 深圳音频配件") })
        val line = textsOf(row(list, 1))
        assertTrue(line.contains("蓝牙耳机"))
        assertTrue(line.contains(text("cn_currency") + " 89.00 x 2"))
        // 89.00 × 2 = 178.00 in the cn currency, and 178.00 × 5.20 = 925.60 in baht; all three
        // totals fit a rate of 5.20.
        assertTrue(line.contains(text("thai_currency") + " 925.60"))
        val summary = textsOf(row(list, 2))
        assertTrue(summary.contains(text("cn_currency") + " 190.00"))
        // The shop's summary is 190.00 × 5.20 = 988.00.
        assertTrue(summary.contains(text("thai_currency") + " 988.00"))
        val end = textsOf(row(list, 6))
        // The closing row totals both shops: 303.00 × 5.20 = 1,575.60.
        assertTrue(end.contains(text("thai_currency") + " 1,575.60"))
        assertTrue(end.contains(text("cn_currency") + " 303.00"))
    }

    @Test
    fun aReusedShopHeaderLeavesThePreviousShopsSwitchesAsTheyWere() {
        val screen = detailById("2")
        val list = rows(screen)
        @Suppress("UNCHECKED_CAST")
        val a = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // One header row bound to the first shop (QC), then reused for the second (craft).
        val holder = a.createViewHolder(list, a.getItemViewType(0))
        // Rows 0 and 3 are the two shops' headers. Binding one holder to both must not copy one
        // shop's QC and craft switches onto the other.
        a.bindViewHolder(holder, 0)
        a.bindViewHolder(holder, 3)
        val shops = screen.mOrderDetailAdapter.data!!.header
        // Shop 1 keeps QC on and craft off, and shop 2 keeps QC off and craft on.
        assertEquals(listOf("1", "0", "0", "1"), listOf(shops[0].is_qc, shops[0].is_craft, shops[1].is_qc, shops[1].is_craft))
    }

    @Test
    fun aFinishedOrdersStatusReadsOnTheLayoutsBackground() {
        // Orders 6 and 7 are at statuses "5" and "6", which the screen does not colour.
        listOf("6", "7").forEach { id ->
            val status = detailById(id).findViewById<TextView>(R.id.mStatus)
            // The cast fails unless the background is a ColorDrawable, and the text colour must
            // differ from it.
            assertNotEquals(status.currentTextColor, (status.background as ColorDrawable).color)
        }
    }

    @Test
    fun aNewOrderIsCancelledAfterTheConfirm() {
        val screen = detailById("1")
        screen.findViewById<Button>(R.id.mBottomAction).performClick()
        // The confirm dialog asks before anything is sent.
        assertEquals(text("approve_question_desc"), latestDialog().findViewById<TextView>(R.id.mMessageConfirm).text.toString())
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        // The server marks the cancelled order "-1".
        TestSupport.waitUntil("the cancel") { order("1").status == "-1" }
        TestSupport.waitUntil("the reply") { TestSupport.dialog(R.id.mMessage) != null }
        TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()
        // OK on the reply finishes the screen with RESULT_OK.
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun aCancelOrAPaymentLostOnTheWaySaysSoAndCanBeTriedAgain() {
        // The extra 2000.00 lets the balance cover the payment, so the sheet can open.
        backend.state.ledger.post("1", Currency.THB, BigDecimal("2000.00"), "1", "top-up")
        val toCancel = detailById("1")
        // Both screens load, and the sheet opens, before the backend stops.
        val sheet = openPaymentSheet(detailById("2"), "1")
        backend.stop()

        val cancel = toCancel.findViewById<Button>(R.id.mBottomAction)
        cancel.performClick()
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        TestSupport.failed(cancel, "the cancel's failure")
        TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()

        val pay = sheet.findViewById<Button>(R.id.mPaymentSubmit)
        pay.performClick()
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        TestSupport.failed(pay, "the payment's failure")
    }

    @Test
    fun anOrderStaffPricedMeanwhileCannotBeCancelled() {
        val screen = detailById("1")
        // The server changes the status after the screen loaded, so the screen still offers the
        // cancel.
        order("1").status = "1"
        screen.findViewById<Button>(R.id.mBottomAction).performClick()
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        TestSupport.waitUntil("the refusal") { TestSupport.dialog(R.id.mMessage) != null }
        assertEquals(message("order_cancel_refused"), dialogText())
        // The refusal leaves the status as it was and keeps the screen open.
        assertEquals("1", order("1").status)
        assertFalse(screen.isFinishing)
    }

    private fun openPaymentSheet(screen: OrderDetailActivity, user: String): Dialog {
        // screen.cash is a Double. valueOf and setScale(2) turn 1575.6 into 1575.60, so BigDecimal
        // equals, which compares scale, can match the ledger.
        TestSupport.waitUntil("the balance") { BigDecimal.valueOf(screen.cash).setScale(2) == thb(user) }
        screen.findViewById<Button>(R.id.mBottomAction).performClick()
        return latestDialog()
    }

    @Test
    fun aPricedOrderIsPaidFromTheBalanceWithARemark() {
        // Staff approved a top-up that covers the order.
        backend.state.ledger.post("1", Currency.THB, BigDecimal("2000.00"), "1", "top-up")
        // The balance before payment, after the 2000.00 top-up.
        val before = thb("1")
        val screen = detailById("2")
        val sheet = openPaymentSheet(screen, "1")
        // The sheet shows the order's whole total.
        assertEquals(text("thai_currency") + " 1,575.60", sheet.findViewById<TextView>(R.id.mPaymentValue).text.toString())
        sheet.findViewById<EditText>(R.id.mRemarkValue).setText("ส่งพร้อมกันทั้งหมด")
        sheet.findViewById<Button>(R.id.mPaymentSubmit).performClick()
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        // Status "2" marks the paid order.
        TestSupport.waitUntil("the payment") { order("2").status == "2" }
        // The ledger drops by exactly the total, and the remark is stored as submit_remark.
        assertEquals(before - BigDecimal("1575.60"), thb("1"))
        assertEquals("ส่งพร้อมกันทั้งหมด", order("2").submit_remark)
        TestSupport.waitUntil("the reply") { TestSupport.dialog(R.id.mMessage) != null }
        assertEquals(message("order_paid"), dialogText())
        TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun aTotalAboveTheBalanceIsRefusedOnTheScreenAndNothingIsPaid() {
        val user = "1"
        val balance = thb(user)
        // Leave less than the order's 1,575.60 in the account.
        if (balance >= BigDecimal("1575.60")) backend.state.ledger.post(user, Currency.THB, (balance - BigDecimal("100.00")).negate(), "2", "withdrawal")
        // With a balance of 3,000.00, the withdrawal above is −2,900.00, so 100.00 is left. A
        // balance already under 1,575.60 stays as it was.
        val left = thb(user)
        val screen = detailById("2")
        val sheet = openPaymentSheet(screen, user)
        // The submit is refused on the screen before any confirm, so no request is sent.
        sheet.findViewById<Button>(R.id.mPaymentSubmit).performClick()
        assertEquals(text("no_remain_cash"), dialogText())
        assertEquals("1", order("2").status)
        // The status and the balance are both unchanged.
        assertEquals(left, thb(user))
    }

    @Test
    fun theRemarkIsSavedWhereItIsEditedAndShowingParcelRowsSavesNothing() {
        // Order 7 has a remark and a parcel row with an empty note of its own.
        val screen = detailById("7")
        val list = rows(screen)
        (0 until list.adapter!!.itemCount).forEach { row(list, it) }
        // Binds every row once, parcel rows included, then lets the main looper run.
        settle()
        // Binding the parcel row's empty note did not overwrite the order's remark.
        assertEquals("ตีลังไม้ด้วย", order("7").quote)

        // Typing alone saves the remark; no button is pressed.
        screen.findViewById<EditText>(R.id.mQuoteValue).setText("ตีลังไม้ทุกกล่อง")
        TestSupport.waitUntil("the remark to be saved") { order("7").quote == "ตีลังไม้ทุกกล่อง" }
    }

    @Test
    fun aRemarkThatCannotBeSentSaysSo() {
        val screen = detailById("7")
        backend.stop()
        screen.findViewById<EditText>(R.id.mQuoteValue).setText("ตีลังไม้ทุกกล่อง")
        TestSupport.waitUntil("the failure") { TestSupport.shownMessage() != null }
        // A request with no answer shows this fixed text rather than a server message.
        assertEquals("Error call service", dialogText())
    }

    @Test
    fun aCancelledOrdersRemarkIsNotSaved() {
        // Order 5 is cancelled, so the server refuses the remark and the quote stays empty.
        val screen = detailById("5")
        screen.findViewById<EditText>(R.id.mQuoteValue).setText("ขอสั่งใหม่")
        TestSupport.waitUntil("the refusal") { TestSupport.dialog(R.id.mMessage) != null }
        assertEquals(message("order_cancelled_locked"), dialogText())
        assertEquals("", order("5").quote)
    }

    @Test
    fun rowsOpenTheLinkThePictureAndTheShippingBill() {
        val screen = detailById("7")
        val list = rows(screen)
        // Row 1 is the first shop's first line.
        val line = row(list, 1)

        // The title offers the product's link: open it or copy it.
        line.findViewById<TextView>(R.id.mTitle).performClick()
        val links = latestDialog()
        // The dialog's first entry opens the link, and the second copies it.
        assertEquals(text("view_this_item"), links.findViewById<TextView>(R.id.tc1).text.toString())
        links.findViewById<ImageView>(R.id.ic1).performClick()
        val browser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The browser is started with ACTION_VIEW on the product's link.
        assertEquals("https://shop.example/item/3003", browser.dataString)
        links.findViewById<ImageView>(R.id.ic2).performClick()
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("https://shop.example/item/3003", clip.getItemAt(0).text.toString())

        // The picture opens full screen.
        val before = latestDialog()
        line.findViewById<ImageView>(R.id.mImage).performClick()
        assertNotSame(before, latestDialog())
        assertTrue(latestDialog().isShowing)

        // A parcel paid in a shipping bill links to that bill.
        order("7").shops[0].tracks[0].apply { payment_id = "1"; payment_no = "EX000001" }
        // refreshItems reloads the order, and the adapter's footer then carries the bill.
        screen.refreshItems()
        TestSupport.waitUntil("the reload") { screen.mOrderDetailAdapter.data!!.footer[0].track_all[0].payment_id == "1" }
        // Row 2 is that shop's parcel row in this layout.
        val parcel = row(list, 2)
        val bill = parcel.findViewById<TextView>(R.id.mExportValue)
        assertEquals("EX000001", bill.text.toString())
        bill.performClick()
        val toBill = TestSupport.started(screen, ExportDetailActivity::class.java)
        // The bill travels as an Export parcel that carries the payment id.
        assertEquals("1", toBill.getParcelableExtra<Export>("product")!!.payment_id)
    }

    @Test
    fun aPaidOrderShowsItsBalanceMovements() {
        val screen = detailById("3")
        // For a paid order, the bottom button opens the balance movements.
        screen.findViewById<Button>(R.id.mBottomAction).performClick()
        val intent = TestSupport.started(screen, BalanceRefListActivity::class.java)
        assertEquals("3", intent.getStringExtra("id"))
        // The type extra makes BalanceRefListActivity load by order.
        assertEquals(BalanceRefLoad.ORDER, intent.getParcelableExtra<BalanceRefLoad>("type"))

        val movements = Robolectric.buildActivity(BalanceRefListActivity::class.java, intent).setup().visible().get()
        val list = movements.findViewById<RecyclerView>(R.id.mRecyclerView)
        TestSupport.waitUntil("the movements") { list.adapter!!.itemCount > 0 }
        // single() requires exactly one ledger row for this order.
        val paid = backend.state.ledger.rowsFor("order", "3").single()
        assertEquals(1, list.adapter!!.itemCount)
        val shown = row(list, 0)
        assertEquals(paid.no, shown.findViewById<TextView>(R.id.mNo).text.toString())
        // In this list the amount comes before the currency label.
        assertEquals("${backend.state.money(paid.amount)} ${text("thai_currency")}", shown.findViewById<TextView>(R.id.mAmount).text.toString())
    }
}
