/*
 * Drives the transfer screens in Robolectric against the test backend, with somchai logged in and
 * the Thai texts in place before every test. The list tests read rows straight from each tab
 * fragment's adapter. They switch tabs by setting the ViewPager's current item and search through
 * the field's editor action, then follow the started intents to the create and detail screens. The
 * create tests fill the form and go through the confirm and message dialogs, then compare the
 * backend's stored transfer, the THB ledger and the activity result. The failure tests use
 * backend.failing, backend.stop and a removed user to check that loading flags, spinners, buttons
 * and messages end in the right state.
 */
package com.welnovo.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welnovo.android.config.Center
import com.welnovo.android.enums.BalanceRefLoad
import com.welnovo.android.extensions.AppCompatActivityCustomWithPicker
import com.welnovo.android.models.Transfer
import com.welnovo.backend.Backend
import com.welnovo.backend.Currency
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.math.BigDecimal

/** Yuan transfers: the list by tab with search, a new transfer with its checks, the how-to and a transfer's detail. */
@RunWith(RobolectricTestRunner::class)
class TransferTest {
    /**
     * Robolectric's application, used to build explicit intents and to read texts through
     * Center.getResource.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Replaced in setUp before every test, so data added or broken by one test never reaches the
     * next.
     */
    private lateinit var backend: Backend

    /**
     * The order matters: the backend must exist before loggedIn, which takes it, and the texts
     * come last.
     */
    @Before
    fun setUp() {
        backend = TestSupport.backend()
        TestSupport.installed()
        TestSupport.loggedIn(backend, "somchai")
        TestSupport.thaiTexts()
    }

    /**
     * Gives an empty list while the fragment has no view or no adapter, so the waitUntil
     * conditions stay false instead of throwing. Null entries in the adapter's data are dropped,
     * so only real transfers are compared.
     */
    private fun rows(fragment: TransferFragment): List<Transfer> =
        ((fragment.view?.findViewById<RecyclerView>(R.id.mRecyclerView)?.adapter as TransferFragment.TransferAdapter?)?.data ?: emptyList<Transfer?>()).filterNotNull()

    @Test
    fun transfersByTabWithSearch() {
        // setup() runs create, start and resume, and visible() attaches the window, so clicks,
        // editor actions and layout behave as on a device.
        val screen = Robolectric.buildActivity(TransferActivity::class.java).setup().visible().get()
        // mTransferFragment is indexed by tab, and an entry stays null until the pager has built
        // that tab, hence the null-safe check.
        TestSupport.waitUntil("the first tab's transfers") { screen.mTransferFragment[0]?.let { rows(it).isNotEmpty() } == true }
        // With the four seeded transfers, the first tab lists all of them, newest id first.
        assertEquals(listOf("4", "3", "2", "1"), rows(screen.mTransferFragment[0]!!).map { it.id })

        // The "paid" tab lists only transfers done by staff.
        screen.findViewById<androidx.viewpager.widget.ViewPager>(R.id.container).currentItem = 4
        // The tab 4 fragment may not exist until the pager has moved near it, so the wait covers
        // both its creation and its load.
        TestSupport.waitUntil("the paid tab") { screen.mTransferFragment[4]?.let { rows(it).isNotEmpty() } == true }
        // Only transfer 1 is in the paid state among the seeded ones.
        assertEquals(listOf("1"), rows(screen.mTransferFragment[4]!!).map { it.id })

        // A search reloads the visible tab with the matching transfers only.
        screen.findViewById<androidx.viewpager.widget.ViewPager>(R.id.container).currentItem = 0
        val search = screen.findViewById<EditText>(R.id.mSearch)
        // The text must be set before the action, since the search reads the field when the action
        // fires.
        search.setText("王芳")
        // Fires the keyboard's search key directly. Nothing else starts the reload.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The wait is for the exact list ["3"], not for non-empty rows. Tab 0 already holds four
        // rows, so a non-empty check would pass before the search answer arrives.
        TestSupport.waitUntil("the search result") { rows(screen.mTransferFragment[0]!!).map { it.id } == listOf("3") }

        screen.findViewById<android.view.View>(R.id.mAdd).performClick()
        // Consumes the intent the add button started, so a later call sees only newer starts.
        val create = shadowOf(screen).nextStartedActivityForResult
        assertEquals(TransferCreateActivity::class.java.name, create.intent.component!!.className)
        // The list waits on request code 99 to learn that a transfer was created. The detail
        // screen uses the same code for its balance movements.
        assertEquals(99, create.requestCode)
    }

