/*
 * Runs Robolectric tests of the parcel tracking screens: the tabbed list with its search, paging
 * and pull to refresh, the create and edit form with its lot rules, the bill and payment detail
 * screens, and the errors the server can return. Before each test a fresh replacement backend
 * starts, the database is installed and somchai is logged in. Tests read and change the backend's
 * state directly. Robolectric only records the screens an activity starts, so each test builds the
 * next activity from the captured intent. It then feeds the result back with receiveResult, as the
 * system would when that screen closes. Waits go through TestSupport so every request has answered
 * before a check.
 */
package com.welnovo.android

import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.welnovo.android.adapter.TimeLineAdapter
import com.welnovo.android.apisend.SendPayment
import com.welnovo.android.config.Center
import com.welnovo.android.holder.EmptyHolder
import com.welnovo.android.models.Export
import com.welnovo.android.network.ApiInterface
import com.welnovo.backend.Backend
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
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The information dialog (Center.showMessage) shown last, if one is showing. */
internal fun messageDialog(): Dialog? = TestSupport.dialog(R.id.mMessage)

/**
 * Waits for the message dialog to appear, then returns its text. The wait fails after ten seconds
 * if no dialog shows.
 */
internal fun waitForMessage(): String {
    TestSupport.waitUntil("a message") { messageDialog() != null }
    return messageDialog()!!.findViewById<TextView>(R.id.mMessage).text.toString()
}

