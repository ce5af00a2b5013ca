/*
 * Exercises the top-up screens under Robolectric against a backend whose state the tests seed,
 * break and then inspect. AlipayActivity holds one AlipayFragment per tab in mAlipayFragment, and
 * each fragment's adapter data is read through the rows helper. The list tests cover tab
 * filtering, a search that reloads the shown tab even after recreation, and a failed later page.
 * The create tests fill AlipayCreateActivity only after its cash figure has loaded. They then
 * follow save, confirm and the message dialog, checking the stored top-up, the enciphered
 * passwords and the ledger deduction. The last test goes from a list row to the detail screen and
 * on to its balance movements.
 */
package com.welnovo.android

import android.app.Activity
import android.content.Intent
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
import com.welnovo.android.models.Alipay
import com.welnovo.backend.Backend
import com.welnovo.backend.BackendCipher
import com.welnovo.backend.Currency
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.math.BigDecimal

/** Alipay top-ups: the list by tab with search, a new top-up with its checks, and a top-up's detail. */
@RunWith(RobolectricTestRunner::class)
class AlipayTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = TestSupport.backend()
        TestSupport.installed()
        TestSupport.loggedIn(backend, "somchai")
        TestSupport.thaiTexts()
    }

    /**
     * A missing fragment, view or adapter all give an empty list. Null entries are dropped, so a
     * loading row never counts toward a size.
     */
    private fun rows(fragment: AlipayFragment?): List<Alipay> =
        ((fragment?.view?.findViewById<RecyclerView>(R.id.mRecyclerView)?.adapter as AlipayFragment.AlipayAdapter?)?.data ?: emptyList<Alipay?>()).filterNotNull()

    @Test
    fun topUpsByTabWithSearch() {
        val screen = Robolectric.buildActivity(AlipayActivity::class.java).setup().visible().get()
        // The fixture gives user "1" four top-ups on the first tab, listed newest id first.
        TestSupport.waitUntil("the top-ups") { rows(screen.mAlipayFragment[0]).size == 4 }
        assertEquals(listOf("4", "3", "2", "1"), rows(screen.mAlipayFragment[0]).map { it.id })

        // Switching the pager to index 3 loads that tab's fragment, which holds only top-up "4".
        screen.findViewById<ViewPager>(R.id.container).currentItem = 3
        TestSupport.waitUntil("the waiting tab") { rows(screen.mAlipayFragment[3]).isNotEmpty() }
        assertEquals(listOf("4"), rows(screen.mAlipayFragment[3]).map { it.id })

        screen.findViewById<ViewPager>(R.id.container).currentItem = 0
        val search = screen.findViewById<EditText>(R.id.mSearch)
        // The search text matches the payment account of top-up "2" alone. IME_ACTION_SEARCH is
        // the action that sends it, and the wait ends when the first tab shows just that row.
        search.setText("somchai.pay")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        TestSupport.waitUntil("the search result") { rows(screen.mAlipayFragment[0]).map { it.id } == listOf("2") }

        screen.findViewById<View>(R.id.mAdd).performClick()
        // The add button opens AlipayCreateActivity for a result with request code 99.
        val create = shadowOf(screen).nextStartedActivityForResult
        assertEquals(AlipayCreateActivity::class.java.name, create.intent.component!!.className)
        assertEquals(99, create.requestCode)
    }

    @Test
    fun aSearchAfterRecreationReloadsTheShownTab() {
        val controller = Robolectric.buildActivity(AlipayActivity::class.java).setup().visible()
        TestSupport.waitUntil("the top-ups") { rows(controller.get().mAlipayFragment[0]).size == 4 }
        // Turned, the screen comes back with the tabs the fragment manager keeps.
        val screen = controller.recreate().get()
        TestSupport.waitUntil("the kept tabs") { screen.mAlipayFragment[0] != null }
        val search = screen.findViewById<EditText>(R.id.mSearch)
        search.setText("somchai.pay")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The search must reach the restored first-tab fragment, not the one from the destroyed
        // activity.
        TestSupport.waitUntil("the search result") { rows(screen.mAlipayFragment[0]).map { it.id } == listOf("2") }
    }

    @Test
    fun aLaterPageThatFailsDropsItsLoadingRowAndPage() {
        (5..12).forEach { n -> backend.state.alipays.add(com.welnovo.backend.AlipayTopup(id = "$n", user = "1", total = "10.00", alipay_id = "pay$n@mail.example", create_date = "12/06/2024")) }
        val screen = Robolectric.buildActivity(AlipayActivity::class.java).setup().visible().get()
        TestSupport.waitUntil("page 1") { rows(screen.mAlipayFragment[0]).size == 10 }
        val all = screen.mAlipayFragment[0]!!
        // The backend stops before the second page is requested, so that request fails.
        // failedNextPage is given the page size and a way to read the fragment's page counter.
        backend.stop()
        TestSupport.failedNextPage(all.requireView().findViewById(R.id.mRecyclerView), 10) { all.page }
        // isLoading must drop back to false after the failure, or no later scroll could ask for
        // the page again.
        assertFalse(all.isLoading)
    }

    /**
     * Opens the create screen with a bare intent and returns it only after mUsecashValue is
     * filled. The tests rely on that value having loaded before they fill the form or save.
     */
    private fun createScreen(): AlipayCreateActivity {
        val screen = Robolectric.buildActivity(AlipayCreateActivity::class.java, Intent(context, AlipayCreateActivity::class.java)).setup().visible().get()
        TestSupport.waitUntil("the most yuan the cash buys") { screen.findViewById<TextView>(R.id.mUsecashValue).text.isNotEmpty() }
        return screen
    }

    @Test
    fun newTopUpSendsTheSecretsEnciphered() {
        // The THB balance is read before saving, so the deduction can be checked against it at the
        // end.
        val cash = backend.state.ledger.balance("1", Currency.THB)
        val screen = createScreen()
        screen.findViewById<EditText>(R.id.mTaobaoValue).setText("somchai_tb")
        screen.findViewById<EditText>(R.id.mPasswordTaobaoValue).setText("tb-secret")
        screen.findViewById<EditText>(R.id.mAlipayValue).setText("somchai.new@mail.example")
        screen.findViewById<EditText>(R.id.mPasswordAlipayValue).setText("ali-secret")
        screen.findViewById<EditText>(R.id.mPasswordPaymentValue).setText("123456")
        screen.findViewById<EditText>(R.id.mWantcashValue).setText("40")
        screen.findViewById<EditText>(R.id.mRemarkValue).setText("เติมด่วน")
        // Saving first shows a confirm dialog, and only its confirm button sends the top-up. A
        // success message from the backend's Thai messages follows, and its OK closes the screen
        // with RESULT_OK.
        screen.findViewById<Button>(R.id.mSave).performClick()
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        TestSupport.waitUntil("the saved message") { TestSupport.dialog(R.id.mMessage) != null }
        assertEquals(backend.state.messages["th"]!!["alipay_saved"], TestSupport.dialog(R.id.mMessage)!!.findViewById<TextView>(R.id.mMessage).text.toString())
        TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)

        // The newest backend top-up must carry the form values, with the amount "40" stored as
        // "40.00". The usecash figure is the backend's own.
        val saved = backend.state.alipays.last()
        assertEquals(listOf("1", "40.00", "210.00", "somchai.new@mail.example", "somchai_tb", "เติมด่วน"),
            listOf(saved.user, saved.total, saved.usecash, saved.alipay_id, saved.taobao_id, saved.remark))
        // The passwords travel enciphered.
        assertNotEquals("ali-secret", saved.alipay_password)
        assertEquals("ali-secret", BackendCipher.decrypt(saved.alipay_password))
        // The payment password typed into mPasswordPaymentValue is stored in the password_alipay
        // field, and it too round-trips through BackendCipher.
        assertEquals("123456", BackendCipher.decrypt(saved.password_alipay))
        // The ledger balance falls by exactly the usecash amount, not by the requested total.
        assertEquals(cash - BigDecimal("210.00"), backend.state.ledger.balance("1", Currency.THB))
    }

    @Test
    fun topUpAboveTheCashIsRefusedOnScreen() {
        val count = backend.state.alipays.size
        val screen = createScreen()
        screen.findViewById<EditText>(R.id.mAlipayValue).setText("somchai.new@mail.example")
        screen.findViewById<EditText>(R.id.mWantcashValue).setText("999999")
        screen.findViewById<Button>(R.id.mSave).performClick()
        // An amount above the available cash is refused with the "no_remain_cash" message before
        // any confirm dialog. No top-up is stored, and the screen stays open.
        assertEquals(Center.getResource(context, "no_remain_cash"), TestSupport.dialog(R.id.mMessage)!!.findViewById<TextView>(R.id.mMessage).text.toString())
        assertEquals(count, backend.state.alipays.size)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun aSaveTheServerFailsCanBeSentAgain() {
        // Adding the endpoint name to backend.failing makes the save call fail while the rest of
        // the screen loads normally.
        backend.failing += "alipay/save"
        val screen = createScreen()
        screen.findViewById<EditText>(R.id.mAlipayValue).setText("somchai.new@mail.example")
        screen.findViewById<EditText>(R.id.mWantcashValue).setText("10")
        screen.findViewById<Button>(R.id.mSave).performClick()
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        // The save button is handed to TestSupport.failed after the confirmed send has failed.
        TestSupport.failed(screen.findViewById(R.id.mSave))
    }

    @Test
    fun aTopUpsDetailWithProofAndBalanceMovements() {
        val list = Robolectric.buildActivity(AlipayActivity::class.java).setup().visible().get()
        TestSupport.waitUntil("the top-ups") { rows(list.mAlipayFragment[0]).size == 4 }
        val recycler = list.mAlipayFragment[0]!!.requireView().findViewById<RecyclerView>(R.id.mRecyclerView)
        // A manual measure and a tall layout make the recycler lay out all four rows, so the
        // holder at position 3 exists without scrolling.
        recycler.measure(0, 0); recycler.layout(0, 0, 1000, 4000)
        // The last row is top-up 1, done by staff with a proof picture.
        recycler.findViewHolderForAdapterPosition(3)!!.itemView.findViewById<View>(R.id.mCard).performClick()
        // Tapping a card starts AlipayDetailActivity for a result. That intent is then used to
        // build the detail screen itself.
        val toDetail = shadowOf(list).nextStartedActivityForResult
        assertEquals(AlipayDetailActivity::class.java.name, toDetail.intent.component!!.className)

        val detail = Robolectric.buildActivity(AlipayDetailActivity::class.java, toDetail.intent).setup().visible().get()
        assertEquals("somchai.alipay@mail.example", detail.findViewById<TextView>(R.id.mAlipayValue).text.toString())
        // The usecash value is shown with the "thai_currency" resource after it.
        assertEquals("1575.00 ${Center.getResource(context, "thai_currency")}", detail.findViewById<TextView>(R.id.mUsecashValue).text.toString())
        assertEquals(View.VISIBLE, detail.findViewById<ImageView>(R.id.mImageApprove).visibility)
        assertTrue(detail.findViewById<TextView>(R.id.mApproveRemark).text.toString().endsWith("เติมเข้าบัญชี Alipay แล้ว"))

        // The bottom action opens the balance movements for this top-up. It passes the id "1" and
        // BalanceRefLoad.ALIPAY, which BalanceRefListActivity takes from its intent.
        detail.findViewById<Button>(R.id.mBottomAction).performClick()
        val toRefs = shadowOf(detail).nextStartedActivityForResult
        assertEquals("1", toRefs.intent.getStringExtra("id"))
        assertEquals(BalanceRefLoad.ALIPAY, toRefs.intent.getParcelableExtra<BalanceRefLoad>("type"))
        val refs = Robolectric.buildActivity(BalanceRefListActivity::class.java, toRefs.intent).setup().visible().get()
        TestSupport.waitUntil("the balance movement") { refs.findViewById<RecyclerView>(R.id.mRecyclerView).adapter!!.itemCount == 1 }
    }
}
