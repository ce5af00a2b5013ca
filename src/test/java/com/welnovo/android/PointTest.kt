/*
 * Tests the points history screen and the screen that turns points into baht, running each
 * activity under Robolectric against a fresh in-process backend. Asynchronous answers are awaited
 * by polling with TestSupport.waitUntil, not by fixed delays. Every test starts from setUp's
 * logged-in, Thai-text state. Assertions read ledger account "1" as the logged-in user's account.
 * Failures are injected by adding endpoint names to backend.failing and clearing them afterwards,
 * and backend.stop() stands for no network. History tests compare the adapter's data with the
 * ledger rows in order. Withdraw tests compare balances, the exchange count and the activity's
 * result.
 */
package com.welnovo.android

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.welnovo.android.config.Center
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
import java.math.BigDecimal

/** Points: the history (PointActivity, PointFragment) and changing points into baht (PointWithdrawActivity). */
@RunWith(RobolectricTestRunner::class)
class PointTest {
    /**
     * Application context, used only to build the explicit intents that start each activity.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Rebuilt in setUp before every test, so ledger posts, failing endpoints or a stopped server
     * never carry into the next test.
     */
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        // The backend must exist before loggedIn, which is given it to sign the user in.
        backend = TestSupport.backend()
        TestSupport.installed()
        TestSupport.loggedIn(backend, "somchai")
        TestSupport.thaiTexts()
    }

    /**
     * Reads the balance at the moment of the call, so taking it before and after an action gives
     * the change that action made.
     */
    private fun points() = backend.state.ledger.balance("1", Currency.POINT)


    @Test
    fun pointHistoryWithSearchAndTheWayToWithdraw() {
        // The menu and a push message start it with no extras.
        val screen = Robolectric.buildActivity(PointActivity::class.java, Intent(context, PointActivity::class.java)).setup().visible().get()
        // The ledger's rows for account "1", whose order is taken to be the list's order; the
        // first ten are expected as the first page.
        val mine = backend.state.ledger.rowsOf("1", Currency.POINT)
        // The !! calls fail unless the pager's first fragment has a view, so this is only called
        // after the wait below.
        fun list(): RecyclerView = screen.mPointFragment[0]!!.view!!.findViewById(R.id.mRecyclerView)
        fun shown() = (list().adapter as PointFragment.PointAdapter).data
        // Both the fragment's view and the adapter's data must exist before the first page can be
        // compared.
        TestSupport.waitUntil("the points") { screen.mPointFragment[0]?.view != null && shown() != null }
        assertEquals(mine.take(10).map { it.no }, shown()!!.map { it!!.balance_point_no })

        // The first row with a negative amount, that is, points taken out.
        val out = mine.indexOfFirst { it.amount.signum() < 0 }
        val amount = TestSupport.row(list(), out).findViewById<TextView>(R.id.mAmount)
        // The row's text must begin with the backend's own formatting of that amount, so both
        // sides agree on the number format.
        assertTrue(amount.text.startsWith(backend.state.money(mine[out].amount)))
        assertEquals(ContextCompat.getColor(context, R.color.colorRed), amount.currentTextColor)

        // The last ledger row is searched for by its number, and the search must narrow the list
        // to exactly that one row.
        val wanted = mine.last()
        screen.findViewById<EditText>(R.id.mSearch).setText(wanted.no)
        // The search runs on the keyboard's search action, so the action is sent after the text is
        // set.
        screen.findViewById<EditText>(R.id.mSearch).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        TestSupport.waitUntil("the search") { shown()!!.size == 1 }
        assertEquals(wanted.no, shown()!![0]!!.balance_point_no)

        // startedForResult captures the activity started by the withdraw button together with its
        // request code.
        val next = TestSupport.startedForResult(screen) { screen.findViewById<View>(R.id.mWithdrawPoint).performClick() }
        assertEquals(PointWithdrawActivity::class.java.name, next.intent.component!!.className)
        assertEquals(99, next.requestCode)
    }

    @Test
    fun aFailedNextPageIsAskedForAgainAndALateErrorAfterClosingIsIgnored() {
        // Points earned on enough orders for more than one page.
        repeat(12) { backend.state.ledger.post("1", Currency.POINT, BigDecimal("5"), "1", "order ${it + 1}") }
        val controller = Robolectric.buildActivity(PointActivity::class.java, Intent(context, PointActivity::class.java)).setup().visible()
        val screen = controller.get()
        val mine = backend.state.ledger.rowsOf("1", Currency.POINT)
        val fragment = { screen.mPointFragment[0]!! }
        fun list(): RecyclerView = fragment().view!!.findViewById(R.id.mRecyclerView)
        fun shown() = (list().adapter as PointFragment.PointAdapter).data
        TestSupport.waitUntil("the points") { screen.mPointFragment[0]?.view != null && shown() != null }
        // Guards the premise that a second page exists; without it the paging steps below would
        // prove nothing.
        assertTrue(mine.size > 10)

        // The next page fails: its loading row goes and the page is asked for again.
        backend.failing += "point/user"
        // failedNextPage is given the list, position 10 (the row just after the first page) and a
        // reader of the fragment's page counter.
        TestSupport.failedNextPage(list(), 10) { fragment().page }
        // isLoading must drop back to false after the failure, or no later scroll could ask for
        // the page again.
        assertFalse(fragment().isLoading)
        // The safe call tolerates a null placeholder row; the data must be back to exactly the
        // first ten rows.
        assertEquals(mine.take(10).map { it.no }, shown()!!.map { it?.balance_point_no })
        backend.failing.clear()
        // Binding rows 0 and 9 scrolls the list back to the page's end, which is what asks for the
        // next page again.
        TestSupport.row(list(), 0)
        TestSupport.row(list(), 9)
        // With the fifteen-or-more rows held here, the second page brings the list to at most 20
        // rows, with no null loading row left.
        TestSupport.waitUntil("the next page") { shown()!!.size == minOf(20, mine.size) && shown()!!.none { it == null } }
        assertEquals(mine.take(20).map { it.no }, shown()!!.map { it!!.balance_point_no })

        // The server refuses the login, and its answer arrives after the screen closed.
        backend.users.removeIf { it.username == "somchai" }
        fragment().refreshItems()
        // A request must be pending before the screen is destroyed, so that its answer arrives
        // late.
        TestSupport.answersWaiting()
        controller.pause().stop().destroy()
        // The answer is processed after destroy; the test passes if nothing throws.
        TestSupport.answered("the late answer")
    }

    @Test
    fun aRecreatedHistoryStillSearchesTheVisiblePage() {
        val controller = Robolectric.buildActivity(PointActivity::class.java, Intent(context, PointActivity::class.java)).setup().visible()
        TestSupport.waitUntil("the points") { controller.get().mPointFragment[0]?.view != null }
        // A rotation: the pager's fragment comes back from the saved state.
        val screen = controller.recreate().get()
        // Waits for the requests the recreated activity sends, before searching on it.
        TestSupport.answered("the recreated screen")
        val wanted = backend.state.ledger.rowsOf("1", Currency.POINT).last()
        screen.findViewById<EditText>(R.id.mSearch).setText(wanted.no)
        screen.findViewById<EditText>(R.id.mSearch).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Every step is null-safe because, after recreation, the restored fragment, its view or
        // its adapter may not exist yet while polling.
        fun shown() = (screen.mPointFragment[0]?.view?.findViewById<RecyclerView>(R.id.mRecyclerView)?.adapter as PointFragment.PointAdapter?)?.data
        TestSupport.waitUntil("the search") { shown()?.size == 1 }
        assertEquals(wanted.no, shown()!![0]!!.balance_point_no)
    }

    /**
     * Starts the withdraw screen and waits for the balance label, e.g. Center.format of 125 points
     * followed by " p". The amount field must start with the full balance as Double.toString, e.g.
     * "125.0".
     */
    private fun withdrawScreen(): PointWithdrawActivity {
        val screen = Robolectric.buildActivity(PointWithdrawActivity::class.java, Intent(context, PointWithdrawActivity::class.java)).setup().visible().get()
        TestSupport.waitUntil("the points") { screen.findViewById<TextView>(R.id.mPointValue).text.toString() == Center.format(points().toDouble()) + " p" }
        assertEquals(points().toDouble().toString(), screen.findViewById<EditText>(R.id.mAmountValue).text.toString())
        return screen
    }

    @Test
    fun pointsChangedIntoBahtAfterTheServersCheck() {
        val screen = withdrawScreen()
        val pointsBefore = points()
        val bahtBefore = backend.state.ledger.balance("1", Currency.THB)
        screen.findViewById<EditText>(R.id.mAmountValue).setText("10")
        screen.findViewById<Button>(R.id.mBottomAction).performClick()
        // Tapping the bottom button first asks the server to check the amount; the confirm dialog
        // only appears once that check passes.
        TestSupport.waitUntil("the check") { TestSupport.dialog(R.id.mConfirm) != null }
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        TestSupport.waitUntil("the save") { TestSupport.shownMessage() != null }
        assertEquals(backend.state.text("th", "point_saved"), TestSupport.shownMessage())
        // The points drop by exactly the 10 entered, compared at two decimal places.
        assertEquals(pointsBefore - BigDecimal("10.00"), points())
        val rate = backend.state.settingNumber("rate_point")
        // Baht rise by 10 times the "rate_point" setting; with a rate of 0.10 a balance of 50.00
        // becomes 51.00.
        assertEquals((bahtBefore + BigDecimal.TEN * rate).setScale(2), backend.state.ledger.balance("1", Currency.THB))

        // Dismissing the success message finishes the screen with RESULT_OK for its caller.
        TestSupport.dialog(R.id.mMessage)!!.findViewById<Button>(R.id.mOk).performClick()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun aFailedCheckOrSaveCanBeTriedAgainAndADoubleTapAsksOnce() {
        val screen = withdrawScreen()
        val before = backend.state.exchanges.size
        val button = screen.findViewById<Button>(R.id.mBottomAction)
        screen.findViewById<EditText>(R.id.mAmountValue).setText("10")
        // Asserts the failure through TestSupport.failed for the button, then dismisses the error
        // dialog so the next step starts with no dialog open.
        fun failed(what: String) {
            TestSupport.failed(button, what)
            TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()
        }

        // The server check fails, so no confirm dialog appears.
        backend.failing += "point/withdraw/check"
        button.performClick()
        failed("the failed check")
        backend.failing.clear()

        // A second tap cannot land before the check answers.
        button.performClick()
        // The button is disabled as soon as the check is sent, which is what keeps a double tap
        // from sending two checks.
        assertFalse(button.isEnabled)
        TestSupport.waitUntil("the check") { TestSupport.dialog(R.id.mConfirm) != null }

        // The check has passed; stopping the server now makes only the save fail.
        backend.stop()
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        failed("the save without network")
        // A failed save must record no exchange and must leave the screen open for another try.
        assertEquals(before, backend.state.exchanges.size)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun morePointsThanHeldAreRefusedByTheCheck() {
        val screen = withdrawScreen()
        val before = backend.state.exchanges.size
        // One point more than held, written without exponent notation so the field holds a plain
        // number.
        screen.findViewById<EditText>(R.id.mAmountValue).setText((points() + BigDecimal.ONE).toPlainString())
        screen.findViewById<Button>(R.id.mBottomAction).performClick()
        TestSupport.waitUntil("the check") { TestSupport.shownMessage() != null }
        assertEquals(backend.state.text("th", "balance_not_enough"), TestSupport.shownMessage())
        // A refused check shows its message only; no confirm dialog and no exchange follow.
        assertNull(TestSupport.dialog(R.id.mConfirm))
        assertEquals(before, backend.state.exchanges.size)
        assertFalse(screen.isFinishing)
    }
}
