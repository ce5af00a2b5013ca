/*
 * Drives the export screens under Robolectric against a test backend whose state each test reads
 * and edits directly. setUp builds that backend and signs a user in, and exportScreen opens
 * ExportActivity and waits for its first tab's data. The helpers reach into the fragment map, the
 * RecyclerView adapters and the intents of started activities, so each test follows the path a tap
 * takes: list row to ExportDetailActivity, bill to BalanceRefListActivity, empty list to
 * CartActivity. Expected values come from backend.state rather than fixed text, so the assertions
 * follow whatever that state holds.
 */
package com.welnovo.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.welnovo.android.config.Center
import com.welnovo.android.enums.BalanceRefLoad
import com.welnovo.android.holder.EmptyHolder
import com.welnovo.android.models.ExportType
import com.welnovo.backend.Backend
import com.welnovo.backend.BillRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExportTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = TestSupport.backend()
        TestSupport.installed()
        // loggedIn is given the backend built at the start of setUp, so it has to run after that
        // assignment.
        TestSupport.loggedIn(backend, "somchai")
    }

    /** ExportActivity as the menu starts it (no extras), with the first tab loaded. */
    private fun exportScreen(): ExportActivity {
        // setup runs create, start and resume, and visible attaches the window so rows are laid
        // out and can take clicks.
        val screen = Robolectric.buildActivity(ExportActivity::class.java, Intent(context, ExportActivity::class.java)).setup().visible().get()
        // The fragment's view and its adapter data appear only once loading completes, and reading
        // adapter data earlier would hit a null through the !! in the helpers.
        TestSupport.waitUntil("the first tab") { screen.mExportFragment[0]?.view != null && adapter(screen.mExportFragment[0]!!).data != null }
        return screen
    }

    private fun list(f: ExportFragment) = f.view!!.findViewById<RecyclerView>(R.id.mRecyclerView)
    private fun adapter(f: ExportFragment) = list(f).adapter as ExportFragment.ExportAdapter
    /**
     * A null entry in the data maps to a null number here, so a comparison with a list of plain
     * payment numbers fails if such an entry is present.
     */
    private fun shown(f: ExportFragment): List<String?> = adapter(f).data!!.map { it?.payment_no }
    /**
     * first throws when no fragment carries that status id yet, so callers wait on loaded before
     * calling this.
     */
    private fun tab(screen: ExportActivity, status: String) =
        screen.mExportFragment.values.first { it.arguments!!.getParcelable<ExportType>("type")!!.id == status }

    /**
     * Uses safe calls throughout, so it answers false instead of throwing while a tab's fragment
     * has no arguments or view yet.
     */
    private fun loaded(screen: ExportActivity, status: String) = screen.mExportFragment.values
        .any { it.arguments?.getParcelable<ExportType>("type")?.id == status && it.view != null && adapter(it).data != null }

    private fun search(screen: ExportActivity, text: String) {
        val box = screen.findViewById<EditText>(R.id.mSearch)
        box.setText(text)
        // Sends the keyboard's search action, which is what runs the search; setting the text
        // alone does not.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /**
     * Orders by numeric id, newest first, as the list does: "13" comes before "9" here, while
     * string order would put "9" first.
     */
    private fun bills(user: String = "1") = backend.state.bills.filter { it.user == user }.sortedByDescending { it.id.toInt() }

    /** Opens the bill of that row of the first tab, as a click on the row does. */
    private fun openBill(screen: ExportActivity, position: Int): ExportDetailActivity {
        val all = screen.mExportFragment[0]!!
        (rowAt(list(all), position) as ExportFragment.ExportHolder).card.performClick()
        val toDetail = shadowOf(screen).nextStartedActivityForResult
        assertEquals(ExportDetailActivity::class.java.name, toDetail.intent.component!!.className)
        // The mask keeps the low 16 bits, the part the caller chose, because a request started
        // from a fragment carries extra bits above them.
        assertEquals(ExportFragment.START_ACTIVITY_CODE, toDetail.requestCode and 0xffff)
        val detail = Robolectric.buildActivity(ExportDetailActivity::class.java, toDetail.intent).setup().visible().get()
        // porex11 holds the payment number once the bill has loaded (see the bill test), so
        // non-empty text means the detail request has completed.
        TestSupport.waitUntil("the bill") { detail.findViewById<TextView>(R.id.porex11).text.isNotEmpty() }
        return detail
    }

    @Test
    fun exportsListByTabWithSearchAndPaging() {
        val screen = exportScreen()
        val all = screen.mExportFragment[0]!!
        assertEquals(bills().map { it.payment_no }, shown(all))
        // Row 3 is checked against the last entry of bills(), the oldest bill, which the first tab
        // must show at that position.
        val row = rowAt(list(all), 3) as ExportFragment.ExportHolder
        val sent = bills().last()
        assertEquals(listOf(sent.create_date, sent.payment_no, sent.export_date, "Kerry", backend.state.text("th", "export_status_3")),
            listOf(row.date, row.number, row.datedo, row.Typeproduct, row.status).map { it.text.toString() })
        assertEquals("${sent.export_price} ${Center.getResource(context, "thai_currency")}", row.pricesent.text.toString())

        // Waiting to send, then sent.
        screen.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        // Selecting the second tab must leave both status 2 and status 3 fragments loaded, so the
        // wait covers both before either list is read.
        TestSupport.waitUntil("the tabs 2 and 3") { listOf("2", "3").all { loaded(screen, it) } }
        assertEquals(listOf("PM000002"), shown(tab(screen, "2")))
        assertEquals(listOf("PM000001"), shown(tab(screen, "3")))

        // A search on the shown tab.
        screen.findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.select()
        search(screen, "KEX0705")
        TestSupport.waitUntil("the search") { shown(all) == listOf("PM000001") }

        // Twelve bills come in two pages.
        (6..13).forEach { n ->
            backend.state.bills.add(BillRow(id = "$n", user = "1", payment_no = "PM" + "$n".padStart(6, '0'), items = listOf("6"), shipping_type = "9", sender_type = "1",
                status = "3", create_date = "11/05/2024", create_time = "09:00"))
        }
        // An empty search reloads the whole first tab, which now includes the added bills.
        search(screen, "")
        TestSupport.waitUntil("page 1") { shown(all).size >= 10 }
        // Scrolling to index 9, the last row of a ten-row first page, is what asks for the next
        // page.
        list(all).scrollToPosition(9)
        // Done when all 12 rows are present and no request is still running.
        TestSupport.waitUntil("page 2") { shown(all).size == 12 && !all.isLoading }
        assertEquals(bills().map { it.payment_no }, shown(all))
        assertTrue(all.isLastPage)
    }

    @Test
    fun aNextPageThatFailsLeavesNoSpinnerRowAndIsAskedForAgain() {
        (6..13).forEach { n ->
            backend.state.bills.add(BillRow(id = "$n", user = "1", payment_no = "PM" + "$n".padStart(6, '0'), items = listOf("6"), shipping_type = "9", sender_type = "1",
                status = "3", create_date = "11/05/2024", create_time = "09:00"))
        }
        val screen = exportScreen()
        val all = screen.mExportFragment[0]!!
        // With the backend stopped, the next-page request triggered by the scroll below fails.
        backend.stop()
        list(all).scrollToPosition(9)
        // Lets the main looper run for 50 ms so the scroll is handled and the page request starts
        // before the wait checks isLoading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        TestSupport.waitUntil("the failed page") { !all.isLoading }
        // Only the first ten bills remain, with no extra loading row left behind, which would add
        // a null entry to this list.
        assertEquals(bills().take(10).map { it.payment_no }, shown(all))
        // page stays at 1, so a later scroll asks for that same next page again.
        assertEquals(1, all.page)
    }

    @Test
    fun aBillShowsItsTrackingsSummaryAndPrices() {
        val screen = exportScreen()
        val bill = bills().first { it.id == "1" }
        val detail = openBill(screen, 3)
        fun text(id: Int) = detail.findViewById<TextView>(id).text.toString()
        assertEquals(listOf(bill.name, bill.phone, "Kerry", bill.export_tracking, bill.payment_no, backend.state.text("th", "export_status_3")),
            listOf(R.id.porex1, R.id.porex3, R.id.porex4, R.id.porex7, R.id.porex11, R.id.exStatus).map(::text))
        assertEquals(listOf(bill.price_thai_storage, bill.price_thai_shipping), listOf(R.id.mPriceServiceValue, R.id.mPriceShippingValue).map(::text))
        // The net total is shown as a Double, so a total of "150" appears as "150.0".
        assertEquals(bill.total.toDouble().toString(), text(R.id.mTotalNetValue))
        assertEquals(View.GONE, detail.findViewById<TextView>(R.id.mCancelRemark).visibility)

        // One row a parcel; its freight is the kg or the cubic price.
        val parcels = bill.items.map { id -> backend.state.trackings.first { it.id == id } }
        val rows = detail.findViewById<RecyclerView>(R.id.mRecyclerView)
        assertEquals(parcels.size, rows.adapter!!.itemCount)
        val first = rowAt(rows, 0) as ExportDetailActivity.ExportDetailHolder
        assertEquals("SEA S2404-01/1", first.lotno.text.toString())
        // A row's freight is price_kg plus price_cubic, for example 120 + 0 = 120.0; the 0.001
        // tolerance absorbs rounding in the parsed text.
        assertEquals(parcels[0].price_kg.toDouble() + parcels[0].price_cubic.toDouble(), first.priceno.text.toString().toDouble(), 0.001)
        first.row.performClick()
        assertTrue(waitForMessage().startsWith(parcels[0].tracking))
        // The message dialog is closed through its OK button before the total is tapped for the
        // next message.
        messageDialog()!!.findViewById<Button>(R.id.mOk).performClick()

        // The freight total over all parcels, with each parcel's breakdown on a tap.
        val freight = parcels.sumOf { it.price_kg.toDouble() + it.price_cubic.toDouble() }
        // The freight total is the sum of the per-row values over every parcel of the bill.
        assertEquals(freight, text(R.id.mTotalValue).toDouble(), 0.001)
        detail.findViewById<TextView>(R.id.mTotalValue).performClick()
        val breakdown = waitForMessage()
        parcels.forEach { assertTrue(breakdown.contains(it.tracking)) }
    }

    @Test
    fun aCancelledBillShowsWhyAndItsBalanceMovements() {
        val screen = exportScreen()
        // Status "-1" marks the cancelled bill, which is opened at its own index in the
        // newest-first list.
        val bill = bills().first { it.status == "-1" }
        val detail = openBill(screen, bills().indexOf(bill))
        assertEquals("*ลูกค้าขอเปลี่ยนช่องทางการจัดส่ง", detail.findViewById<TextView>(R.id.mCancelRemark).text.toString())

        detail.findViewById<Button>(R.id.mBottomAction).performClick()
        val toList = shadowOf(detail).nextStartedActivityForResult
        assertEquals(BalanceRefListActivity::class.java.name, toList.intent.component!!.className)
        assertEquals(99, toList.requestCode and 0xffff)
        assertEquals(bill.id, toList.intent.getStringExtra("id"))
        // The id and the EXPORT type are what the movements screen loads its rows by.
        assertEquals(BalanceRefLoad.EXPORT, toList.intent.getParcelableExtra<BalanceRefLoad>("type"))

        val movements = Robolectric.buildActivity(BalanceRefListActivity::class.java, toList.intent).setup().visible().get()
        val rows = movements.findViewById<RecyclerView>(R.id.mRecyclerView)
        TestSupport.waitUntil("the movements") { (rows.adapter!!.itemCount) > 0 }
        // The refund, then the payment it gave back.
        val ledger = backend.state.ledger.rowsFor("payment", bill.id)
        // Exactly two movements: the refund first, then the payment it gave back.
        assertEquals(2, rows.adapter!!.itemCount)
        val amounts = (0..1).map { (rowAt(rows, it) as BalanceRefListActivity.BalanceHolder).amount.text.toString() }
        val baht = Center.getResource(context, "thai_currency")
        assertEquals(ledger.map { "${backend.state.money(it.amount)} $baht" }, amounts)
        // The first amount is the bill total and the second is its negative, each followed by the
        // currency text.
        assertEquals(listOf(bill.total, "-" + bill.total), amounts.map { it.removeSuffix(" $baht") })
    }

    @Test
    fun noExportsOpensTheCartAndAMissingBillShowsTheMessage() {
        val screen = exportScreen()
        val all = screen.mExportFragment[0]!!
        // A bill the service removed after the list came.
        val gone = bills().first()
        // The bill is removed only from the backend, so the loaded list still shows it and a tap
        // opens a bill that no longer exists.
        backend.state.bills.remove(gone)
        (rowAt(list(all), 0) as ExportFragment.ExportHolder).card.performClick()
        val toDetail = shadowOf(screen).nextStartedActivityForResult
        val detail = Robolectric.buildActivity(ExportDetailActivity::class.java, toDetail.intent).setup().visible().get()
        assertEquals(backend.state.text("th", "export_not_found"), waitForMessage())
        // On the not-found message the payment number field stays empty.
        assertEquals("", detail.findViewById<TextView>(R.id.porex11).text.toString())
        // Returns a cancelled result to the list screen, as leaving the detail screen would.
        shadowOf(screen).receiveResult(toDetail.intent, Activity.RESULT_CANCELED, null)

        search(screen, "no-such-bill")
        TestSupport.waitUntil("the empty list") { adapter(all).data?.isEmpty() == true }
        // An empty result shows a single EmptyHolder row at position 0 in place of bill rows.
        val empty = rowAt(list(all), 0) as EmptyHolder
        assertEquals(Center.getResource(context, "goto_cart_for_order"), empty.action.text.toString())
        empty.action.performClick()
        val toCart = shadowOf(screen).nextStartedActivityForResult
        assertEquals(CartActivity::class.java.name, toCart.intent.component!!.className)
        // The cart is started with request code 99, the same code used for the movements screen.
        assertEquals(99, toCart.requestCode and 0xffff)
    }
}
