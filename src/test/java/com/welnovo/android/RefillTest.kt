/*
 * Covers top-ups and withdrawals against the fake Backend. Native graphics mode makes
 * Bitmap.compress write real PNG bytes for the slips. setUp logs in user "1", loads Thai texts,
 * and stores the notification payload in Center before any screen opens. Screens are built with
 * open(). Actions that ask a question go through confirmAndRead, which answers yes and returns the
 * server's message while it is still showing. closeMessage then dismisses it, and most screens
 * finish only at that point. Results are checked in backend.state (refills, withdrawals, ledger,
 * files). Failures come from adding a path to backend.failing or from backend.stop().
 */
package com.welnovo.android

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.welnovo.android.config.Center
import com.welnovo.android.network.ApiInterface
import com.welnovo.backend.Backend
import com.welnovo.backend.Currency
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.math.BigDecimal
import java.util.Calendar

/** Top-ups (RefillActivity, RefillFragment, RefillCreateActivity, RefillDetailActivity) and withdrawals (RefillWithdrawActivity, BankActivity). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RefillTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = TestSupport.backend()
        TestSupport.installed()
        TestSupport.loggedIn(backend, "somchai")
        TestSupport.thaiTexts()
        // The home page has loaded the user's badges and cash, as before any of these screens.
        Center.setNotification(ApiInterface.getClient().getNotification("1").execute().body()!!)
    }

    /**
     * Reads the text the server sends, unlike Center.getResource, which reads the app's own
     * strings; both kinds are checked below.
     */
    private fun text(key: String) = backend.state.text("th", key)

    /**
     * Re-read on each call, so after a withdrawal or ledger post it returns the new THB balance as
     * a BigDecimal.
     */
    private fun cash() = backend.state.ledger.balance("1", Currency.THB)

    /** Confirms the question on screen, waits for the server's message and returns it (still showing). */
    private fun confirmAndRead(): String {
        // The question dialog is the one holding mConfirm. The server's answer arrives later, in a
        // dialog holding mMessage.
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        TestSupport.waitUntil("the server's message") { TestSupport.dialog(R.id.mMessage) != null }
        return TestSupport.dialog(R.id.mMessage)!!.findViewById<TextView>(R.id.mMessage).text.toString()
    }

    /**
     * Uses the mOk button inside the message dialog. A screen that finishes after a saved action
     * does so only on this tap.
     */
    private fun closeMessage() = TestSupport.dialog(R.id.mMessage)!!.findViewById<Button>(R.id.mOk).performClick()

    private fun <T : Activity> open(screen: Class<T>, intent: Intent = Intent(context, screen)): T =
        Robolectric.buildActivity(screen, intent).setup().visible().get()

    @Test
    fun refillListShowsCashTabsSearchAndOpensScreens() {
        // The menu starts it with no extras.
        val screen = open(RefillActivity::class.java)
        // The cash label is Center.format of the balance followed by " ฿"; polling waits for the
        // cash load to land.
        TestSupport.waitUntil("the cash") { screen.findViewById<TextView>(R.id.mCash).text.toString() == Center.format(cash().toDouble()) + " ฿" }
        val tabs = screen.findViewById<TabLayout>(R.id.tabs)
        // Five tabs; tab 3 lists only top-ups with status "1".
        assertEquals(5, tabs.tabCount)

        // mRefillFragment is indexed by tab position. A fragment's view exists only after the tab
        // is created, so the waits check the view before the adapter data.
        fun list(position: Int): RecyclerView = screen.mRefillFragment[position]!!.view!!.findViewById(R.id.mRecyclerView)
        fun shown(position: Int) = (list(position).adapter as RefillFragment.RefillAdapter).data
        // Numeric sort: ids "10" and "9" order as 10, 9, where a string sort would give 9, 10.
        val mine = backend.state.refills.filter { it.user == "1" }.sortedByDescending { it.id.toInt() }
        TestSupport.waitUntil("the top-ups") { screen.mRefillFragment[0]?.view != null && shown(0) != null }
        assertEquals(mine.map { it.id }, shown(0)!!.map { it!!.id })

        // The "waiting" tab (status 1) and a search by number.
        tabs.getTabAt(3)!!.select()
        TestSupport.waitUntil("the waiting tab") { screen.mRefillFragment[3]?.view != null && shown(3) != null }
        assertEquals(mine.filter { it.status == "1" }.map { it.id }, shown(3)!!.map { it!!.id })
        tabs.getTabAt(0)!!.select()
        // The third row of the unfiltered list supplies the number to search for; the search must
        // narrow the list to just that row.
        val wanted = shown(0)!![2]!!
        screen.findViewById<EditText>(R.id.mSearch).setText(wanted.no)
        // Sends the keyboard's search action, which is what starts the search, not the text
        // change.
        screen.findViewById<EditText>(R.id.mSearch).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        TestSupport.waitUntil("the search") { shown(0)!!.size == 1 }
        assertEquals(wanted.id, shown(0)!![0]!!.id)

        // Tapping a row opens it with the row as "item".
        TestSupport.row(list(0), 0).findViewById<CardView>(R.id.mCard).performClick()
        // The detail screen gets the tapped row as its "item" extra.
        val detail = TestSupport.started(screen, RefillDetailActivity::class.java)
        assertEquals(wanted.id, detail.getParcelableExtra<com.welnovo.android.models.Refill>("item")!!.id)

        // Balance, new top-up and withdrawal are each started for a result, all with request code
        // 99.
        for ((button, target) in listOf(R.id.mCash to BalanceActivity::class.java, R.id.mCreateRefill to RefillCreateActivity::class.java, R.id.mWithdraw to RefillWithdrawActivity::class.java)) {
            val next = TestSupport.startedForResult(screen) { screen.findViewById<View>(button).performClick() }
            assertEquals(target.name, next.intent.component!!.className)
            assertEquals(99, next.requestCode)
        }
    }

    @Test
    fun aFailedNextPageOfTopUpsIsAskedForAgain() {
        // Enough top-ups for more than one page.
        val first = backend.state.refills.first { it.user == "1" }
        // Adds eight copies with ids "100" to "107", so the user has more than the ten rows of the
        // first page.
        repeat(8) { backend.state.refills.add(first.copy(id = "${100 + it}")) }
        val screen = open(RefillActivity::class.java)
        val mine = backend.state.refills.filter { it.user == "1" }.sortedByDescending { it.id.toInt() }
        // A lambda so each use reads the fragment array again instead of keeping an early
        // reference.
        val fragment = { screen.mRefillFragment[0]!! }
        fun list(): RecyclerView = fragment().view!!.findViewById(R.id.mRecyclerView)
        fun shown() = (list().adapter as RefillFragment.RefillAdapter).data
        TestSupport.waitUntil("the top-ups") { screen.mRefillFragment[0]?.view != null && shown() != null }

        // Only the list endpoint fails, after the first page has already loaded.
        backend.failing += "refill/user"
        TestSupport.failedNextPage(list(), 10) { fragment().page }
        // isLoading is false again after the failure, so a later scroll can ask for the page once
        // more.
        assertFalse(fragment().isLoading)
        // After the failure the list holds exactly the first ten ids. It keeps no trailing null,
        // which shown() would otherwise carry as a loading row.
        assertEquals(mine.take(10).map { it.id }, shown()!!.map { it?.id })
        backend.failing.clear()
        // Failures are cleared and the list is scrolled to the top, then to the tenth row, to
        // bring on the next-page request again.
        TestSupport.row(list(), 0)
        TestSupport.row(list(), 9)
        // Done only when every top-up is shown and no loading placeholder remains.
        TestSupport.waitUntil("the next page") { shown()!!.size == mine.size && shown()!!.none { it == null } }
        assertEquals(mine.map { it.id }, shown()!!.map { it!!.id })
    }

    @Test
    fun newRefillWithBankDateTimeRemarkAndSlip() {
        val screen = open(RefillCreateActivity::class.java)
        // The bank groups become visible only after the company accounts have loaded.
        TestSupport.waitUntil("the company accounts") { screen.findViewById<LinearLayout>(R.id.mGroupBank1).visibility == View.VISIBLE }
        TestSupport.waitUntil("the cash") { screen.findViewById<TextView>(R.id.mCashValue).text.startsWith(Center.format(cash().toDouble())) }
        assertEquals(View.VISIBLE, screen.findViewById<LinearLayout>(R.id.mGroupBank4).visibility)
        // The Alipay account's English name comes from the backend's first Alipay bank.
        assertEquals(backend.state.alipayBanks[0].name_en, screen.findViewById<TextView>(R.id.mAlipayNameEn).text.toString())

        // Tapping a group ticks its checkbox; bank 2 is saved as bank_type "2".
        screen.findViewById<LinearLayout>(R.id.mGroupBank2).performClick()
        assertTrue(screen.findViewById<CheckBox>(R.id.mCheckBank2).isChecked)
        screen.findViewById<EditText>(R.id.mAmountValue).setText("750")
        screen.findViewById<EditText>(R.id.mRemarkValue).setText("for the next order")

        // The date and time pickers open on a tap and write the picked values.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
        // The date field reacts to a touch ACTION_UP rather than to a click, so the test sends
        // that event.
        screen.findViewById<EditText>(R.id.mDateValue).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        val datePicker = ShadowDialog.getLatestDialog() as DatePickerDialog
        datePicker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work the picker's positive button posted, before the
        // field is read.
        shadowOf(Looper.getMainLooper()).idle()
        screen.findViewById<EditText>(R.id.mTimeValue).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        val timePicker = ShadowDialog.getLatestDialog() as TimePickerDialog
        timePicker.updateTime(9, 5)
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Calendar months count from 0, so January is printed as 01. The screen shows
        // day/month/year.
        assertEquals(String.format("%02d/%02d/%04d", day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH) + 1, day.get(Calendar.YEAR)),
            screen.findViewById<EditText>(R.id.mDateValue).text.toString())
        assertEquals("09:05", screen.findViewById<EditText>(R.id.mTimeValue).text.toString())

        // The slip comes from the gallery.
        val pick = TestSupport.startedForResult(screen) { screen.findViewById<ImageView>(R.id.mImageAttachment).performClick() }
        // A real 8x8 blue PNG in a temp file, handed over as a file URI like a gallery pick.
        val slip = File.createTempFile("slip", ".png")
        slip.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(slip)))
        // The flag is set once the picked picture arrives.
        assertTrue(screen.isHaveImagePicker)

        val before = backend.state.refills.size
        screen.findViewById<Button>(R.id.mBottomAction).performClick()
        assertEquals(text("refill_saved"), confirmAndRead())
        val saved = backend.state.refills.last()
        assertEquals(before + 1, backend.state.refills.size)
        // The typed "750" is stored with two decimals as "750.00". The remark is kept word for
        // word, and the new top-up starts at status "1".
        assertEquals(listOf("1", "750.00", "2", "for the next order", "1"), listOf(saved.user, saved.amount, saved.bank_type, saved.remark, saved.status))
        // The server stores the same date as year-month-day with the picked time, for example
        // 09:05 from updateTime(9, 5).
        assertEquals(String.format("%04d-%02d-%02d 09:05", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)), saved.date)
        // The slip's attachment key must name a file held by the backend.
        assertTrue(backend.state.files.containsKey(saved.attachment))
        closeMessage()
        assertTrue(screen.isFinishing)
        // Closing the saved message ends the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun withoutNetworkTheNewRefillSaysSoAndCanBeSavedAgain() {
        val screen = open(RefillCreateActivity::class.java)
        TestSupport.waitUntil("the company accounts") { screen.findViewById<LinearLayout>(R.id.mGroupBank1).visibility == View.VISIBLE }
        screen.findViewById<LinearLayout>(R.id.mGroupBank1).performClick()
        screen.findViewById<EditText>(R.id.mAmountValue).setText("500")
        // Typed straight into the fields, skipping the pickers, so only the save path is under
        // test.
        screen.findViewById<EditText>(R.id.mDateValue).setText("01/05/2024")
        screen.findViewById<EditText>(R.id.mTimeValue).setText("09:05")
        val pick = TestSupport.startedForResult(screen) { screen.findViewById<ImageView>(R.id.mImageAttachment).performClick() }
        val slip = File.createTempFile("slip", ".png")
        slip.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(slip)))
        val before = backend.state.refills.size

        // The backend stops after the form is complete, so only the save request meets the outage.
        backend.stop()
        screen.findViewById<Button>(R.id.mBottomAction).performClick()
        // "Error call service" is the app's own fixed text, not a server message.
        assertEquals("Error call service", confirmAndRead())
        // The button is enabled again and the progress dialog hidden, so the user can save once
        // more.
        assertTrue(screen.findViewById<Button>(R.id.mBottomAction).isEnabled)
        assertFalse(screen.progressDialog!!.isShowing)
        assertEquals(before, backend.state.refills.size)
        closeMessage()

        // Opened without network: the company accounts cannot load, and the screen says so.
        val offline = open(RefillCreateActivity::class.java)
        TestSupport.waitUntil("the failed accounts") { TestSupport.dialog(R.id.mMessage) != null && !offline.progressDialog!!.isShowing }
        assertEquals("Error call service", TestSupport.shownMessage())
    }

    @Test
    fun newRefillWithNothingFilledNamesEveryMissingFieldAndSavesNothing() {
        val screen = open(RefillCreateActivity::class.java)
        TestSupport.waitUntil("the company accounts") { screen.findViewById<LinearLayout>(R.id.mGroupBank1).visibility == View.VISIBLE }
        val before = backend.state.refills.size
        screen.findViewById<Button>(R.id.mBottomAction).performClick()
        val message = TestSupport.dialog(R.id.mMessage)!!.findViewById<TextView>(R.id.mMessage).text.toString()
        // Every missing field is named in one message; each check uses the app's own resource
        // text.
        assertTrue(message, message.contains(Center.getResource(context, "please_attach_file")))
        assertTrue(message, message.contains(Center.getResource(context, "please_select_bank")))
        assertTrue(message, message.contains(Center.getResource(context, "add_balance")))
        // No question dialog appears, so nothing can reach the server.
        assertNull(TestSupport.dialog(R.id.mConfirm))
        assertEquals(before, backend.state.refills.size)
    }

    @Test
    fun pendingRefillOpenedFromTheListIsCancelled() {
        val list = open(RefillActivity::class.java)
        val fragment = { list.mRefillFragment[0]!! }
        TestSupport.waitUntil("the top-ups") { fragment().view != null && (fragment().view!!.findViewById<RecyclerView>(R.id.mRecyclerView).adapter as RefillFragment.RefillAdapter).data != null }
        val rows = fragment().view!!.findViewById<RecyclerView>(R.id.mRecyclerView)
        // The first top-up still pending (status "1") is the one that can be cancelled.
        val pending = (rows.adapter as RefillFragment.RefillAdapter).data!!.indexOfFirst { it!!.status == "1" }
        TestSupport.row(rows, pending).findViewById<CardView>(R.id.mCard).performClick()
        // The detail is built from the exact intent the list started.
        val screen = open(RefillDetailActivity::class.java, TestSupport.started(list, RefillDetailActivity::class.java))
        val id = screen.item!!.id
        // A pending top-up offers the cancel_this action.
        assertEquals(Center.getResource(context, "cancel_this"), screen.findViewById<Button>(R.id.mBottomAction).text.toString())

        screen.findViewById<Button>(R.id.mBottomAction).performClick()
        assertEquals(text("cancelled"), confirmAndRead())
        // The server marks a cancelled top-up with status "-1".
        assertEquals("-1", backend.state.refills.first { it.id == id }.status)
        closeMessage()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun refillOpenedByIdAloneShowsTheServersRecordAndWhyItWasNotPaid() {
        // A push message gives only refill_id; top-up 3 was not paid (staff found no money).
        val screen = open(RefillDetailActivity::class.java, Intent(context, RefillDetailActivity::class.java).putExtra("refill_id", "3"))
        TestSupport.waitUntil("the top-up") { screen.findViewById<TextView>(R.id.mNoValue).text.isNotEmpty() }
        val refill = backend.state.refills.first { it.id == "3" }
        // Top-up "3" shows its number as "RF000003", as the server sends it.
        assertEquals("RF000003", screen.findViewById<TextView>(R.id.mNoValue).text.toString())
        assertEquals(text("refill_status_0"), screen.findViewById<TextView>(R.id.mStatusValue).text.toString())
        assertTrue(screen.findViewById<TextView>(R.id.mAmountValue).text.startsWith(refill.amount))
        assertTrue(screen.findViewById<TextView>(R.id.mBankName).text.contains(backend.state.banks.first { it.bank_type == refill.bank_type }.bank_name))
        // The footer with the action button is hidden for this top-up.
        assertEquals(View.GONE, screen.findViewById<LinearLayout>(R.id.mFooter).visibility)

        // Tapping the status shows the cancel_remark the server stored for this top-up.
        screen.findViewById<TextView>(R.id.mStatusValue).performClick()
        assertEquals(refill.cancel_remark, TestSupport.dialog(R.id.mMessage)!!.findViewById<TextView>(R.id.mMessage).text.toString())
    }

    @Test
    fun aCancelThatFailsSaysSoAndCanBeTriedAgain() {
        val screen = open(RefillDetailActivity::class.java, Intent(context, RefillDetailActivity::class.java).putExtra("refill_id", "5"))
        TestSupport.waitUntil("the top-up") { screen.findViewById<TextView>(R.id.mNoValue).text.isNotEmpty() }
        val button = screen.findViewById<Button>(R.id.mBottomAction)
        // The first attempt fails at the delete endpoint, the second because the backend is
        // stopped.
        backend.failing += "refill/delete"
        button.performClick()
        assertEquals("Error call service", confirmAndRead())
        assertTrue(button.isEnabled)
        closeMessage()

        backend.stop()
        button.performClick()
        assertEquals("Error call service", confirmAndRead())
        assertTrue(button.isEnabled)
        // Both failures leave top-up "5" pending and the screen open.
        assertEquals("1", backend.state.refills.first { it.id == "5" }.status)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun refillApprovedMeanwhileCannotBeCancelled() {
        val screen = open(RefillDetailActivity::class.java, Intent(context, RefillDetailActivity::class.java).putExtra("refill_id", "5"))
        TestSupport.waitUntil("the top-up") { screen.findViewById<TextView>(R.id.mNoValue).text.isNotEmpty() }
        // The status changes on the server after the screen has loaded, so the screen still offers
        // the cancel.
        backend.state.refills.first { it.id == "5" }.status = "2"
        screen.findViewById<Button>(R.id.mBottomAction).performClick()
        // The server refuses with refill_not_cancellable, and the status stays "2".
        assertEquals(text("refill_not_cancellable"), confirmAndRead())
        assertEquals("2", backend.state.refills.first { it.id == "5" }.status)
        assertFalse(screen.isFinishing)
    }

    private fun withdrawScreen(): RefillWithdrawActivity {
        val screen = open(RefillWithdrawActivity::class.java)
        // The amount starts as the whole cash.
        TestSupport.waitUntil("the cash") { screen.findViewById<EditText>(R.id.mAmountValue).text.toString() == cash().toDouble().toString() }
        return screen
    }

    @Test
    fun withdrawToAnAccountPickedFromPastOnes() {
        val screen = withdrawScreen()
        // The select button starts BankActivity with request code 1.
        val pick = TestSupport.startedForResult(screen) { screen.findViewById<Button>(R.id.mButtonSelect).performClick() }
        assertEquals(BankActivity::class.java.name, pick.intent.component!!.className)
        assertEquals(1, pick.requestCode)

        val banks = open(BankActivity::class.java, pick.intent)
        val list = banks.findViewById<RecyclerView>(R.id.mRecyclerView)
        TestSupport.waitUntil("the past accounts") { (list.adapter as BankActivity.BankAdapter).data != null }
        // Each account once, the latest first: withdrawal 2 went to SCB, withdrawal 1 to KBank.
        assertEquals(listOf("222-3-44444-5", "111-2-33333-4"), (list.adapter as BankActivity.BankAdapter).data!!.map { it.branch_no })
        // Picking a row finishes BankActivity with the account as its result, which is then passed
        // on by hand.
        TestSupport.row(list, 0).performClick()
        assertTrue(banks.isFinishing)
        shadowOf(screen).receiveResult(pick.intent, shadowOf(banks).resultCode, shadowOf(banks).resultIntent)
        // The three account fields are filled from the picked account.
        assertEquals("222-3-44444-5", screen.findViewById<EditText>(R.id.mBankNoValue).text.toString())
        assertEquals("ธนาคารไทยพาณิชย์", screen.findViewById<EditText>(R.id.mBankNameValue).text.toString())
        assertEquals("สมชาย ใจดี", screen.findViewById<EditText>(R.id.mBankAccValue).text.toString())

        val before = cash()
        screen.findViewById<EditText>(R.id.mAmountValue).setText("100")
        screen.findViewById<Button>(R.id.mBottomAction).performClick()
        assertEquals(text("withdraw_saved"), confirmAndRead())
        // BigDecimal equality also compares scale, so the balance must drop by exactly 100.00.
        assertEquals(before - BigDecimal("100.00"), cash())
        val saved = backend.state.withdrawals.last()
        // The withdrawal is stored with the amount at two decimals, the picked account and status
        // "1".
        assertEquals(listOf("100.00", "222-3-44444-5", "ธนาคารไทยพาณิชย์", "สมชาย ใจดี", "1"), listOf(saved.amount, saved.bank_no, saved.branch_bank, saved.branch_name, saved.status))
        closeMessage()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun withdrawAboveTheCashIsRefusedOnScreen() {
        val screen = withdrawScreen()
        // Example: a cash balance of 250.00 is entered as "251.00", one baht more than the
        // balance.
        screen.findViewById<EditText>(R.id.mAmountValue).setText((cash() + BigDecimal.ONE).toPlainString())
        screen.findViewById<EditText>(R.id.mBankNoValue).setText("999-9-99999-9")
        screen.findViewById<EditText>(R.id.mBankNameValue).setText("ธนาคารกรุงเทพ")
        screen.findViewById<EditText>(R.id.mBankAccValue).setText("สมชาย ใจดี")
        val before = backend.state.withdrawals.size
        screen.findViewById<Button>(R.id.mBottomAction).performClick()
        // The screen refuses the amount itself with no_remain_cash and never asks the question.
        assertEquals(Center.getResource(context, "no_remain_cash"), TestSupport.dialog(R.id.mMessage)!!.findViewById<TextView>(R.id.mMessage).text.toString())
        assertNull(TestSupport.dialog(R.id.mConfirm))
        assertEquals(before, backend.state.withdrawals.size)
    }

    @Test
    fun withdrawIsRefusedByTheServerWhenTheCashWasSpentMeanwhile() {
        val screen = withdrawScreen()
        // The cash shown is spent elsewhere (another device pays a bill) before the withdrawal.
        backend.state.ledger.post("1", Currency.THB, (cash() - BigDecimal("50")).negate(), "4", "paid elsewhere")
        // 100 passes the screen's check against the balance shown but is more than the 50 left.
        screen.findViewById<EditText>(R.id.mAmountValue).setText("100")
        screen.findViewById<EditText>(R.id.mBankNoValue).setText("999-9-99999-9")
        screen.findViewById<EditText>(R.id.mBankNameValue).setText("ธนาคารกรุงเทพ")
        screen.findViewById<EditText>(R.id.mBankAccValue).setText("สมชาย ใจดี")
        val before = backend.state.withdrawals.size
        screen.findViewById<Button>(R.id.mBottomAction).performClick()
        // The server refuses with balance_not_enough and stores nothing.
        assertEquals(text("balance_not_enough"), confirmAndRead())
        assertEquals(before, backend.state.withdrawals.size)
        assertEquals(BigDecimal("50.00"), cash())
        assertFalse(screen.isFinishing)
    }

    @Test
    fun withoutNetworkTheWithdrawalSaysSoAndCanBeSentAgain() {
        val screen = withdrawScreen()
        screen.findViewById<EditText>(R.id.mAmountValue).setText("100")
        screen.findViewById<EditText>(R.id.mBankNoValue).setText("999-9-99999-9")
        screen.findViewById<EditText>(R.id.mBankNameValue).setText("ธนาคารกรุงเทพ")
        screen.findViewById<EditText>(R.id.mBankAccValue).setText("สมชาย ใจดี")
        val before = backend.state.withdrawals.size
        // The backend stops only after the form is filled, so only the send meets the outage.
        backend.stop()
        screen.findViewById<Button>(R.id.mBottomAction).performClick()
        assertEquals("Error call service", confirmAndRead())
        // The button is enabled again and nothing was stored, so the same form can be sent again.
        assertTrue(screen.findViewById<Button>(R.id.mBottomAction).isEnabled)
        assertEquals(before, backend.state.withdrawals.size)
    }
}