    @Test
    fun aSearchAfterRecreationReloadsTheShownTabAndEndsItsSpinner() {
        // The controller is kept rather than the activity, so the same screen can be recreated
        // below.
        val controller = Robolectric.buildActivity(TransferActivity::class.java).setup().visible()
        TestSupport.waitUntil("the first tab's transfers") { controller.get().mTransferFragment[0]?.let { rows(it).isNotEmpty() } == true }
        // Turned, the screen comes back with the tabs the fragment manager keeps.
        val screen = controller.recreate().get()
        // After recreate, the new activity's tab array is filled from the restored fragments, so
        // the wait is for slot 0 to be set again.
        TestSupport.waitUntil("the kept tabs") { screen.mTransferFragment[0] != null }
        val search = screen.findViewById<EditText>(R.id.mSearch)
        search.setText("王芳")
        // Starts the search on the restored fragment, then swipes before the answer arrives.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // A swipe while the search loads builds the next page off screen.
        screen.findViewById<androidx.viewpager.widget.ViewPager>(R.id.container).currentItem = 1
        // Slot 0 is read after the swipe, so this is the fragment that ran the search, not one
        // built for the new page.
        val searched = screen.mTransferFragment[0]!!
        TestSupport.waitUntil("the search result") { rows(searched).map { it.id } == listOf("3") }
        // The loading flag and the pull-to-refresh spinner must both be cleared on the fragment
        // that received the answer. Otherwise the shown tab stays stuck loading after a rotation.
        assertFalse(searched.isLoading)
        assertFalse(searched.requireView().findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipe_container).isRefreshing)
    }

    @Test
    fun aLaterPageThatFailsDropsItsLoadingRowAndPage() {
        (5..12).forEach { n -> backend.state.transfers.add(com.welnovo.backend.Transfer(id = "$n", user = "1", total = "10.00", acc_name = "账户 $n", create_date = "12/06/2024")) }
        // Transfers 5 to 12 give user 1 twelve transfers, so the first page fills to ten and a
        // second page is still to come.
        val screen = Robolectric.buildActivity(TransferActivity::class.java).setup().visible().get()
        // Exactly ten rows proves the first page is complete and the next one has not been
        // requested yet.
        TestSupport.waitUntil("page 1") { screen.mTransferFragment[0]?.let { rows(it).size == 10 } == true }
        val all = screen.mTransferFragment[0]!!
        // Stopping the server makes the next page request fail instead of answering.
        backend.stop()
        // Passes the ten rows page 1 left and a reader of the fragment's page counter, so the
        // failed load can be checked against both.
        TestSupport.failedNextPage(all.requireView().findViewById(R.id.mRecyclerView), 10) { all.page }
        // After the failure the fragment must not stay in loading, or no further page could ever
        // be requested.
        assertFalse(all.isLoading)
    }

    @Test
    fun anErrorAnswerAfterTheScreenIsLeftIsDropped() {
        val controller = Robolectric.buildActivity(TransferActivity::class.java).setup().visible()
        TestSupport.waitUntil("the first tab's transfers") { controller.get().mTransferFragment[0]?.let { rows(it).isNotEmpty() } == true }
        // The server no longer knows the user, and answers the reload with an error.
        backend.users.removeIf { it.id == "1" }
        // The field is empty, so the search action only reloads the tab, and the reload now gets
        // an error because user 1 is gone.
        controller.get().findViewById<EditText>(R.id.mSearch).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        TestSupport.answersWaiting()
        // The lifecycle steps run in device order, so the screen is destroyed while the error
        // answer is still outstanding.
        controller.pause().stop().destroy()
        TestSupport.answered("the error answer")
        // No message dialog may appear for an answer that lands after the screen is destroyed.
        assertNull(TestSupport.shownMessage())
    }

    /**
     * Opens the create screen with an explicit intent. The screen is returned only once the
     * most-yuan value has text, which needs the cash and rate loaded, so tests never type into a
     * half-loaded form.
     */
    private fun createScreen(): TransferCreateActivity {
        val screen = Robolectric.buildActivity(TransferCreateActivity::class.java, Intent(context, TransferCreateActivity::class.java)).setup().visible().get()
        TestSupport.waitUntil("the most yuan the cash buys") { screen.findViewById<TextView>(R.id.mUsecashValue).text.isNotEmpty() }
        return screen
    }

    @Test
    fun newTransferWithPictureTakesTheBaht() {
        // User 1's baht balance is read before the screen opens, as the baseline for the ledger
        // check at the end.
        val cash = backend.state.ledger.balance("1", Currency.THB)
        val screen = createScreen()
        // The rate line reads as one yuan equals 5.25 baht, using the current language's currency
        // texts.
        assertEquals("${Center.getResource(context, "cn_currency")} 1 = 5.25 ${Center.getResource(context, "thai_currency")}", screen.findViewById<TextView>(R.id.mRateValue).text.toString())
        // Most yuan is the baht cash divided by the rate, cut down to two places. For example,
        // cash 1000.00 gives 1000 / 5.25 = 190.476…, shown as 190.47, never rounded up to 190.48.
        val most = cash.divide(BigDecimal("5.25"), 2, java.math.RoundingMode.FLOOR)
        assertEquals("${Center.getResource(context, "cn_currency")} ${Center.format(most.toDouble())}", screen.findViewById<TextView>(R.id.mUsecashValue).text.toString())

        // The picture comes from the gallery.
        screen.findViewById<ImageView>(R.id.mImageAttachment).performClick()
        // Tapping the picture slot must start the gallery picker with the request code the shared
        // picker activity handles.
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(AppCompatActivityCustomWithPicker.GALLERY_REQUEST_CODE, pick.requestCode)
        val uri = Uri.parse("content://media/external/images/media/7")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Registers real PNG bytes of a 4×4 bitmap under the content URI. Reading the picked URI
        // through the content resolver then yields a decodable image.
        shadowOf(context.contentResolver).registerInputStream(uri, png.toByteArray().inputStream())
        // Hands the result back as the gallery would: RESULT_OK with the picked URI as data.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))

        screen.findViewById<EditText>(R.id.mAccountValue).setText("中国银行 6216 1234 陈明")
        screen.findViewById<EditText>(R.id.mWantcashValue).setText("100")
        screen.findViewById<EditText>(R.id.mRemarkValue).setText("ค่ามัดจำ")
        // Save only opens a confirm dialog. Nothing is sent until its confirm button is clicked on
        // the next line.
        screen.findViewById<Button>(R.id.mSave).performClick()
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        TestSupport.waitUntil("the saved message") { TestSupport.dialog(R.id.mMessage) != null }
        // The saved message is the server's Thai text, not one held in the app.
        assertEquals(backend.state.messages["th"]!!["transfer_saved"], TestSupport.dialog(R.id.mMessage)!!.findViewById<TextView>(R.id.mMessage).text.toString())
        TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()
        // OK on the message closes the screen with RESULT_OK, which the list receives on its
        // request code 99.
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)

        val saved = backend.state.transfers.last()
        // 100 yuan at 5.25 is stored as total 100.00 and usecash 525.00, with the account, the
        // remark and status "1".
        assertEquals(listOf("1", "100.00", "525.00", "中国银行 6216 1234 陈明", "ค่ามัดจำ", "1"), listOf(saved.user, saved.total, saved.usecash, saved.acc_name, saved.remark, saved.status))
        // A non-empty attachment shows the picked picture was sent with the transfer.
        assertNotEquals("", saved.attachment)
        // The ledger takes exactly the baht equivalent, 525.00, from user 1's THB balance.
        assertEquals(cash - BigDecimal("525.00"), backend.state.ledger.balance("1", Currency.THB))
    }

    @Test
    fun transferAboveTheCashIsRefusedOnScreen() {
        val count = backend.state.transfers.size
        val screen = createScreen()
        screen.findViewById<EditText>(R.id.mAccountValue).setText("中国银行 6216 1234 陈明")
        // 999999 yuan is far above the most-yuan value, since at 5.25 it would need about 5.25
        // million baht.
        screen.findViewById<EditText>(R.id.mWantcashValue).setText("999999")
        screen.findViewById<Button>(R.id.mSave).performClick()
        // The refusal dialog is read at once, with no wait and no confirm step, because the check
        // runs on screen before anything is sent.
        assertEquals(Center.getResource(context, "no_remain_cash"), TestSupport.dialog(R.id.mMessage)!!.findViewById<TextView>(R.id.mMessage).text.toString())
        // Guards the comparison above, which would also pass if both sides were empty strings.
        assertTrue(Center.getResource(context, "no_remain_cash").isNotEmpty())
        // No transfer was stored and the screen stays open for correction.
        assertEquals(count, backend.state.transfers.size)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun serverRefusesATransferWithoutAccountAndTheHowToShows() {
        val count = backend.state.transfers.size
        val screen = createScreen()
        // With only an amount, the on-screen checks pass and the empty account reaches the server,
        // which refuses it.
        screen.findViewById<EditText>(R.id.mWantcashValue).setText("10")
        screen.findViewById<Button>(R.id.mSave).performClick()
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        TestSupport.waitUntil("the server's refusal") { TestSupport.dialog(R.id.mMessage) != null }
        // The refusal shows the server's Thai text for a missing account.
        assertEquals(backend.state.messages["th"]!!["transfer_account_required"], TestSupport.dialog(R.id.mMessage)!!.findViewById<TextView>(R.id.mMessage).text.toString())
        assertEquals(count, backend.state.transfers.size)
        // Save is enabled again after the refusal, so the corrected form can be sent.
        assertTrue(screen.findViewById<Button>(R.id.mSave).isEnabled)

        // The how-to opens in the same message dialog that holds the refusal.
        screen.findViewById<ImageView>(R.id.mHint).performClick()
        assertTrue(TestSupport.dialog(R.id.mMessage)!!.findViewById<TextView>(R.id.mMessage).text.toString().contains("1 "))
    }

    @Test
    fun aSaveTheServerFailsCanBeSentAgain() {
        // Only the save call fails. The cash and rate still load, so the form opens normally.
        backend.failing += "transfer/save"
        val screen = createScreen()
        screen.findViewById<EditText>(R.id.mAccountValue).setText("中国银行 6216 1234 陈明")
        screen.findViewById<EditText>(R.id.mWantcashValue).setText("10")
        screen.findViewById<Button>(R.id.mSave).performClick()
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        // The form passes the on-screen checks, so the failure comes from the server. The save
        // button is then handed to TestSupport.failed.
        TestSupport.failed(screen.findViewById(R.id.mSave))
    }

    @Test
    fun aTransfersDetailWithCancelRemarkAndBalanceMovements() {
        val list = Robolectric.buildActivity(TransferActivity::class.java).setup().visible().get()
        // All four rows must be in place before a row's view holder can be looked up by position.
        TestSupport.waitUntil("the transfers") { list.mTransferFragment[0]?.let { rows(it).size == 4 } == true }
        val fragment = list.mTransferFragment[0]!!
        val recycler = fragment.requireView().findViewById<RecyclerView>(R.id.mRecyclerView)
        // Lays out the list by hand with room for every row, so findViewHolderForAdapterPosition
        // finds the view holders.
        recycler.measure(0, 0); recycler.layout(0, 0, 1000, 4000)
        // The third row is transfer 2, cancelled by staff.
        recycler.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<android.view.View>(R.id.mCard).performClick()
        // Tapping the row's card opens the detail screen for a result.
        val toDetail = shadowOf(list).nextStartedActivityForResult
        assertEquals(TransferDetailActivity::class.java.name, toDetail.intent.component!!.className)

        // The detail is built from the very intent the list started, so it receives the row's
        // extras unchanged.
        val detail = Robolectric.buildActivity(TransferDetailActivity::class.java, toDetail.intent).setup().visible().get()
        // Only the "TF" prefix of the transfer number is checked.
        assertEquals("TF", detail.findViewById<TextView>(R.id.mNoValue).text.toString().take(2))
        assertEquals("支付宝 li***@163.com", detail.findViewById<TextView>(R.id.mDetailValue).text.toString())
        // The baht amount is shown with two decimals followed by the Thai currency text.
        assertEquals("262.50 ${Center.getResource(context, "thai_currency")}", detail.findViewById<TextView>(R.id.mUsecashValue).text.toString())
        // For a transfer cancelled by staff, tapping the status shows the backend's cancel_remark
        // for transfer 2.
        detail.findViewById<TextView>(R.id.mStatusValue).performClick()
        assertEquals(backend.state.transfers.first { it.id == "2" }.cancel_remark, TestSupport.dialog(R.id.mMessage)!!.findViewById<TextView>(R.id.mMessage).text.toString())

        // The bottom action opens the balance movements for this transfer, again on request code
        // 99.
        detail.findViewById<Button>(R.id.mBottomAction).performClick()
        val toRefs = shadowOf(detail).nextStartedActivityForResult
        assertEquals(99, toRefs.requestCode)
        assertEquals("2", toRefs.intent.getStringExtra("id"))
        // The movement list is told by a Parcelable type extra, TRANSFER, that the id in "id"
        // names a transfer.
        assertEquals(BalanceRefLoad.TRANSFER, toRefs.intent.getParcelableExtra<BalanceRefLoad>("type"))
        val refs = Robolectric.buildActivity(BalanceRefListActivity::class.java, toRefs.intent).setup().visible().get()
        // The movements load asynchronously, so the adapter's count is waited for rather than read
        // once.
        val refRows = refs.findViewById<RecyclerView>(R.id.mRecyclerView)
        // Paid, then refunded.
        TestSupport.waitUntil("the balance movements") { refRows.adapter!!.itemCount == 2 }
    }
}