/** A pull on the list, as SwipeRefreshLayout reports it to its listener. */
internal fun pullToRefresh(layout: SwipeRefreshLayout) {
    // Calls the private listener because setting isRefreshing from code does not notify it.
    val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    layout.isRefreshing = true
    (field.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

/** Lays the list out at that row and returns its holder. */
internal fun rowAt(list: RecyclerView, position: Int): RecyclerView.ViewHolder = list.getChildViewHolder(TestSupport.row(list, position))

/**
 * Each test starts from its own backend, so changes to its state, such as saved parcels or failing
 * paths, do not carry over to the next test.
 */
@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    // The Robolectric application, used to build intents and to read system services and texts.
    private val context = RuntimeEnvironment.getApplication()
    // Set fresh by setUp for each test.
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        // Started before any screen, so the app's first request already goes to this backend's
        // URL.
        backend = TestSupport.backend()
        // The database must exist before loggedIn writes its login row into it.
        TestSupport.installed()
        TestSupport.loggedIn(backend, "somchai")
    }

    /** TrackingActivity as the menu starts it (no extras), with the first tab loaded. */
    private fun trackingScreen(): TrackingActivity {
        // setup() runs create, start and resume, and visible() attaches the window so views have a
        // size. The wait then covers the first tab's first load.
        val screen = Robolectric.buildActivity(TrackingActivity::class.java, Intent(context, TrackingActivity::class.java)).setup().visible().get()
        // The data stays null until the first answer arrives, so a non-null list means the tab has
        // loaded.
        TestSupport.waitUntil("the first tab") { tab(screen, "-1").mTrackingAdapter.data != null }
        return screen
    }

    // Picks a tab's fragment by its type value. first throws if the pager has not built that tab
    // yet.
    private fun tab(screen: TrackingActivity, value: String): TrackingFragment =
        screen.supportFragmentManager.fragments.filterIsInstance<TrackingFragment>().first { it.type.value == value }

    // The fragment's view must exist, that is, the tab must have been created.
    private fun list(f: TrackingFragment) = f.view!!.findViewById<RecyclerView>(R.id.mRecyclerView)

    // Maps the adapter data to tracking numbers. A null loading row shows up as a null entry.
    private fun shown(f: TrackingFragment): List<String?> = f.mTrackingAdapter.data!!.map { it?.tracking }

    private fun search(screen: TrackingActivity, text: String) {
        val box = screen.findViewById<EditText>(R.id.mSearch)
        // Sending IME_ACTION_SEARCH after setting the text stands for the keyboard's search key.
        // Only that action makes the screen search.
        box.setText(text)
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    // Defaults to user "1", the id the saved parcel carries after somchai's login in
    // addATrackingAndTheShownTabReloads.
    private fun mine(user: String = "1") = backend.state.trackings.filter { it.user == user }

    /** Types the form and saves through the confirm dialog; returns the server's message. */
    private fun save(create: TrackingCreateActivity): String {
        // Save only asks for confirmation, and the request goes out when the confirm button is
        // pressed.
        create.findViewById<Button>(R.id.mtcSave).performClick()
        // Fails with a null pointer if save showed a validation message instead of the confirm
        // dialog.
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        return waitForMessage()
    }

    @Test
    fun trackingsListByTabWithSearchPagingAndRefresh() {
        // The screen returned already shows its first tab loaded.
        val screen = trackingScreen()
        val all = tab(screen, "-1")
        // The newest ten of somchai's thirteen parcels, then the rest when the list reaches its end.
        val newest = mine().sortedByDescending { it.id.toInt() }
        // The first page holds ten rows.
        assertEquals(newest.take(10).map { it.tracking }, shown(all))
        // Laying out row 9, the last of the first page, makes the list ask for page 2.
        rowAt(list(all), 9)
        // 13 rows with no spinner row left, and loading over, means page 2 has fully arrived.
        TestSupport.waitUntil("page 2") { all.mTrackingAdapter.data!!.size == 13 && !all.isLoading }
        assertEquals(newest.map { it.tracking }, shown(all))
        // A page with fewer than ten rows ends the paging, so no third request is made.
        assertTrue(all.isLastPage)

        // A row shows the parcel's lot, price and arrival in Thailand.
        val row = rowAt(list(all), 12) as TrackingFragment.TrackingHolder
        // The last of the newest-first order, so the parcel with the lowest id, shown at row 12.
        val first = newest.last()
        assertEquals(first.tracking, row.codep.text.toString())
        assertEquals("EK", row.status.text.toString())
        // The expected price is the parsed Double's text. For example a price_kg of "35" is looked
        // for as "35.0".
        assertTrue(row.price.text.contains(first.price_kg.toDouble().toString()))
        assertTrue(row.thai.text.endsWith("06/05/2024"))

        // The tab "arrived in Thailand" lists the parcels whose lot has reached Thailand.
        screen.findViewById<TabLayout>(R.id.tabs).getTabAt(3)!!.select()
        TestSupport.waitUntil("the tab date_arrive") { screen.supportFragmentManager.fragments.filterIsInstance<TrackingFragment>().any { it.type.value == "2" && it.mTrackingAdapter.data != null } }
        assertEquals(listOf("SF1402561234", "JT3300445566", "YT2404291005", "SF1402559900", "SF1402558877", "ZT7300112233", "YT2404281001"), shown(tab(screen, "2")))

        // A search reloads the shown tab with the query.
        search(screen, "SF1402")
        // Waits for three rows, the size of the filtered answer.
        TestSupport.waitUntil("the search") { shown(tab(screen, "2")).size == 3 }
        assertEquals(listOf("SF1402561234", "SF1402559900", "SF1402558877"), shown(tab(screen, "2")))

        // A pull reloads what the warehouse changed since: a parcel received in China joins "date_in".
        screen.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        val dateIn = tab(screen, "0")
        // An empty query shows the tab's whole list again.
        search(screen, "")
        // Waits until the tab of type "0" has data and is no longer loading, so the assertion
        // below sees its full list.
        TestSupport.waitUntil("the tab date_in") { dateIn.mTrackingAdapter.data != null && !dateIn.isLoading }
        assertEquals(listOf("ZT7300998877", "YT2405091010"), shown(dateIn))
        // Changing the backend state stands for the warehouse recording the parcel. Only a reload
        // can show it.
        backend.state.trackings.first { it.tracking == "SF1234567890" }.date_warehouse = "12/05/2024"
        pullToRefresh(dateIn.view!!.findViewById(R.id.swipe_container))
        // The parcel's arrival brings the list from two rows to three.
        TestSupport.waitUntil("the refresh") { shown(dateIn).size == 3 }
        assertEquals("SF1234567890", shown(dateIn)[0])
        // A finished load turns off the spinner that the pull turned on.
        assertFalse(dateIn.view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing)
    }

    @Test
    fun aNextPageThatFailsLeavesNoSpinnerRowAndIsAskedForAgain() {
        // The first page loads before the failure is set, so only the second page fails.
        val screen = trackingScreen()
        val all = tab(screen, "-1")
        // From here on the backend fails every request to that path.
        backend.failing += "tracking/user"
        rowAt(list(all), 9)
        // Gives the scroll's posted work 50 ms of looper time, so the page request is made before
        // the wait below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        TestSupport.waitUntil("the failed page") { !all.isLoading }
        // Still the first ten rows: the failed page added none and left no null loading row.
        assertEquals(mine().sortedByDescending { it.id.toInt() }.take(10).map { it.tracking }, shown(all))
        // The page counter is back at 1, so the next scroll asks for page 2 again.
        assertEquals(1, all.page)
    }

    @Test
    fun theShownTabEndsItsReloadAfterACreateWhileTheNextTabsAreBuilt() {
        val screen = trackingScreen()
        val all = tab(screen, "-1")
        // The add button starts the form for a result. The next line takes that start from the
        // queue.
        screen.findViewById<FloatingActionButton>(R.id.mAdd).performClick()
        val toCreate = shadowOf(screen).nextStartedActivityForResult
        // A RESULT_OK with no data is enough to make the list reload the tab on screen.
        shadowOf(screen).receiveResult(toCreate.intent, Activity.RESULT_OK, null)
        // Tab 2 shown before the answer comes: the pager builds tabs 3 and 4.
        screen.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        // Waits until the reload's answer and the new tabs' loads have all run.
        TestSupport.answered("the reload")
        // The tab that asked for the reload must end it, even though other tabs were built in the
        // meantime.
        assertFalse(all.isLoading)
        assertFalse(all.view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing)
    }

    @Test
    fun aSaveTheServerFailsSaysSoAndCanBeTriedAgain() {
        // The "is" extra set to true matches what the add button passes.
        val create = Robolectric.buildActivity(TrackingCreateActivity::class.java,
            Intent(context, TrackingCreateActivity::class.java).putExtra("is", true)).setup().visible().get()
        // Only the tracking number is filled, which is enough to reach the confirm dialog.
        create.findViewById<EditText>(R.id.trex46).setText("KY9000000003")
        // Set after the form is built, so only the save request fails.
        backend.failing += "tracking/save"
        assertEquals("Error call service", save(create))
        // The save button is enabled again after the failure.
        assertTrue(create.findViewById<Button>(R.id.mtcSave).isEnabled)
    }

    @Test
    fun addATrackingAndTheShownTabReloads() {
        val screen = trackingScreen()
        screen.findViewById<FloatingActionButton>(R.id.mAdd).performClick()
        val toCreate = shadowOf(screen).nextStartedActivityForResult
        assertEquals(TrackingCreateActivity::class.java.name, toCreate.intent.component!!.className)
        // Masked to the low 16 bits, where FragmentActivity keeps the caller's request code.
        assertEquals(TrackingActivity.START_ACTIVITY_REQUEST_CODE, toCreate.requestCode and 0xffff)
        assertTrue(toCreate.intent.getBooleanExtra("is", false))

        // Built from the captured intent, since Robolectric does not start it by itself.
        val create = Robolectric.buildActivity(TrackingCreateActivity::class.java, toCreate.intent).setup().visible().get()
        create.findViewById<EditText>(R.id.trex46).setText("KY9000000001")
        create.findViewById<EditText>(R.id.trex47).setText("TB240601-0001")
        create.findViewById<EditText>(R.id.trex48).setText("หมอน 3 ใบ")
        // By ship, in the bottom sheet, with craft and QC.
        create.findViewById<LinearLayout>(R.id.mmt1).performClick()
        // nm1 is saved as ship "1".
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.nm1).performClick()
        // trex50 and trex51 start unchecked in a new form, so one click each saves them as "1".
        create.findViewById<Switch>(R.id.trex50).performClick()
        create.findViewById<Switch>(R.id.trex51).performClick()
        // The expected message is the backend's own Thai text for a saved parcel.
        assertEquals(backend.state.text("th", "tracking_saved"), save(create))

        // single also proves the save created exactly one row.
        val saved = backend.state.trackings.single { it.tracking == "KY9000000001" }
        // The order is user, order number, remark, ship, craft, QC, lot. A lot_id of "0" marks a
        // parcel not yet in a lot.
        assertEquals(listOf("1", "TB240601-0001", "หมอน 3 ใบ", "1", "1", "1", "0"),
            listOf(saved.user, saved.order, saved.quote, saved.ship, saved.is_craft, saved.is_qc, saved.lot_id))
        // The result goes back once the message is closed; the screen stays open.
        messageDialog()!!.findViewById<Button>(R.id.mOk).performClick()
        // The form has set RESULT_OK. Its result intent is passed on to the list below.
        assertEquals(Activity.RESULT_OK, shadowOf(create).resultCode)
        // The form is not finishing, so it stays open after the message closes.
        assertFalse(create.isFinishing)

        // Passing the form's result on as the system would when the form closes.
        shadowOf(screen).receiveResult(toCreate.intent, Activity.RESULT_OK, shadowOf(create).resultIntent)
        // Newest first, so the new parcel tops the reloaded list.
        TestSupport.waitUntil("the reload") { shown(tab(screen, "-1")).firstOrNull() == "KY9000000001" }
    }

    @Test
    fun aTrackingWithoutItsNumberIsNotSaved() {
        val create = Robolectric.buildActivity(TrackingCreateActivity::class.java,
            Intent(context, TrackingCreateActivity::class.java).putExtra("is", true)).setup().visible().get()
        // Only the order number is filled, the tracking number is left empty.
        create.findViewById<EditText>(R.id.trex47).setText("TB240601-0002")
        val before = backend.state.trackings.size
        // Pressed directly, because validation shows a message without the confirm dialog.
        create.findViewById<Button>(R.id.mtcSave).performClick()
        // A fixed prefix followed by the loaded label for "tracking".
        assertEquals("กรุณากรอก " + Center.getResource(context, "tracking"), waitForMessage())
        // The backend holds no new row, so nothing was sent.
        assertEquals(before, backend.state.trackings.size)
    }

    @Test
    fun openATrackingToEditItWithinItsLotRules() {
        val screen = trackingScreen()
        val all = tab(screen, "-1")

        // Not in a lot yet: every field, the switches and the ship picker are open.
        search(screen, "SF1234567890")
        TestSupport.waitUntil("the search") { shown(all) == listOf("SF1234567890") }
        (rowAt(list(all), 0) as TrackingFragment.TrackingHolder).card.performClick()
        // The card starts the form for a result from the fragment.
        val toEdit = shadowOf(screen).nextStartedActivityForResult
        // The fragment's START_ACTIVITY_CODE, read from the low 16 bits.
        assertEquals(TrackingFragment.START_ACTIVITY_CODE, toEdit.requestCode and 0xffff)
        val open = Robolectric.buildActivity(TrackingCreateActivity::class.java, toEdit.intent).setup().visible().get()
        assertEquals("SF1234567890", open.findViewById<EditText>(R.id.trex46).text.toString())
        // A parcel not in a lot keeps the order field editable and the switches clickable.
        assertTrue(open.findViewById<EditText>(R.id.trex47).isEnabled)
        assertTrue(open.findViewById<Switch>(R.id.trex50).isClickable)
        open.findViewById<EditText>(R.id.trex47).setText("TB240508-5599")
        open.findViewById<Switch>(R.id.trex51).performClick()
        assertEquals(backend.state.text("th", "tracking_saved"), save(open))
        val parcel = backend.state.trackings.first { it.tracking == "SF1234567890" }
        // The order number and QC are stored as edited.
        assertEquals(listOf("TB240508-5599", "1"), listOf(parcel.order, parcel.is_qc))
        // Closing the message makes the form set its result, passed back on the next line.
        messageDialog()!!.findViewById<Button>(R.id.mOk).performClick()
        // Kept by reference so the wait can spot the new list the reload sets.
        val before = all.mTrackingAdapter.data
        shadowOf(screen).receiveResult(toEdit.intent, Activity.RESULT_OK, shadowOf(open).resultIntent)
        // The reload's answer (a new list) comes before the next search, or it could replace that search's rows.
        TestSupport.waitUntil("the reload") { all.mTrackingAdapter.data !== before }

        // In a lot: only the remark may change; the numbers, switches and ship picker are locked.
        search(screen, "YT2404281001")
        // Waits for the search answer before opening the row.
        TestSupport.waitUntil("the search") { shown(all) == listOf("YT2404281001") }
        (rowAt(list(all), 0) as TrackingFragment.TrackingHolder).card.performClick()
        // Opened from the card the same way, by taking the next start from the queue.
        val inLot = Robolectric.buildActivity(TrackingCreateActivity::class.java, shadowOf(screen).nextStartedActivityForResult.intent).setup().visible().get()
        // In a lot, the tracking and order fields are disabled and the switches no longer toggle.
        assertFalse(inLot.findViewById<EditText>(R.id.trex46).isEnabled)
        assertFalse(inLot.findViewById<EditText>(R.id.trex47).isEnabled)
        assertFalse(inLot.findViewById<Switch>(R.id.trex50).isClickable)
        assertFalse(inLot.findViewById<Switch>(R.id.trex51).isClickable)
        // The dialog count before the click, to prove the ship picker opens nothing.
        val dialogs = ShadowDialog.getShownDialogs().size
        inLot.findViewById<LinearLayout>(R.id.mmt1).performClick()
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        // The remark is the one field still editable.
        inLot.findViewById<EditText>(R.id.trex48).setText("รองเท้า 4 คู่ กล่องบุบ")
        assertEquals(backend.state.text("th", "tracking_saved"), save(inLot))
        // The parcel with id "1", the one just opened, carries the new remark.
        assertEquals("รองเท้า 4 คู่ กล่องบุบ", backend.state.trackings.first { it.id == "1" }.quote)
    }

    @Test
    fun trackingDetailShowsSizesCubicPricesDatesAndCopiesItsNumbers() {
        val screen = trackingScreen()
        val all = tab(screen, "-1")
        // Searching narrows the list to this one parcel, so it sits at row 0.
        search(screen, "ZT7300998877")
        TestSupport.waitUntil("the search") { shown(all) == listOf("ZT7300998877") }
        (rowAt(list(all), 0) as TrackingFragment.TrackingHolder).card.performClick()
        // Opens the detail from the card.
        val open = Robolectric.buildActivity(TrackingCreateActivity::class.java, shadowOf(screen).nextStartedActivityForResult.intent).setup().visible().get()
        val t = backend.state.trackings.first { it.tracking == "ZT7300998877" }
        // Reads a view's text from the opened form.
        fun text(id: Int) = open.findViewById<TextView>(id).text.toString()
        // Shown in the order weight, width, height, long, amount, as the backend stores them.
        assertEquals(listOf(t.weight, t.width, t.height, t.long, t.amount), listOf(R.id.trex18, R.id.trex19, R.id.trex20, R.id.trex21, R.id.trex22).map(::text))
        // The expected value uses the app's own Center.calCubic, so this checks what is shown, not
        // the formula. The arguments go in the order width, long, height, amount.
        val cubic = Center.calCubic(t.width.toDouble(), t.long.toDouble(), t.height.toDouble(), t.amount.toInt())
        assertEquals(cubic.toString(), text(R.id.trex24))
        assertEquals(listOf(t.price_kg, t.price_cubic, t.price_craft), listOf(R.id.trex32, R.id.trex33, R.id.trex38).map(::text))
        // Received at the warehouse, not yet out of China nor in Thailand.
        assertEquals(listOf("10/05/2024", "-", "-"), listOf(R.id.trex42, R.id.trex43, R.id.trex44).map(::text))
        // trex50 shows checked, as this parcel's data sets it.
        assertTrue(open.findViewById<Switch>(R.id.trex50).isChecked)

        // Each label copies its own field: tracking, order number, remark.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Pairs each label with the field its click should copy.
        for ((label, value) in listOf(R.id.tc2 to t.tracking, R.id.tc3 to t.order, R.id.tc4 to t.quote)) {
            open.findViewById<TextView>(label).performClick()
            // The clipboard's first item must hold that field's text.
            assertEquals(value, clipboard.primaryClip!!.getItemAt(0).text.toString())
            // Waits for the copy dialog to close, so the next round sees only the dialog its own
            // click shows.
            TestSupport.waitUntil("the copy dialog to close itself") { ShadowDialog.getLatestDialog()?.isShowing != true }
        }
    }

    @Test
    fun aPaidTrackingOpensItsBillFromTheListAndFromItsDetail() {
        val screen = trackingScreen()
        // The first tab, where the search runs.
        val all = tab(screen, "-1")
        search(screen, "SF1402558877")
        TestSupport.waitUntil("the search") { shown(all) == listOf("SF1402558877") }
        // The bill whose items include "3".
        val bill = backend.state.bills.first { "3" in it.items }
        val row = rowAt(list(all), 0) as TrackingFragment.TrackingHolder
        // A paid row's bill text is the "invoice" label, a space and the payment number.
        assertEquals(Center.getResource(context, "invoice") + " " + bill.payment_no, row.bill_pay.text.toString())

        row.bill_pay.performClick()
        val fromList = shadowOf(screen).nextStartedActivityForResult
        assertEquals(ExportDetailActivity::class.java.name, fromList.intent.component!!.className)
        // Both the list and the detail start the bill screen with request code 99.
        assertEquals(99, fromList.requestCode and 0xffff)
        val detail = Robolectric.buildActivity(ExportDetailActivity::class.java, fromList.intent).setup().visible().get()
        // The number field stays empty until the bill's answer arrives.
        TestSupport.waitUntil("the bill") { detail.findViewById<TextView>(R.id.porex11).text.isNotEmpty() }
        assertEquals(bill.payment_no, detail.findViewById<TextView>(R.id.porex11).text.toString())
        // The list starts one screen at a time, until that one comes back.
        shadowOf(screen).receiveResult(fromList.intent, Activity.RESULT_CANCELED, null)

        // Allowed only because the result above ended the previous start.
        row.card.performClick()
        val toOpen = shadowOf(screen).nextStartedActivityForResult
        val open = Robolectric.buildActivity(TrackingCreateActivity::class.java, toOpen.intent).setup().visible().get()
        // The form's trex2 shows the bill's payment number.
        assertEquals(bill.payment_no, open.findViewById<TextView>(R.id.trex2).text.toString())
        open.findViewById<RelativeLayout>(R.id.mRowPay).performClick()
        val fromDetail = shadowOf(open).nextStartedActivityForResult
        assertEquals(99, fromDetail.requestCode and 0xffff)
        // The bill screen receives an Export under "product" whose payment_id is the bill's id.
        assertEquals(bill.id, fromDetail.intent.getParcelableExtra<Export>("product")!!.payment_id)
        val again = Robolectric.buildActivity(ExportDetailActivity::class.java, fromDetail.intent).setup().visible().get()
        TestSupport.waitUntil("the bill") { again.findViewById<TextView>(R.id.porex11).text.isNotEmpty() }
        assertEquals(bill.payment_no, again.findViewById<TextView>(R.id.porex11).text.toString())

        // Ends the form's start so the list can open another row.
        shadowOf(screen).receiveResult(toOpen.intent, Activity.RESULT_CANCELED, null)

        // An unpaid parcel opens nothing.
        search(screen, "SF1234567890")
        // Waits for the search answer before opening the unpaid row.
        TestSupport.waitUntil("the search") { shown(all) == listOf("SF1234567890") }
        (rowAt(list(all), 0) as TrackingFragment.TrackingHolder).card.performClick()
        // Opens the unpaid parcel's detail from its card.
        val unpaid = Robolectric.buildActivity(TrackingCreateActivity::class.java, shadowOf(screen).nextStartedActivityForResult.intent).setup().visible().get()
        // Empties the queue, so any start found afterwards comes from the click below.
        while (shadowOf(unpaid).nextStartedActivity != null) Unit
        unpaid.findViewById<RelativeLayout>(R.id.mRowPay).performClick()
        // A parcel without a bill starts nothing from its payment row.
        assertNull(shadowOf(unpaid).nextStartedActivity)
    }

    @Test
    fun theEmptyStateCreatesANewTrackingWithEverythingOpen() {
        val screen = trackingScreen()
        val all = tab(screen, "-1")
        // No parcel matches the query, so the answer is an empty list.
        search(screen, "no-such-parcel")
        // An empty, non-null list means the answer has come.
        TestSupport.waitUntil("the empty list") { all.mTrackingAdapter.data!!.isEmpty() }
        // With no data the adapter's row 0 is the empty-state holder.
        val empty = rowAt(list(all), 0) as EmptyHolder
        assertEquals(Center.getResource(context, "tracking_new"), empty.action.text.toString())
        empty.action.performClick()
        val toCreate = shadowOf(screen).nextStartedActivityForResult
        // The empty state starts the form with code 99.
        assertEquals(99, toCreate.requestCode and 0xffff)

        val create = Robolectric.buildActivity(TrackingCreateActivity::class.java, toCreate.intent).setup().visible().get()
        // A new form, started from the empty state, has both switches clickable.
        assertTrue(create.findViewById<Switch>(R.id.trex50).isClickable)
        assertTrue(create.findViewById<Switch>(R.id.trex51).isClickable)
        create.findViewById<LinearLayout>(R.id.mmt1).performClick()
        // nm2 is saved as ship "0".
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.nm2).performClick()
        create.findViewById<EditText>(R.id.trex46).setText("KY9000000002")
        assertEquals(backend.state.text("th", "tracking_saved"), save(create))
        // The ship picked in the sheet is the one stored.
        assertEquals("0", backend.state.trackings.single { it.tracking == "KY9000000002" }.ship)
    }

    @Test
    fun theServerRefusesATrackingNumberAlreadyKnown() {
        val create = Robolectric.buildActivity(TrackingCreateActivity::class.java,
            Intent(context, TrackingCreateActivity::class.java).putExtra("is", true)).setup().visible().get()
        // liwei's parcel: known to the warehouse under another customer.
        create.findViewById<EditText>(R.id.trex46).setText("SF1402570001")
        // Counted to prove the refusal stores nothing.
        val before = backend.state.trackings.size
        // The server refuses with its duplicate text.
        assertEquals(backend.state.text("th", "tracking_duplicate"), save(create))
        assertEquals(before, backend.state.trackings.size)
        // The button works again and no result was set, so the list is not told to reload.
        assertTrue(create.findViewById<Button>(R.id.mtcSave).isEnabled)
        assertNull(shadowOf(create).resultIntent)
    }

    @Test
    fun thePaymentTimelineMarksTheStagesReached() {
        // A parcel out of China, not yet in Thailand, as the payment list gives it.
        val payments = ApiInterface.getClient().getPayment(user = "1", data = SendPayment("", "YT2405061008", false)).execute().body()!!
        // single fails unless exactly one payment matches.
        val item = payments.obj.single()
        val detail = Robolectric.buildActivity(PaymentDetailActivity::class.java,
            Intent(context, PaymentDetailActivity::class.java).putExtra("item", item)).setup().visible().get()
        val timeline = detail.findViewById<RecyclerView>(R.id.mRecyclerViewTimeline)
        // Three stages: warehouse, out of China, Thailand.
        assertEquals(3, timeline.adapter!!.itemCount)
        // Laid out one row at a time through rowAt, so each holder is bound.
        val rows = (0..2).map { rowAt(timeline, it) as TimeLineAdapter.TimeLineViewHolder }
        // The two stages reached show their dates.
        assertEquals(listOf("06/05/2024", "08/05/2024"), rows.take(2).map { it.date.text.toString() })
        // The Thai stage is not reached yet, so its date is hidden.
        assertEquals(View.GONE, rows[2].date.visibility)
        // Each stage's label comes from the texts loaded for the current language.
        assertEquals(listOf("date_warehouse", "date_outofchina", "date_thai").map { Center.getResource(context, it) },
            rows.map { it.message.text.toString() })
    }
}
