/*
 * Drives the Taobao screens against a seeded backend and compares what they show with that
 * backend's state after each action. setUp creates the backend, marks the app installed, logs the
 * seeded user in and switches to Thai texts, in that order, so every screen opens logged in. The
 * helpers read list contents from adapter data rather than from views, and they return empty until
 * the fragment and adapter exist, so they can be polled in waitUntil. On the new-payment screen
 * every edit makes the calculator answer again, so the helpers wait for all pending answers before
 * and after each edit.
 */
package com.welnovo.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.welnovo.android.config.Center
import com.welnovo.android.enums.BalanceRefLoad
import com.welnovo.android.models.Balance
import com.welnovo.android.models.BalanceType
import com.welnovo.android.models.Taobao
import com.welnovo.backend.Backend
import com.welnovo.backend.Currency
import com.welnovo.backend.ServiceArea
import com.welnovo.backend.TaobaoPayment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.math.BigDecimal
import java.math.RoundingMode

/** Taobao payments: the three tabs and their FAB, the orders with search and remark, a new payment, an order's detail, the yuan balance. */
@RunWith(RobolectricTestRunner::class)
class TaobaoTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A fresh backend is made for every test in setUp, so changes to its state never carry over
     * between tests.
     */
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = TestSupport.backend()
        TestSupport.installed()
        TestSupport.loggedIn(backend, "somchai")
        TestSupport.thaiTexts()
    }

    /**
     * Three rows is the seeded number of orders, so a return means the first page has loaded.
     */
    private fun taobaoScreen(): Pair<TaobaoActivity, TaobaoFragment> {
        val screen = Robolectric.buildActivity(TaobaoActivity::class.java).setup().visible().get()
        TestSupport.waitUntil("the orders") { rows(screen).size == 3 }
        return screen to screen.supportFragmentManager.findFragmentById(R.id.mContentTaobao) as TaobaoFragment
    }

    /**
     * Returns an empty list while the fragment, its view or its adapter is missing, and drops null
     * entries so that only orders are counted.
     */
    private fun rows(screen: TaobaoActivity): List<Taobao> {
        val fragment = screen.supportFragmentManager.findFragmentById(R.id.mContentTaobao) as? TaobaoFragment ?: return emptyList()
        val adapter = fragment.view?.findViewById<RecyclerView>(R.id.mRecyclerView)?.adapter as TaobaoFragment.TaobaoAdapter? ?: return emptyList()
        return (adapter.data ?: emptyList<Taobao?>()).filterNotNull()
    }

    @Test
    fun ordersWithSearchAndTheirRemarkSavedInline() {
        val (screen, fragment) = taobaoScreen()
        // The orders come newest first: ids 3, 2, 1.
        assertEquals(listOf("3", "2", "1"), rows(screen).map { it.id })
        val recycler = TestSupport.laidOut(fragment.requireView().findViewById(R.id.mRecyclerView))
        // Typing a remark into the first row, order 3, saves it without any button.
        recycler.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<EditText>(R.id.mRemarkValue).setText("รองเท้าผ้าใบ")
        TestSupport.waitUntil("the remark saved") { backend.state.taobaos.first { it.id == "3" }.remark == "รองเท้าผ้าใบ" }

        // An order number finds its payment.
        val search = screen.findViewById<EditText>(R.id.mSearch)
        search.setText("2024050615301101")
        // The search runs on the keyboard's search action, not on each change of the text.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        TestSupport.waitUntil("the search result") { rows(screen).map { it.id } == listOf("2") }
        // The row bound again keeps one remark watcher: one save a keystroke, none for the bind.
        assertEquals(1, shadowOf(TestSupport.row(recycler, 0).findViewById<EditText>(R.id.mRemarkValue)).watchers.size)
    }

    @Test
    fun aLaterPageThatFailsDropsItsLoadingRowAndPage() {
        (4..11).forEach { n -> backend.state.taobaos.add(TaobaoPayment(id = "$n", user = "1", total_order = "10.00", create_date = "12/06/2024")) }
        val screen = Robolectric.buildActivity(TaobaoActivity::class.java).setup().visible().get()
        TestSupport.waitUntil("page 1") { rows(screen).size == 10 }
        val fragment = screen.supportFragmentManager.findFragmentById(R.id.mContentTaobao) as TaobaoFragment
        backend.stop()
        // With the server stopped, the request for the page after the first ten rows fails; the
        // helper also reads fragment.page to check that the page is dropped.
        TestSupport.failedNextPage(fragment.requireView().findViewById(R.id.mRecyclerView), 10) { fragment.page }
        // The loading flag has to be cleared after the failed page.
        assertFalse(fragment.isLoading)
    }

    @Test
    fun theYuanTabLeftBeforeItsBalanceTypesComeDropsThem() {
        val (screen, _) = taobaoScreen()
        screen.findViewById<View>(R.id.mBalanceCn).performClick()
        // Runs the fragment transaction now, so the yuan tab is attached before its request is
        // held back.
        screen.supportFragmentManager.executePendingTransactions()
        TestSupport.answersWaiting()
        // The tab asks for the balance types; their answer waits while the user goes back to the orders.
        shadowOf(Looper.getMainLooper()).idle()
        TestSupport.answersWaiting()
        screen.findViewById<View>(R.id.mTaobao).performClick()
        screen.supportFragmentManager.executePendingTransactions()
        TestSupport.waitUntil("the orders again") { rows(screen).size == 3 }
        // The late balance-types answer must not replace the orders shown again.
        assertTrue(screen.supportFragmentManager.findFragmentById(R.id.mContentTaobao) is TaobaoFragment)
    }

    @Test
    fun theFabStartsWhatTheTabOffers() {
        val (screen, _) = taobaoScreen()
        // One FAB serves all three tabs, and each tab decides which screen it starts.
        val fab = screen.findViewById<View>(R.id.mAdd)
        fab.performClick()
        assertEquals(TaobaoCreateActivity::class.java.name, shadowOf(screen).nextStartedActivityForResult.intent.component!!.className)
        screen.findViewById<View>(R.id.mShopback).performClick()
        fab.performClick()
        assertEquals(ShopbackCreateActivity::class.java.name, shadowOf(screen).nextStartedActivityForResult.intent.component!!.className)
        screen.findViewById<View>(R.id.mBalanceCn).performClick()
        fab.performClick()
        val withdraw = shadowOf(screen).nextStartedActivityForResult
        assertEquals(YuanWithdrawActivity::class.java.name, withdraw.intent.component!!.className)
        // Only the yuan withdrawal is started with request code 99.
        assertEquals(99, withdraw.requestCode)
    }

    @Test
    fun yuanBalanceMovementsByType() {
        val (screen, _) = taobaoScreen()
        screen.findViewById<View>(R.id.mBalanceCn).performClick()
        TestSupport.waitUntil("the yuan tab") { screen.supportFragmentManager.findFragmentById(R.id.mContentTaobao) is BalanceCnFragment }
        val cn = screen.supportFragmentManager.findFragmentById(R.id.mContentTaobao) as BalanceCnFragment
        // Finds the child BalanceFragment whose "type" argument has that id and returns its rows,
        // or nothing while it is missing.
        fun page(typeId: String): List<Balance> {
            val f = cn.childFragmentManager.fragments.filterIsInstance<BalanceFragment>()
                .firstOrNull { it.arguments?.getParcelable<BalanceType>("type")?.id == typeId } ?: return emptyList()
            val adapter = f.view?.findViewById<RecyclerView>(R.id.mRecyclerView)?.adapter as BalanceFragment.BalanceAdapter? ?: return emptyList()
            return (adapter.data ?: emptyList<Balance?>()).filterNotNull()
        }
        val all = backend.state.ledger.rowsOf("1", Currency.CNY)
        // Type "-2" lists every yuan movement, and its first page holds at most ten; with 14
        // ledger rows it would wait for 10.
        TestSupport.waitUntil("all yuan movements") { page("-2").size == minOf(all.size, 10) }
        assertEquals(all.take(10).map { it.no }, page("-2").map { it.balance_no })

        val pager = cn.requireView().findViewById<ViewPager>(R.id.container)
        // The Taobao tab is located by its title, which must equal the Thai name of the backend's
        // Taobao balance type, not by its position.
        val taobaoTab = (0 until pager.adapter!!.count).first { pager.adapter!!.getPageTitle(it) == backend.state.balanceTypes.first { t -> t.id == ServiceArea.T_TAOBAO }.name["th"] }
        pager.currentItem = taobaoTab
        val taobaoRows = backend.state.ledger.rowsOf("1", Currency.CNY, ServiceArea.T_TAOBAO)
        TestSupport.waitUntil("the Taobao movements") { page(ServiceArea.T_TAOBAO).size == taobaoRows.size }
        assertEquals(taobaoRows.map { it.no }, page(ServiceArea.T_TAOBAO).map { it.balance_no })
    }

    /**
     * Waiting for the first total means the calculator has answered once before any edit is made.
     */
    private fun createScreen(): TaobaoCreateActivity {
        val screen = Robolectric.buildActivity(TaobaoCreateActivity::class.java, Intent(context, TaobaoCreateActivity::class.java)).setup().visible().get()
        TestSupport.waitUntil("the first total") { screen.findViewById<TextView>(R.id.mTotalBahtValue).text.isNotEmpty() }
        return screen
    }

    /**
     * The row at that position, laid out. Each edit asks the calculator again, through every watcher bound to the
     * row (a layout pass binds it again and asks too), and the answers may come in any order: the answers to one
     * state all arrive before the next edit.
     */
    private fun rowView(screen: TaobaoCreateActivity, position: Int): View {
        val row = TestSupport.laidOut(screen.findViewById(R.id.mRecyclerView)).findViewHolderForAdapterPosition(position)!!.itemView
        TestSupport.answered("the totals before the edit")
        return row
    }

    private fun fillRow(screen: TaobaoCreateActivity, position: Int, order: String, price: String) {
        val row = rowView(screen, position)
        row.findViewById<EditText>(R.id.mOrder).setText(order)
        row.findViewById<EditText>(R.id.mPrice).setText(price)
        TestSupport.answered("the totals of the edit")
    }

    private fun addRow(screen: TaobaoCreateActivity) {
        // The add button is taken from the row at adapter position 1.
        rowView(screen, 1).findViewById<View>(R.id.mAdd).performClick()
        TestSupport.answered("the totals with the new row")
    }

    @Test
    fun newPaymentWithALiveTotalTakesYuanThenBaht() {
        val yuan = backend.state.ledger.balance("1", Currency.CNY)
        val baht = backend.state.ledger.balance("1", Currency.THB)
        val screen = createScreen()
        fillRow(screen, 0, "2024061200000001", "30")
        addRow(screen)
        // The yuan balance pays first; what it does not cover is paid in baht at the order rate, plus the fee per order.
        val second = yuan + BigDecimal("15.50")
        fillRow(screen, 1, "2024061200000002", second.toPlainString())

        val total = BigDecimal("30.00") + second
        val due = BigDecimal("45.50").multiply(BigDecimal("5.20")).setScale(2, RoundingMode.HALF_UP) + BigDecimal("40.00")
        TestSupport.waitUntil("the live total") { screen.findViewById<TextView>(R.id.mTotalYuanValue).text.toString() == total.setScale(2).toPlainString() }
        assertEquals(due.toPlainString(), screen.findViewById<TextView>(R.id.mTotalBahtValue).text.toString())
        assertEquals("40.00", screen.findViewById<TextView>(R.id.mTotalServiceValue).text.toString())

        screen.findViewById<EditText>(R.id.mTaobaoValue).setText("somchai_tb")
        screen.findViewById<EditText>(R.id.mPasswordTaobaoValue).setText("tb-secret")
        screen.findViewById<EditText>(R.id.mQuoteValue).setText("เสื้อ 2 ตัว")
        screen.findViewById<Button>(R.id.mSave).performClick()
        // Save only opens a confirmation; the payment is sent once it is confirmed.
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        TestSupport.waitUntil("the saved message") { TestSupport.dialog(R.id.mMessage) != null }
        assertEquals(backend.state.messages["th"]!!["taobao_saved"], TestSupport.dialog(R.id.mMessage)!!.findViewById<TextView>(R.id.mMessage).text.toString())
        TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()
        // Dismissing the saved message finishes the screen with RESULT_OK, so the list can reload.
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)

        val saved = backend.state.taobaos.last()
        assertEquals(listOf("2024061200000001" to "30.00", "2024061200000002" to second.setScale(2).toPlainString()), saved.lines.map { it.order to it.price })
        assertEquals(listOf("somchai_tb", "เสื้อ 2 ตัว", total.setScale(2).toPlainString()), listOf(saved.taobao_name, saved.remark, saved.total_order))
        // The yuan balance is used up entirely and the baht balance drops by exactly the amount
        // due.
        assertEquals(BigDecimal("0.00"), backend.state.ledger.balance("1", Currency.CNY))
        assertEquals(baht - due, backend.state.ledger.balance("1", Currency.THB))
    }

    @Test
    fun aPaymentAboveTheBalanceOrWithAZeroPriceIsRefusedOnScreen() {
        val count = backend.state.taobaos.size
        val screen = createScreen()
        // A price far above any balance, then a second row left empty, gives a total of 999999.00,
        // since the empty price counts as nothing.
        fillRow(screen, 0, "2024061200000001", "999999")
        addRow(screen)
        fillRow(screen, 1, "2024061200000002", "")
        TestSupport.waitUntil("the live total") { screen.findViewById<TextView>(R.id.mTotalYuanValue).text.toString() == "999999.00" }
        screen.findViewById<EditText>(R.id.mTaobaoValue).setText("somchai_tb")
        screen.findViewById<Button>(R.id.mSave).performClick()
        // Both faults appear in one message, one per line, and nothing is sent to the backend.
        assertEquals(Center.getResource(context, "no_remain_cash") + "\nรายการที่ 2 ราคาต้องมากกว่า 0", TestSupport.dialog(R.id.mMessage)!!.findViewById<TextView>(R.id.mMessage).text.toString())
        assertEquals(count, backend.state.taobaos.size)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun aSaveTheServerFailsCanBeSentAgain() {
        backend.failing += "taobao/save"
        val screen = createScreen()
        fillRow(screen, 0, "2024061200000001", "30")
        screen.findViewById<EditText>(R.id.mTaobaoValue).setText("somchai_tb")
        screen.findViewById<Button>(R.id.mSave).performClick()
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        // After the failed save the save button must let the payment be sent again.
        TestSupport.failed(screen.findViewById(R.id.mSave))
    }

    @Test
    fun anOrdersDetailSavesItsRemarkAndReportsBackOnUp() {
        val (screen, fragment) = taobaoScreen()
        val recycler = TestSupport.laidOut(fragment.requireView().findViewById(R.id.mRecyclerView))
        // The second row is payment 2: one line paid, one cancelled.
        recycler.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.mCard).performClick()
        val toDetail = shadowOf(screen).nextStartedActivityForResult
        assertEquals(TaobaoDetailActivity::class.java.name, toDetail.intent.component!!.className)

        val detail = Robolectric.buildActivity(TaobaoDetailActivity::class.java, toDetail.intent).setup().visible().get()
        // 560.00 is the amount shown for payment 2.
        assertEquals("560.00", detail.findViewById<TextView>(R.id.mWantcashValue).text.toString())
        val lines = TestSupport.laidOut(detail.findViewById(R.id.mRecyclerView))
        assertEquals(2, lines.adapter!!.itemCount)
        assertEquals("ร้านค้ายกเลิกคำสั่งซื้อ คืนเงินเป็นเงินหยวน", lines.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.mCancelRemark).text.toString())

        detail.findViewById<EditText>(R.id.mQuoteValue).setText("ของเล่น")
        // The detail's remark is saved as it is typed, just as on the list.
        TestSupport.waitUntil("the remark saved") { backend.state.taobaos.first { it.id == "2" }.remark == "ของเล่น" }

        detail.findViewById<View>(R.id.mBalance).performClick()
        val toRefs = shadowOf(detail).nextStartedActivityForResult
        assertEquals("2", toRefs.intent.getStringExtra("id"))
        // The movements screen gets the payment id together with the TAOBAO type, so it asks only
        // for this order's movements.
        assertEquals(BalanceRefLoad.TAOBAO, toRefs.intent.getParcelableExtra<BalanceRefLoad>("type"))
        val refs = Robolectric.buildActivity(BalanceRefListActivity::class.java, toRefs.intent).setup().visible().get()
        // The expected count is however many ledger rows belong to Taobao payment 2.
        val expected = backend.state.ledger.rowsFor("taobao", "2").size
        TestSupport.waitUntil("the balance movements") { refs.findViewById<RecyclerView>(R.id.mRecyclerView).adapter!!.itemCount == expected }

        // The toolbar's Up reports the change as the system back does, and the list reloads.
        val toolbar = detail.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertTrue(detail.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        // Robolectric does not deliver the result by itself, so the detail's result is handed to
        // the list here, and the list reloads with the new remark.
        shadowOf(screen).receiveResult(toDetail.intent, Activity.RESULT_OK, shadowOf(detail).resultIntent)
        TestSupport.waitUntil("the list reloaded") { rows(screen).firstOrNull { it.id == "2" }?.remark == "ของเล่น" }
    }
}
