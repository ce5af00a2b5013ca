/*
 * Robolectric tests of the mall: MallActivity's list, search and paging, MallDetailActivity opened
 * by an id extra, and the ModalMallAdd sheet that buys from the THB balance. detail() waits until
 * the item's title has loaded. buy() opens the sheet, picks a variant position, types an amount
 * and submits, and leaves the server's check and the confirm to the test. Assertions read the
 * ledger, each variant's remain and the recorded mall orders to show what a purchase changed and
 * what a refusal left alone.
 */
package com.welnovo.android

import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welnovo.backend.Backend
import com.welnovo.backend.Currency
import com.welnovo.backend.MallProduct
import com.welnovo.backend.MallVariant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.math.BigDecimal

/** The mall from the home page: MallActivity, MallDetailActivity and the ModalMallAdd sheet that buys from the balance. */
@RunWith(RobolectricTestRunner::class)
class MallTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = TestSupport.backend()
        TestSupport.installed()
        TestSupport.thaiTexts()
    }

    /**
     * The !! make a missing language or key fail the test at once.
     */
    private fun text(key: String) = backend.state.resources["th"]!![key]!!
    private fun message(key: String) = backend.state.messages["th"]!![key]!!
    /**
     * Takes a user id such as "1", not a username.
     */
    private fun balance(user: String) = backend.ledger.balance(user, Currency.THB)
    /**
     * Searches the variants of every product; first throws on an unknown id.
     */
    private fun variant(id: String) = backend.state.mallProducts.flatMap { it.variants }.first { it.id == id }

    private fun detail(id: String): MallDetailActivity {
        // The item to show comes only from the "id" string extra.
        val screen = Robolectric.buildActivity(MallDetailActivity::class.java, Intent(context, MallDetailActivity::class.java).putExtra("id", id))
            .setup().visible().get()
        TestSupport.waitUntil("the item") { screen.findViewById<TextView>(R.id.mTitle).text.isNotEmpty() }
        return screen
    }

    /** Opens the sheet, picks the variant at that position (when given) and types the amount. */
    private fun buy(screen: MallDetailActivity, position: Int?, amount: String): ModalMallAdd {
        screen.findViewById<Button>(R.id.mBuy).performClick()
        // The sheet fragment is added before its view exists, so the sizes and fields are read
        // only once the view is set.
        TestSupport.waitUntil("the sheet") { screen.supportFragmentManager.fragments.any { it is ModalMallAdd && it.view != null } }
        val sheet = screen.supportFragmentManager.fragments.filterIsInstance<ModalMallAdd>().first()
        // A null position skips the size pick, which exercises the sheet's check for a missing
        // size.
        if (position != null) {
            val sizes = sheet.requireView().findViewById<RecyclerView>(R.id.mRecyclerViewSize)
            // A view holder exists only once the sizes list has laid out that position.
            TestSupport.waitUntil("the sizes") { sizes.findViewHolderForAdapterPosition(position) != null }
            sizes.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.mText).performClick()
        }
        sheet.requireView().findViewById<EditText>(R.id.mAmountTxt).setText(amount)
        sheet.requireView().findViewById<Button>(R.id.mSubmit).performClick()
        return sheet
    }

    @Test
    fun browsesSearchesAndOpensAnItem() {
        val mall = Robolectric.buildActivity(MallActivity::class.java).setup().visible().get()
        val list = mall.findViewById<RecyclerView>(R.id.mRecyclerView)
        // The fixtures hold three items, and both the adapter count and the bound children must
        // reach three before rows are read.
        TestSupport.waitUntil("the items") { list.adapter?.itemCount == 3 && list.childCount == 3 }
        // Row 1 shows its price as the range from the lowest to the highest variant price.
        assertEquals("259.00 - 279.00", list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.re5).text.toString())

        val search = mall.findViewById<EditText>(R.id.mSearch)
        search.setText("MALL-003")
        // The search runs on the editor's search action, here by product code.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        TestSupport.waitUntil("the found item") { list.adapter?.itemCount == 1 && list.childCount == 1 }
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("ที่ชาร์จไร้สาย 15W", row.findViewById<TextView>(R.id.re3).text.toString())

        row.findViewById<android.view.View>(R.id.mCard).performClick()
        // The detail screen gets the product id as a string extra.
        assertEquals("3", TestSupport.started(mall, MallDetailActivity::class.java).getStringExtra("id"))
    }

    @Test
    fun buysAnItemFromTheBalanceAfterTheServersCheck() {
        TestSupport.loggedIn(backend, "somchai")
        val screen = detail("2")
        assertEquals(text("thai_currency") + " 259.00 - 279.00", screen.findViewById<TextView>(R.id.mBaht).text.toString())
        val before = balance("1")

        // Position 1 at 279.00 with amount 2 gives 2 × 279.00 = 558.00, which the sheet shows
        // before the server is asked.
        val sheet = buy(screen, 1, "2")
        assertEquals(text("thai_currency") + " 558.00", sheet.requireView().findViewById<TextView>(R.id.mTotalBaht).text.toString())
        // The confirm dialog appears only after the server has checked the balance and the stock.
        TestSupport.waitUntil("the check") { TestSupport.dialog(R.id.mConfirm) != null }
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        TestSupport.waitUntil("the purchase") { TestSupport.shownMessage() == message("mall_saved") }
        assertEquals(before - BigDecimal("558.00"), balance("1"))
        // The variant had exactly two left, so buying two leaves zero.
        assertEquals(0, variant("4").remain)
        // Exactly one order is recorded: user "1", variant "4" and an amount of 2 as a number.
        assertEquals(listOf("1", "4", 2), backend.state.mallOrders.map { listOf(it.user, it.mall_detail_id, it.amount) }.single())

        // OK on the saved message leads on to PaymentActivity.
        TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()
        TestSupport.started(screen, PaymentActivity::class.java)
    }

    @Test
    fun withoutASizeTheSheetAsksForOneAndBuysNothing() {
        TestSupport.loggedIn(backend, "somchai")
        val screen = detail("1")
        buy(screen, null, "1")
        // The sheet refuses locally, so no order reaches the server.
        assertEquals(text("please_select_size"), TestSupport.shownMessage())
        assertEquals(0, backend.state.mallOrders.size)
    }

    @Test
    fun theServerRefusesMoreThanTheBalanceOrTheStock() {
        TestSupport.loggedIn(backend, "liwei")
        // 3 × 390.00 is more than liwei's balance.
        val before = balance("2")
        // Three of the variant at position 0, which the balance cannot cover.
        buy(detail("3"), 0, "3")
        TestSupport.waitUntil("the refusal") { TestSupport.shownMessage() == message("balance_not_enough") }
        assertEquals(before, balance("2"))

        // Stock sold elsewhere after the item was shown.
        val screen = detail("2")
        // Stock drops to one after the screen loaded, so a request for two is refused only by the
        // server.
        variant("3").remain = 1
        buy(screen, 0, "2")
        TestSupport.waitUntil("the stock refusal") { TestSupport.shownMessage() == message("mall_stock_not_enough") }
        assertEquals(0, backend.state.mallOrders.size)
        // Neither refusal took any money.
        assertEquals(before, balance("2"))
    }

    @Test
    fun moreThanAPageOfItemsLoadsTheNextPageOnScroll() {
        (4..12).forEach {
            // Nine more products, ids 4 to 12, make twelve in all; "MALL-%03d" pads the code, so 4
            // becomes "MALL-004".
            backend.state.mallProducts.add(MallProduct("$it", "สินค้า $it", "MALL-%03d".format(it), variants = mutableListOf(MallVariant("v$it", "-", price = "10.00", remain = 1))))
        }
        val mall = Robolectric.buildActivity(MallActivity::class.java).setup().visible().get()
        val list = mall.findViewById<RecyclerView>(R.id.mRecyclerView)
        // The first page holds ten items.
        TestSupport.waitUntil("the first page") { list.adapter?.itemCount == 10 }
        // A next page that fails leaves no progress row and is asked for again.
        backend.failing += "mall/search"
        // Binding row 9, the last one, asks for the next page, and that request fails.
        TestSupport.row(list, 9)
        TestSupport.answered("the failed page")
        // The list keeps its ten items after the failure.
        assertEquals(10, mall.mMallAdapter.data!!.size)
        backend.failing.clear()
        // Binding row 0 and then row 9 again reaches the end once more, so page two is asked for
        // anew.
        TestSupport.row(list, 0)
        TestSupport.row(list, 9)
        // Twelve entries in all, with no null entry left behind.
        TestSupport.waitUntil("the next page") { mall.mMallAdapter.data!!.size == 12 && mall.mMallAdapter.data!!.none { it == null } }
    }

    @Test
    fun aRefreshAnsweredWithAnErrorStatusStopsItsSpinner() {
        val mall = Robolectric.buildActivity(MallActivity::class.java).setup().visible().get()
        val list = mall.findViewById<RecyclerView>(R.id.mRecyclerView)
        TestSupport.waitUntil("the items") { list.adapter?.itemCount == 3 }
        // The pull gets an error status instead of items.
        backend.failing += "mall/search"
        val swipe = mall.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        TestSupport.pull(swipe)
        TestSupport.waitUntil("the spinner to stop") { !swipe.isRefreshing }
        // The loading flag is cleared too, so later pages can still be asked for, and the three
        // items stay.
        assertFalse(mall.isLoading)
        assertEquals(3, list.adapter?.itemCount)
    }
}
