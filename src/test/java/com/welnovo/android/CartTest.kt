/*
 * Robolectric tests drive CartActivity end to end against an in-process Backend, and read its
 * state back after each tap. setUp prepares a fresh backend, an installed app, a logged-in test
 * user and Thai texts before every test. cart() opens the screen and waits for its five rows;
 * row(), rows() and total() always wait before reading, because loads and saves answer
 * asynchronously. Tests tap checkboxes, steppers, sheets and dialogs, then assert both the views
 * and backend.state. Paths added to backend.failing make those requests fail, so the error answers
 * can be checked.
 */
package com.welnovo.android

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welnovo.android.apisend.SendCart
import com.welnovo.android.network.ApiInterface
import com.welnovo.backend.Backend
import okhttp3.ResponseBody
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import retrofit2.Response

/**
 * CartActivity as the other screens open it, against somchai's seeded cart: shop 1 (广州帆布包店,
 * QC on) with lines 1 (2 × 25.00) and 2 (1 × 27.00), shop 2 (深圳音频配件, craft on) with line 3 (1 × 89.00).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class CartTest {
    /**
     * The application context Robolectric runs in; every Intent here is built from it.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Rebuilt by setUp for each test, so state changed by one test never reaches the next.
     */
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        // The backend must exist before loggedIn can attach the user to it.
        backend = TestSupport.backend()
        TestSupport.installed()
        TestSupport.loggedIn(backend, "somchai")
        TestSupport.thaiTexts()
    }

    /**
     * Thai UI text from the backend's resources; the !! fail the test at once on a missing key
     * instead of comparing against null.
     */
    private fun text(key: String) = backend.state.resources["th"]!![key]!!
    /**
     * Thai server messages, matched against what TestSupport.shownMessage returns.
     */
    private fun message(key: String) = backend.state.messages["th"]!![key]!!

    private fun cart(): CartActivity {
        // setup() runs create, start and resume, and visible() attaches the window so the list can
        // lay out its rows.
        val cart = Robolectric.buildActivity(CartActivity::class.java, Intent(context, CartActivity::class.java)).setup().visible().get()
        // Five rows: two shop headers and three lines. Waiting here means every test starts from a
        // loaded cart.
        rows(cart, 5)
        return cart
    }

    /** Waits until the list shows the given number of rows (shop headers and lines) and returns it. */
    private fun rows(cart: CartActivity, count: Int): RecyclerView {
        val list = cart.findViewById<RecyclerView>(R.id.recyclerView)
        // The adapter count is reached as soon as the load answers, but the rows are not laid out
        // yet.
        TestSupport.waitUntil("$count rows") { list.adapter?.itemCount == count }
        // Children appear only after layout. The tall screen in @Config leaves room for all five
        // rows, so childCount can reach the adapter count.
        TestSupport.waitUntil("$count rows shown, not ${list.childCount}") { list.childCount == count }
        return list
    }

    private fun row(cart: CartActivity, position: Int): View {
        val list = cart.findViewById<RecyclerView>(R.id.recyclerView)
        // A holder can exist while a layout is still pending and may then be rebound, so the test
        // waits for both conditions before reading its view.
        TestSupport.waitUntil("row $position") { !list.isLayoutRequested && list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Returns the yuan and baht labels as one pair, so a single assertEquals checks both
     * currencies.
     */
    private fun total(cart: CartActivity) =
        cart.findViewById<TextView>(R.id.mTotal).text.toString() to cart.findViewById<TextView>(R.id.mTotal1).text.toString()

    /**
     * first throws when the id is missing, which fails the test.
     */
    private fun line(id: String) = backend.state.cartLines.first { it.id == id }

    private fun confirmAlert() {
        // Robolectric keeps the latest AlertDialog, and the cart's delete confirmation is expected
        // to be that dialog.
        val alert = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun showsTheCartByShopWithChecksAndTotals() {
        val cart = cart()
        assertEquals("1. 广州帆布包店(1)", row(cart, 0).findViewById<TextView>(R.id.mShopName).text.toString())
        assertTrue(row(cart, 0).findViewById<CompoundButton>(R.id.mSwitchQc).isChecked)
        assertEquals("帆布手提包", row(cart, 1).findViewById<TextView>(R.id.cak7).text.toString())
        assertEquals("2. 深圳音频配件(2)", row(cart, 3).findViewById<TextView>(R.id.mShopName).text.toString())
        assertEquals("(0)", cart.findViewById<TextView>(R.id.ck).text.toString())

        // All: 2 × 25 + 27 + 89 = 166 yuan, at the order rate 5.20.
        cart.findViewById<CheckBox>(R.id.cackBox).performClick()
        // 166 × 5.20 = 863.2, shown with one decimal.
        assertEquals("${text("cn_currency")} 166.0" to "${text("thai_currency")} 863.2", total(cart))
        assertEquals("(3)", cart.findViewById<TextView>(R.id.ck).text.toString())

        // The first shop's check clears its two lines; then one line alone.
        row(cart, 0).findViewById<CheckBox>(R.id.ckname).performClick()
        // Clearing shop 1 removes 2 × 25 + 27 = 77, which leaves 89; 89 × 5.20 = 462.8.
        assertEquals("${text("cn_currency")} 89.0" to "${text("thai_currency")} 462.8", total(cart))
        row(cart, 2).findViewById<CheckBox>(R.id.cackBox1).performClick()
        assertEquals("${text("cn_currency")} 116.0" to "${text("thai_currency")} 603.2", total(cart))
        // With any line unticked, the select-all box is cleared.
        assertFalse(cart.findViewById<CheckBox>(R.id.cackBox).isChecked)
    }

    @Test
    fun amountsTypedOrStepped_andCraftQcPerShop_areSaved() {
        val cart = cart()
        row(cart, 1).findViewById<View>(R.id.mAddAmount).performClick()
        TestSupport.waitUntil("the new amount") { line("1").amount == "3" }
        // A typed amount is saved as well; the minus step then takes 7 to 6.
        row(cart, 1).findViewById<EditText>(R.id.mAmountTxt).setText("7")
        TestSupport.waitUntil("the typed amount") { line("1").amount == "7" }
        row(cart, 1).findViewById<View>(R.id.mMinusAmount).performClick()
        TestSupport.waitUntil("one less") { line("1").amount == "6" }
        // The line total follows the amount: 6 × 25.00 = 150.0.
        assertEquals("${text("cn_currency")} 150.0", row(cart, 1).findViewById<TextView>(R.id.mcTotalYuan).text.toString())

        // Shop 1 starts with craft off and QC on, and each switch is saved on its own.
        row(cart, 0).findViewById<CompoundButton>(R.id.mSwitchCraft).performClick()
        TestSupport.waitUntil("craft on") { backend.state.cartShops.first { it.id == "1" }.is_craft == "1" }
        row(cart, 0).findViewById<CompoundButton>(R.id.mSwitchQc).performClick()
        TestSupport.waitUntil("QC off") { backend.state.cartShops.first { it.id == "1" }.is_qc == "0" }
        // Turning QC off leaves the craft flag saved just before it untouched.
        assertEquals("1", backend.state.cartShops.first { it.id == "1" }.is_craft)
    }

    @Test
    fun deletesTheSelectedLinesAndOneLine() {
        val cart = cart()
        row(cart, 1).findViewById<CheckBox>(R.id.cackBox1).performClick()
        row(cart, 4).findViewById<CheckBox>(R.id.cackBox1).performClick()
        cart.findViewById<View>(R.id.mDelete).performClick()
        confirmAlert()
        rows(cart, 2)
        // "1" is the logged-in user's id in the seeded state.
        assertEquals(listOf("2"), backend.state.cartLines.filter { it.user == "1" }.map { it.id })
        // The emptied shop leaves the cart too.
        assertEquals(listOf("广州帆布包店"), backend.state.cartShops.filter { it.user == "1" }.map { it.shop_name })

        // The per-row delete tapped next is reached after tapping ca2.
        cart.findViewById<View>(R.id.ca2).performClick()
        row(cart, 1).findViewById<View>(R.id.delete).performClick()
        confirmAlert()
        // Deleting the last line leaves a single empty-state row.
        rows(cart, 1)
        assertTrue(backend.state.cartLines.none { it.user == "1" })
        assertEquals(text("no_data"), row(cart, 0).findViewById<TextView>(R.id.mTextEmpty).text.toString())
    }

    @Test
    fun editsALineInTheSheet() {
        val cart = cart()
        cart.findViewById<View>(R.id.ca2).performClick()
        row(cart, 2).findViewById<View>(R.id.edit).performClick()
        // The sheet is a ModalCartAdd fragment; its view exists only after the fragment is
        // created, so the test waits for it.
        TestSupport.waitUntil("the sheet") { cart.supportFragmentManager.fragments.any { it is ModalCartAdd && it.view != null } }
        val sheet = cart.supportFragmentManager.fragments.filterIsInstance<ModalCartAdd>().first().requireView()
        sheet.findViewById<EditText>(R.id.mAmountTxt).setText("4")
        sheet.findViewById<Button>(R.id.mSubmit).performClick()
        // Submit asks first in a dialog holding mConfirm.
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        TestSupport.waitUntil("the save") { TestSupport.shownMessage() == message("saved") }
        // The product's price tiers set the price: 25.00 from one piece.
        assertEquals(listOf("4", "红色", "L", "25.00"), line("2").let { listOf(it.amount, it.color, it.size, it.price) })
        // Closing the message opens OrderActivity with page 0.
        TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()
        assertEquals(0, TestSupport.started(cart, OrderActivity::class.java).getIntExtra("page", -1))
    }

    @Test
    fun checksOutTheSelectedLinesByShipAsAnOrder() {
        val cart = cart()
        row(cart, 1).findViewById<CheckBox>(R.id.cackBox1).performClick()
        row(cart, 4).findViewById<CheckBox>(R.id.cackBox1).performClick()
        // The mode sheet: its rows set the label and the mode that checkout sends; its close button changes nothing.
        fun pick(row: Int) {
            cart.findViewById<View>(R.id.mmtt1).performClick()
            TestSupport.dialog(row)!!.findViewById<View>(row).performClick()
        }
        val label = cart.findViewById<TextView>(R.id.catex)
        // nm1 gives the ship label with ship "1", and nm2 gives the car label with "0". Picking
        // nm1 and then close keeps ship.
        pick(R.id.nm1)
        assertEquals(text("ship") to "1", label.text.toString() to cart.ship)
        pick(R.id.nm2)
        assertEquals(text("car") to "0", label.text.toString() to cart.ship)
        pick(R.id.nm1)
        pick(R.id.close)
        assertEquals(text("ship"), label.text.toString())
        // The text typed into trex48 comes back as the order's quote.
        cart.findViewById<EditText>(R.id.trex48).setText("ลดได้ไหม")
        cart.findViewById<View>(R.id.mtgSave).performClick()
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        val before = backend.state.orders.size
        TestSupport.waitUntil("the order") { backend.state.orders.size > before }
        val order = backend.state.orders.last()
        // The order carries user 1, ship "1" from the last pick, the quote, and status "0".
        assertEquals(listOf("1", "1", "ลดได้ไหม", "0"), listOf(order.user, order.ship, order.quote, order.status))
        // Only ticked lines move into the order, grouped by shop in shop order.
        assertEquals(listOf("2" to "帆布手提包", "1" to "蓝牙耳机"), order.shops.flatMap { it.lines }.map { it.amount to it.product_name })
        // Each shop's flags travel with it as seeded: shop 1 has craft off and QC on, shop 2 has
        // craft on and QC off.
        assertEquals(listOf("0" to "1", "1" to "0"), order.shops.map { it.is_craft to it.is_qc })
        assertEquals(listOf("2"), backend.state.cartLines.filter { it.user == "1" }.map { it.id })

        TestSupport.waitUntil("the message") { TestSupport.shownMessage()?.isNotEmpty() == true }
        TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()
        // Closing the message finishes the screen with RESULT_OK.
        assertTrue(cart.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(cart).resultCode)
    }

    @Test
    fun checkoutWithNothingSelectedAsksForItemsAndOrdersNothing() {
        val cart = cart()
        val before = backend.state.orders.size
        // With nothing ticked, the screen shows cart_nothing_selected, no order is made, and all 3
        // lines stay.
        cart.findViewById<View>(R.id.mtgSave).performClick()
        assertEquals(message("cart_nothing_selected"), TestSupport.shownMessage())
        assertEquals(before, backend.state.orders.size)
        assertEquals(3, backend.state.cartLines.count { it.user == "1" })
    }

    @Test
    fun aCartChangedElsewhereIsRefusedAtCheckout() {
        val stale = cart()
        // The same user checks out line 3 on another screen first; this screen holds the old cart token.
        val other = cart()
        row(other, 4).findViewById<CheckBox>(R.id.cackBox1).performClick()
        other.findViewById<View>(R.id.mtgSave).performClick()
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        TestSupport.waitUntil("the first order") { backend.state.cartLines.none { it.id == "3" } }
        val orders = backend.state.orders.size

        row(stale, 1).findViewById<CheckBox>(R.id.cackBox1).performClick()
        stale.findViewById<View>(R.id.mtgSave).performClick()
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        // The backend refuses with cart_changed and adds no order, and the save button can be used
        // again.
        TestSupport.waitUntil("the refusal") { TestSupport.shownMessage() == message("cart_changed") }
        assertEquals(orders, backend.state.orders.size)
        assertTrue(stale.findViewById<View>(R.id.mtgSave).isEnabled)
    }

    @Test
    fun opensAPictureAndTheShopsLinePage() {
        line("2").upload_file = "goods_1.png"
        val cart = cart()
        val attachment = row(cart, 2).findViewById<View>(R.id.mAttachment)
        assertEquals(View.VISIBLE, attachment.visibility)
        attachment.performClick()
        // The picture is shown in an AlertDialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)

        // addline starts an ACTION_VIEW intent whose address the assertion checks.
        cart.findViewById<View>(R.id.addline).performClick()
        val line = shadowOf(cart).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, line.action)
        assertTrue(line.dataString!!.startsWith("http://line.me/"))
    }

    @Test
    fun aLineSavedUnchangedInTheSheetKeepsItsOptionsPrice() {
        // Without price tiers the chosen options set the price: 红色/L costs 27.00, the product 25.00.
        backend.state.products.first { it.url.endsWith("/1001") }.priceRange = emptyList()
        val cart = cart()
        cart.findViewById<View>(R.id.ca2).performClick()
        row(cart, 2).findViewById<View>(R.id.edit).performClick()
        TestSupport.waitUntil("the sheet") { cart.supportFragmentManager.fragments.any { it is ModalCartAdd && it.view != null } }
        val sheet = cart.supportFragmentManager.fragments.filterIsInstance<ModalCartAdd>().first().requireView()
        // The sheet shows the options' price of 27.00 and the line's saved remark.
        assertEquals("${text("cn_currency")} 27.00", sheet.findViewById<TextView>(R.id.mPriceYuan).text.toString())
        assertEquals("ขอถุงแยกชิ้น", sheet.findViewById<EditText>(R.id.mRemarkValue).text.toString())
        sheet.findViewById<Button>(R.id.mSubmit).performClick()
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        TestSupport.waitUntil("the save") { TestSupport.shownMessage() == message("saved") }
        // Saving without changes keeps 27.00 instead of the product's 25.00, and keeps the remark.
        assertEquals("27.00", line("2").price)
        assertEquals("ขอถุงแยกชิ้น", line("2").remark)
    }

    @Test
    fun editAndSelectAllBeforeTheCartHasLoadedChangeNoRows() {
        // Every cart/user load fails, so the list never gets rows.
        backend.failing += "cart/user"
        val cart = Robolectric.buildActivity(CartActivity::class.java, Intent(context, CartActivity::class.java)).setup().visible().get()
        // Waits on TestSupport.answered so the taps below come after the failed load.
        TestSupport.answered("the failed load")
        cart.findViewById<View>(R.id.ca2).performClick()
        // ca2 still switches to done, but select-all changes no selection, as the unchanged (0)
        // shows.
        assertEquals(text("done"), cart.findViewById<TextView>(R.id.ca2).text.toString())
        cart.findViewById<CheckBox>(R.id.cackBox).performClick()
        assertEquals("(0)", cart.findViewById<TextView>(R.id.ck).text.toString())
    }

    @Test
    fun saveAnsweredWithAnErrorStatusIsEnabledAgainWithAMessage() {
        val cart = cart()
        row(cart, 1).findViewById<CheckBox>(R.id.cackBox1).performClick()
        // Only the checkout path fails; amount and craft/QC saves still answer.
        backend.failing += "cart/save/checkout"
        val save = cart.findViewById<View>(R.id.mtgSave)
        save.performClick()
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        TestSupport.failed(save)
        // The failed checkout removes no line, so all 3 remain.
        assertEquals(3, backend.state.cartLines.count { it.user == "1" })

        // The amount and craft/QC saves' answers do the same.
        for (callback in listOf(SaveAmountCallback(cart), SaveCraftQcCallback(cart))) {
            // Dismisses the message from the previous failure before the next answer.
            TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()
            // Disabled by hand, so the check below passes only if the callback enables the button
            // again.
            save.isEnabled = false
            // Each callback receives a 500 with an empty body directly. The call is built from an
            // empty SendCart only to fill the first parameter.
            callback.onResponse(ApiInterface.getClient().saveCart(data = SendCart()), Response.error(500, ResponseBody.create(null, "")))
            TestSupport.failed(save)
        }
    }
}
