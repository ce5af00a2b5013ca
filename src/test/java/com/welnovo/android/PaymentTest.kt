/*
 * Robolectric tests that drive the shipping-payment screens against an in-process test backend and
 * check both the views and the backend's stored state. Each test starts the list screen, or gets
 * the payment screen through it, and replays started activities by hand: it reads the intent a
 * screen started and builds that activity from it. It then feeds results back with receiveResult.
 * The expected amounts are worked out again with BigDecimal from the backend's own tracking
 * records, so they agree with the prices staff set. setUp gives every test a fresh backend and a
 * logged-in user with Thai texts.
 */
package com.welnovo.android

import android.app.Activity
import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.vipulasri.timelineview.TimelineView
import com.welnovo.android.apisend.SendExample
import com.welnovo.android.apisend.SendSearch
import com.welnovo.android.config.Center
import com.welnovo.android.enums.PasscodeGoto
import com.welnovo.android.holder.EmptyHolder
import com.welnovo.android.models.Payment
import com.welnovo.android.network.ApiInterface
import com.welnovo.backend.Backend
import com.welnovo.backend.Currency
import info.hoang8f.android.segmented.SegmentedGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

/** Paying for shipping: the parcels awaiting payment, a parcel's detail, and the payment with its address, receipt and preview. */
@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    /**
     * Application context, used only to resolve resource texts through Center.getResource.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Replaced in setUp before every test, so state changed by one test (bills, balances, failing
     * paths) does not reach the next.
     */
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        // The backend comes first because loggedIn needs it; thaiTexts then sets the language that
        // message() reads under the "th" key.
        backend = TestSupport.backend()
        TestSupport.installed()
        TestSupport.loggedIn(backend, "somchai")
        TestSupport.thaiTexts()
    }

    private fun text(key: String) = Center.getResource(context, key)
    /**
     * Reads the server-side message text in Thai; the double !! makes a missing language or key
     * fail the test at once rather than compare against null.
     */
    private fun message(key: String) = backend.state.messages["th"]!![key]!!


    /**
     * Backend prices and sizes are strings that may carry thousands separators or be blank:
     * "1,234.50" gives 1234.50, while "" or "abc" gives zero, so sums over parcels never fail on a
     * bad field.
     */
    private fun num(s: String) = s.replace(",", "").toBigDecimalOrNull() ?: BigDecimal.ZERO

    /** somchai's weighed, unpaid parcels, newest first, as staff priced them. */
    private fun unpaid() = backend.state.trackings
        .filter { it.user == "1" && it.payment_id == "0" && (num(it.price_kg) + num(it.price_cubic)).signum() > 0 }
        .sortedByDescending { it.id.toInt() }

    /**
     * Waiting on the refresh indicator means the first load has finished before any test reads the
     * adapter.
     */
    private fun listScreen(): PaymentActivity {
        val screen = Robolectric.buildActivity(PaymentActivity::class.java).setup().visible().get()
        TestSupport.waitUntil("the parcels") { !screen.findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing }
        return screen
    }

    private fun holder(screen: Activity, position: Int): RecyclerView.ViewHolder {
        val list = screen.findViewById<RecyclerView>(R.id.mRecyclerView)
        // Scrolling first makes the RecyclerView bind the row; a position far off screen would
        // otherwise have no holder.
        TestSupport.waitUntil("row $position") { list.scrollToPosition(position); list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!
    }

    /** The payment screen as the list starts it, for every parcel that can be paid now. */
    private fun createScreen(): PaymentCreateActivity {
        val list = listScreen()
        // Selecting all is what makes the payment button start the payment screen instead of
        // refusing with an empty selection.
        list.findViewById<CheckBox>(R.id.mCheckboxAll).performClick()
        TestSupport.waitUntil("the selection") { list.findViewById<TextView>(R.id.mAmountAll).text != "0" }
        list.findViewById<Button>(R.id.mPayment).performClick()
        // The list starts the payment screen for a result; the test checks the request code, then
        // builds the activity itself from the same intent.
        val started = shadowOf(list).nextStartedActivityForResult
        assertEquals(PaymentActivity.START_ACTIVITY_REQUEST_CODE, started.requestCode)
        val screen = Robolectric.buildActivity(PaymentCreateActivity::class.java, started.intent).setup().visible().get()
        TestSupport.waitUntil("user, cash, carriers and senders") {
            // All four loads must be back before the caller acts: cash for the balance check, the
            // sender and carrier lists for the spinners and boxes, and the user's name for the
            // address row.
            screen.cash > 0 && screen.listSenderTypeData.isNotEmpty() && screen.listShippingTypeDataCheck.isNotEmpty() &&
                screen.findViewById<TextView>(R.id.mNameSend).text != ""
        }
        return screen
    }

    /**
     * Leaves only the box tagged id checked and returns it. A box that is already checked is not
     * clicked again, since a second click would clear it.
     */
    private fun checkCarrier(screen: PaymentCreateActivity, id: String): CheckBox {
        // Each change asks for its price and the answers may come in any order: those of the earlier changes (a sender,
        // the checked box cleared, this box) all arrive before the next change, so none comes after the next one's.
        TestSupport.answered("the earlier prices")
        // Each other checked box is cleared one at a time. totalShipping is first set to -1.0 so
        // the wait below ends only when a fresh price has overwritten it; without the reset, the
        // old price would end the wait at once.
        screen.listCheckShippingType.filter { it.isChecked && it.tag != id }.forEach {
            screen.totalShipping = -1.0
            it.performClick()
            TestSupport.waitUntil("the price without a carrier") { screen.totalShipping != -1.0 }
        }
        // Boxes are matched by their tag, which holds the carrier id; "0" is the box that opens
        // the spinner for other carriers.
        val box = screen.listCheckShippingType.first { it.tag == id }
        if (!box.isChecked) box.performClick()
        TestSupport.answered("the carrier's price")
        return box
    }

    /** Pays as the user does: the PIN screen (PasscodeActivity, checked in AccountTest) answers OK, then the confirm. */
    private fun pay(screen: PaymentCreateActivity) {
        // startedForResult hands back the activity the click started, here the PIN screen, so its
        // intent and request code can be checked.
        val pin = TestSupport.startedForResult(screen) { screen.findViewById<Button>(R.id.mPayment).performClick() }
        assertEquals(PasscodeActivity::class.java.name, pin.intent.component!!.className)
        assertEquals(PasscodeGoto.Payment, pin.intent.getParcelableExtra<PasscodeGoto>("type"))
        assertEquals(PaymentCreateActivity.START_ACTIVITY_PAYMENT_REQUEST_CODE, pin.requestCode)
        // A RESULT_OK with no data stands for a correct PIN; the screen then opens its confirm
        // dialog.
        shadowOf(screen).receiveResult(pin.intent, Activity.RESULT_OK, null)
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        // The test waits for whatever message comes back, success or error, and leaves checking it
        // to the caller.
        TestSupport.waitUntil("the server's answer") { TestSupport.shownMessage() != null }
    }

    @Test
    fun parcelsAwaitingPaymentFilterSearchSelectAndPay() {
        val screen = listScreen()
        val all = unpaid()
        // The adapter must hold exactly the unpaid parcels, in the same newest-first order.
        assertEquals(all.map { it.id }, screen.mPaymentAdapter.data.map { it!!.id })

        // Paying with nothing selected is refused on the spot.
        screen.findViewById<Button>(R.id.mPayment).performClick()
        assertEquals("กรุณาเลือกรายการ", TestSupport.shownMessage())
        TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()
        // Nothing was started, so the refusal happened before any navigation.
        assertNull(shadowOf(screen).nextStartedActivity)

        // The "received in Thailand" segment keeps the parcels with a Thai date; they can be paid.
        screen.findViewById<SegmentedGroup>(R.id.mSegmented).check(R.id.mImReceive)
        val thai = screen.mPaymentAdapter.data.map { it!! }
        assertTrue(thai.isNotEmpty() && thai.size < all.size)
        // "00/00/0000" is the date a parcel has when it has no Thai date, so every remaining row
        // has arrived and is marked payable.
        assertTrue(thai.all { it.date_thai != "00/00/0000" && it.can_payment == "1" })

        val first = holder(screen, 0) as PaymentActivity.PaymentHolder
        first.checknbox.performClick()
        // One row checked gives a count of 1, and the total is that parcel's total formatted with
        // the currency text in front.
        assertEquals("1", screen.findViewById<TextView>(R.id.mAmountAll).text.toString())
        assertEquals("${text("thai_currency")} ${Center.format(thai[0].total.toDouble())}", screen.findViewById<TextView>(R.id.mTotal).text.toString())

        screen.findViewById<Button>(R.id.mPayment).performClick()
        val pay = shadowOf(screen).nextStartedActivityForResult
        assertEquals(PaymentCreateActivity::class.java.name, pay.intent.component!!.className)
        assertEquals(PaymentActivity.START_ACTIVITY_REQUEST_CODE, pay.requestCode)
        // Only the checked parcel is passed on, as the "selectedItem" list of Payment parcelables.
        assertEquals(listOf(thai[0].id), pay.intent.getParcelableArrayListExtra<Payment>("selectedItem")!!.map { it.id })

        // A search by tracking number reloads the list with that parcel only, and keeps it selected.
        val search = screen.findViewById<EditText>(R.id.mSearch)
        search.setText(thai[0].tracking)
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        TestSupport.waitUntil("the search result") { screen.mPaymentAdapter.data.size == 1 }
        // isSelect stays "1" after the reload, so the search keeps the selection that was made
        // before it.
        assertEquals("1", screen.mPaymentAdapter.data[0]!!.isSelect)

        // Nothing found: the empty row leads to the trackings.
        search.setText("no-such-parcel")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        TestSupport.waitUntil("the empty list") { screen.mPaymentAdapter.data.isEmpty() }
        (holder(screen, 0) as EmptyHolder).action.performClick()
        val trackings = shadowOf(screen).nextStartedActivityForResult
        assertEquals(TrackingActivity::class.java.name, trackings.intent.component!!.className)
        assertEquals(99, trackings.requestCode)
    }

    @Test
    fun parcelDetailAddsToTheSelectionSavesTheRemarkAndPays() {
        val list = listScreen()
        list.findViewById<SegmentedGroup>(R.id.mSegmented).check(R.id.mImReceive)
        // Tapping the row rather than its checkbox opens the detail screen for a result.
        holder(list, 0).itemView.findViewById<LinearLayout>(R.id.mRow).performClick()
        val open = shadowOf(list).nextStartedActivityForResult
        assertEquals(PaymentActivity.START_ACTIVITY_DETAIL_REQUEST_CODE, open.requestCode)
        val item = open.intent.getParcelableExtra<Payment>("item")!!

        val screen = Robolectric.buildActivity(PaymentDetailActivity::class.java, open.intent).setup().visible().get()
        // The detail screen shows item.total as passed in, while the list runs totals through
        // Center.format.
        assertEquals("${text("thai_currency")} ${item.total}", screen.findViewById<TextView>(R.id.mPriceTotalValue).text.toString())
        // In Thailand: the warehouse and out-of-China steps are passed, the Thai step is the current one.
        val timeline = screen.findViewById<RecyclerView>(R.id.mRecyclerViewTimeline)
        assertEquals(3, timeline.adapter!!.itemCount)
        // With 3 steps, the item at position 2 has the view type the timeline library gives the
        // last of three positions.
        assertEquals(TimelineView.getTimeLineViewType(2, 3), timeline.adapter!!.getItemViewType(2))

        screen.findViewById<Button>(R.id.mAdd).performClick()
        assertEquals("1", screen.findViewById<TextView>(R.id.mAmountAll).text.toString())
        assertEquals(text("remove_to_payment"), screen.findViewById<Button>(R.id.mAdd).text.toString())
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The detail screen reports the parcel as added through a "checked" extra on a RESULT_OK.
        assertTrue(shadowOf(screen).resultIntent.getBooleanExtra("checked", false))
        // The list takes the parcel into its selection.
        shadowOf(list).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(screen).resultIntent)
        assertEquals("1", list.findViewById<TextView>(R.id.mAmountAll).text.toString())

        // The remark is saved as it is typed.
        screen.findViewById<EditText>(R.id.mQuoteValue).setText("ห่อกันกระแทก")
        // The remark is checked in the backend record itself, not only on the screen.
        TestSupport.waitUntil("the remark saved") { backend.state.trackings.first { it.id == item.id }.quote == "ห่อกันกระแทก" }
        // RESULT_FIRST_USER marks an edited item; the changed Payment goes back to the list under
        // "item".
        TestSupport.waitUntil("the remark result") { shadowOf(screen).resultCode == Activity.RESULT_FIRST_USER }
        assertEquals("ห่อกันกระแทก", shadowOf(screen).resultIntent.getParcelableExtra<Payment>("item")!!.quote)

        screen.findViewById<Button>(R.id.mPayment).performClick()
        val pay = shadowOf(screen).nextStartedActivityForResult
        assertEquals(PaymentCreateActivity::class.java.name, pay.intent.component!!.className)
        assertEquals(listOf(item.id), pay.intent.getParcelableArrayListExtra<Payment>("selectedItem")!!.map { it.id })
        // A RESULT_OK from the payment screen closes the detail screen as well.
        shadowOf(screen).receiveResult(pay.intent, Activity.RESULT_OK, Intent())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun payingTakesTheBalanceMakesTheBillAndMarksTheParcels() {
        // Taken before the screen opens, so the only change to the THB balance is this payment.
        val before = backend.state.ledger.balance("1", Currency.THB)
        val screen = createScreen()
        val ids = screen.selectedItem.map { it!!.id }
        val parcels = backend.state.trackings.filter { it.id in ids }
        // One row per selected parcel, no more and no fewer.
        assertEquals(parcels.size, screen.findViewById<RecyclerView>(R.id.mRecyclerView).adapter!!.itemCount)

        // The total cubic counts each parcel once.
        val cubic = parcels.fold(BigDecimal.ZERO) { a, t ->
            a + (num(t.width) * num(t.long) * num(t.height) * num(t.amount)).divide(BigDecimal(1_000_000), 4, RoundingMode.HALF_UP)
        }
        // Every term has scale 4, so the sum does too, and setScale(4) needs no rounding;
        // toPlainString keeps small values out of exponent form.
        assertEquals("${text("total_cubic")} ${cubic.setScale(4).toPlainString()}", screen.findViewById<TextView>(R.id.mTotalCubic).text.toString())

        // The company car: 50 + 3 a kilo, storage 100 a cubic metre; the items' own prices on top.
        checkCarrier(screen, "10")
        val weight = parcels.fold(BigDecimal.ZERO) { a, t -> a + num(t.weight) }
        // For example, 4.5 kg costs 50 + 3 × 4.5 = 63.5.
        val shipping = BigDecimal("50") + BigDecimal("3") * weight
        // Storage is cubic × 100 rounded to cents: 0.1200 gives 12.00.
        val storage = (cubic * BigDecimal("100")).setScale(2, RoundingMode.HALF_UP)
        TestSupport.waitUntil("the carrier's price") { screen.totalShipping == shipping.toDouble() }
        // The items' part adds all seven price fields of every parcel, each read through num, so
        // blank fields count as zero.
        val items = parcels.fold(BigDecimal.ZERO) { a, t -> a + num(t.price_kg) + num(t.price_cubic) + num(t.price_qc) + num(t.price_repack) + num(t.price_express) + num(t.price_else) + num(t.price_craft) }
        val total = items + storage + shipping
        assertEquals("฿ ${Center.format(storage.toDouble())}", screen.findViewById<TextView>(R.id.mTotalWarehouseValue).text.toString())
        assertEquals("฿ ${Center.format(total.toDouble())}", screen.findViewById<TextView>(R.id.mTotalNetValue).text.toString())

        pay(screen)
        assertEquals(message("payment_saved"), TestSupport.shownMessage())
        TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)

        // compareTo is used because BigDecimal.equals also compares scale: 100.0 and 100.00 are
        // equal here but not under equals.
        assertEquals(0, (before - total).compareTo(backend.state.ledger.balance("1", Currency.THB)))
        val bill = backend.state.bills.last()
        // The bill holds the parcel ids in the order they were selected.
        assertEquals(ids, bill.items)
        assertEquals("10", bill.shipping_type)
        assertEquals("1", bill.status)
        assertEquals(0, total.compareTo(num(bill.total)))
        assertTrue(backend.state.trackings.filter { it.id in ids }.all { it.payment_id == bill.id })
        // The bill is the newest of the exports waiting for the warehouse, and the parcels left the payment list.
        val exports = ApiInterface.getClient().getExport(user = "1", data = SendSearch("|1", "1")).execute().body()!!.obj
        assertEquals(bill.payment_no, exports.first().payment_no)
        // A new list screen reloads from the backend, so the paid parcels must be gone from that
        // answer.
        assertTrue(listScreen().mPaymentAdapter.data.none { it!!.id in ids })
    }

    @Test
    fun aFailedPaymentShowsTheErrorHidesTheProgressAndCanBeTriedAgain() {
        // Counted before the attempts, so the test can check at the end that none of them made a
        // bill.
        val bills = backend.state.bills.size
        val screen = createScreen()
        checkCarrier(screen, "10")
        val button = screen.findViewById<Button>(R.id.mPayment)
        // Shared by the three failures: the error is shown, the progress window is off screen and
        // the button is enabled again; then the error dialog is closed.
        fun failed(what: String) {
            // hide() keeps the dialog but takes its window off the screen.
            TestSupport.waitUntil(what) { TestSupport.shownMessage() != null && screen.progressDialog!!.window!!.decorView.visibility != android.view.View.VISIBLE }
            assertEquals(what, "Error call service", TestSupport.shownMessage())
            assertTrue(what, button.isEnabled)
            TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()
        }

        // The server fails: after the PIN and the confirm, as the screen pays.
        backend.failing += "payment/create"
        pay(screen)
        failed("the failed payment")

        // The button's own listener keeps it disabled while the confirm is open.
        val listener = PaymentClickListener(screen)
        listener.onClick(button)
        assertFalse(button.isEnabled)
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        failed("the failed payment from the listener")

        // No network at all.
        backend.stop()
        listener.onClick(button)
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        failed("the payment without network")
        assertEquals(bills, backend.state.bills.size)
    }

    @Test
    fun thePaymentScreenOpenedWithoutNetworkHidesItsProgress() {
        val list = listScreen()
        list.findViewById<CheckBox>(R.id.mCheckboxAll).performClick()
        TestSupport.waitUntil("the selection") { list.findViewById<TextView>(R.id.mAmountAll).text != "0" }
        list.findViewById<Button>(R.id.mPayment).performClick()
        val started = shadowOf(list).nextStartedActivityForResult
        // Stopped before the payment screen is built, so its first loads fail and the progress
        // window must still be taken off screen.
        backend.stop()
        val screen = Robolectric.buildActivity(PaymentCreateActivity::class.java, started.intent).setup().visible().get()
        TestSupport.waitUntil("the failed carriers") { screen.progressDialog!!.window!!.decorView.visibility != android.view.View.VISIBLE }
    }

    @Test
    fun paymentChecksCarrierSenderAndBalanceBeforeSaving() {
        val bills = backend.state.bills.size
        val screen = createScreen()
        // No carrier: the quick boxes all cleared.
        screen.listCheckShippingType.filter { it.isChecked }.forEach { it.performClick() }
        // A custom sender needs a name, address and phone.
        val sender = screen.findViewById<Spinner>(R.id.mSpinnerSender)
        sender.setSelection(screen.listSenderTypeData.indexOfFirst { it.iscustom == "1" })
        // Running the main looper lets the spinner's selection listener show the custom sender
        // fields.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(android.view.View.VISIBLE, screen.findViewById<EditText>(R.id.mSenderName).visibility)
        screen.findViewById<Button>(R.id.mPayment).performClick()
        val shown = TestSupport.shownMessage()!!
        assertTrue(shown, shown.contains(text("no_shipping_type")))
        // Both problems come back in one message, not as the first error alone.
        assertTrue(shown, shown.contains("${text("please_input")} ${text("sender_name")}"))
        // The PIN screen is not started while the form is invalid.
        assertNull(shadowOf(screen).nextStartedActivityForResult)

        // More than the balance: the cash check refuses it.
        TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()
        // The cash is lowered by hand so the total is sure to exceed it, whatever the fixture
        // balance is.
        screen.cash = 10.0
        // The first sender entry is chosen again so that, once a carrier is set, only the cash
        // check is left to refuse.
        sender.setSelection(0)
        checkCarrier(screen, "10")
        TestSupport.waitUntil("the carrier's price") { screen.totalShipping > 0 }
        screen.findViewById<Button>(R.id.mPayment).performClick()
        assertEquals(text("error_usingcash"), TestSupport.shownMessage())
        assertEquals(bills, backend.state.bills.size)
    }

    @Test
    fun otherCarrierFromTheSpinnerSendsTheIdOfTheChosenLabel() {
        // Staff list a quick-choice carrier first: the spinner's labels and ids must still agree.
        val types = backend.state.shippingTypes
        // Moves carrier "9" to the front of the backend list, so any code that pairs spinner
        // positions with list positions would give the wrong id.
        types.add(0, types.removeAt(types.indexOfFirst { it.id == "9" }))
        val screen = createScreen()
        checkCarrier(screen, "0")
        val spinner = screen.findViewById<Spinner>(R.id.mSpinnerShippingElse)
        assertEquals(android.view.View.VISIBLE, spinner.visibility)
        // The position is found by label, not by a fixed index, since the reorder changes the
        // order.
        val kerry = (0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == "Kerry" }
        spinner.setSelection(kerry)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("4", screen.shipping_type)

        val weight = backend.state.trackings.filter { t -> screen.selectedItem.any { it!!.id == t.id } }.fold(BigDecimal.ZERO) { a, t -> a + num(t.weight) }
        // Kerry's rate: 40 plus 5 a kilo, so 2 kg costs 50.
        val shipping = BigDecimal("40") + BigDecimal("5") * weight
        TestSupport.waitUntil("Kerry's price") { screen.totalShipping == shipping.toDouble() }
        pay(screen)
        assertEquals(message("payment_saved"), TestSupport.shownMessage())
        // The stored bill keeps the id from the label, not the spinner position.
        assertEquals("4", backend.state.bills.last().shipping_type)
    }

    @Test
    fun addressReceiptAndPreviewGoIntoThePayment() {
        val screen = createScreen()

        // The address book: the chosen address and its carrier.
        screen.findViewById<LinearLayout>(R.id.mRowAddress).performClick()
        val toAddress = shadowOf(screen).nextStartedActivityForResult
        assertEquals(AddressActivity::class.java.name, toAddress.intent.component!!.className)
        assertEquals(PaymentCreateActivity.START_ACTIVITY_ADDRESS_REQUEST_CODE, toAddress.requestCode)
        val book = Robolectric.buildActivity(AddressActivity::class.java, toAddress.intent).setup().visible().get()
        val kerryAddress = backend.state.addresses.first { it.user == "1" && it.shipping_type_id == "4" }
        // The row position assumes the address book lists this user's addresses in backend order.
        val row = backend.state.addresses.filter { it.user == "1" }.indexOf(kerryAddress)
        holder(book, row).itemView.findViewById<android.view.View>(R.id.mCard).performClick()
        assertTrue(book.isFinishing)
        // The book's own result code and intent are handed to the payment screen, as the system
        // would do.
        shadowOf(screen).receiveResult(toAddress.intent, shadowOf(book).resultCode, shadowOf(book).resultIntent)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(kerryAddress.name, screen.findViewById<TextView>(R.id.mNameSend).text.toString())
        assertEquals(kerryAddress.phone, screen.findViewById<TextView>(R.id.mTelSend).text.toString())
        // A chosen address whose carrier is not a quick box checks the other-carrier box "0" and
        // sets the spinner to that carrier.
        assertTrue(screen.listCheckShippingType.first { it.tag == "0" }.isChecked)
        assertEquals("4", screen.shipping_type)
        assertEquals("Kerry", screen.findViewById<Spinner>(R.id.mSpinnerShippingElse).selectedItem)

        // Edited in place: the name may not be empty.
        screen.findViewById<Button>(R.id.mEditAddress).performClick()
        val edit = TestSupport.dialog(R.id.mNameValue)!!
        edit.findViewById<EditText>(R.id.mNameValue).setText("")
        edit.findViewById<Button>(R.id.mConfirm).performClick()
        assertEquals("${text("please_input")} ${text("name_lastname")}", TestSupport.shownMessage())
        TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()
        // After the refused edit, the address held by the screen still has the old name.
        assertEquals(kerryAddress.name, screen.addressToSend.name)
        edit.findViewById<EditText>(R.id.mNameValue).setText("คุณสมหญิง")
        edit.findViewById<Button>(R.id.mConfirm).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("คุณสมหญิง", screen.findViewById<TextView>(R.id.mNameSend).text.toString())

        // A tax receipt: asked for, then a profile picked.
        screen.findViewById<CheckBox>(R.id.mCheckNeedReceipt).performClick()
        // The receipt checkbox comes first, then the button that opens the receipt profiles for a
        // result.
        screen.findViewById<Button>(R.id.mButtonReceipt).performClick()
        val toReceipt = shadowOf(screen).nextStartedActivityForResult
        assertEquals(ReceiptActivity::class.java.name, toReceipt.intent.component!!.className)
        assertEquals(PaymentCreateActivity.START_ACTIVITY_RECEIPT_REQUEST_CODE, toReceipt.requestCode)
        val receipts = Robolectric.buildActivity(ReceiptActivity::class.java, toReceipt.intent).setup().visible().get()
        // The first profile of type "1" belonging to this user is chosen; its row is found as with
        // the addresses.
        val profile = backend.state.receipts.first { it.user == "1" && it.type == "1" }
        holder(receipts, backend.state.receipts.filter { it.user == "1" }.indexOf(profile)).itemView.findViewById<android.view.View>(R.id.mCard).performClick()
        shadowOf(screen).receiveResult(toReceipt.intent, shadowOf(receipts).resultCode, shadowOf(receipts).resultIntent)
        assertEquals(profile.name, screen.findViewById<TextView>(R.id.mReceiptNameValue).text.toString())
        assertEquals(profile.tax, screen.findViewById<TextView>(R.id.mReceiptTaxValue).text.toString())

        // The preview shows the document the server makes of this payment.
        screen.findViewById<EditText>(R.id.mRemark).setText("โทรก่อนส่ง")
        screen.findViewById<Button>(R.id.mViewExample).performClick()
        val toExample = shadowOf(screen).nextStartedActivityForResult
        // The preview is started with request code 99; the edited name is already in the
        // SendExample it receives.
        assertEquals(99, toExample.requestCode)
        assertEquals("คุณสมหญิง", toExample.intent.getParcelableExtra<SendExample>("sendExample")!!.cus_name)
        val example = Robolectric.buildActivity(ExampleActivity::class.java, toExample.intent).setup().visible().get()
        val web = shadowOf(example.findViewById<WebView>(R.id.webview))
        // The document arrives through the WebView's loadDataWithBaseURL; the shadow records the
        // last call.
        TestSupport.waitUntil("the document") { web.lastLoadDataWithBaseURL != null }
        val html = web.lastLoadDataWithBaseURL.data
        // The page must carry the edited name, the remark and the address's phone, so it is built
        // from the current form.
        assertTrue(html, html.contains("คุณสมหญิง") && html.contains("โทรก่อนส่ง") && html.contains(kerryAddress.phone))

        pay(screen)
        assertEquals(message("payment_saved"), TestSupport.shownMessage())
        val bill = backend.state.bills.last()
        assertEquals("คุณสมหญิง", bill.name)
        assertEquals(kerryAddress.address, bill.address)
        assertEquals("4", bill.shipping_type)
        assertEquals("โทรก่อนส่ง", bill.submit_remark)
        // re_need is "1" because the receipt checkbox was ticked; the name and tax id come from
        // the chosen profile.
        assertEquals("1", bill.re_need)
        assertEquals(profile.name, bill.re_name)
        assertEquals(profile.tax, bill.re_tax)
        // Every parcel on the bill has left the unpaid state, not only those checked on screen.
        assertFalse(backend.state.trackings.any { it.payment_id == "0" && it.id in bill.items })
    }
}
