/*
 * Checks the THB balance history and the per-record movement list under Robolectric against a
 * seeded backend ledger. BalanceActivity builds one tab for all movements plus one per balance
 * type. Each tab's BalanceFragment pages ten rows at a time, and a null entry in its adapter data
 * stands for the loading row of a page still on its way. The tests follow paging, colours, tab
 * filtering and search. They check that a failed page can be asked for again and that an answer
 * arriving after the screen is destroyed is ignored. They also cover the menu buttons, the
 * empty-state action, and BalanceRefListActivity for every BalanceRefLoad kind, including after a
 * pull to refresh.
 */
package com.welnovo.android

import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.clans.fab.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.welnovo.android.config.Center
import com.welnovo.android.enums.BalanceRefLoad
import com.welnovo.backend.Backend
import com.welnovo.backend.Currency
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The THB balance history (BalanceActivity with its BalanceFragment pages) and the movements of one record. */
@RunWith(RobolectricTestRunner::class)
class BalanceTest {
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
     * The screen is returned only once the tabs exist. There is one per backend balance type plus
     * the leading all-movements tab, so three types give four tabs.
     */
    private fun balanceScreen(): BalanceActivity {
        // The menu and the cash items start it with no extras.
        val screen = Robolectric.buildActivity(BalanceActivity::class.java, Intent(context, BalanceActivity::class.java)).setup().visible().get()
        val tabs = screen.findViewById<TabLayout>(R.id.tabs)
        TestSupport.waitUntil("the balance types") { tabs.tabCount == backend.state.balanceTypes.size + 1 }
        return screen
    }

    /**
     * The fragment at a tab index must already have a view, or the !! fails. Callers wait for that
     * first.
     */
    private fun list(screen: BalanceActivity, position: Int): RecyclerView =
        screen.mBalanceFragment[position]!!.view!!.findViewById(R.id.mRecyclerView)

    /**
     * Null until the first answer arrives. Inside the list, a null entry is a loading row.
     */
    private fun shown(list: RecyclerView) = (list.adapter as BalanceFragment.BalanceAdapter).data

    @Test
    fun movementsByTypeInRedOrGreenWithTheRemainAndSearch() {
        val screen = balanceScreen()
        val mine = backend.state.ledger.rowsOf("1", Currency.THB)
        val all = list(screen, 0)
        TestSupport.waitUntil("the movements") { shown(all) != null }
        // The all tab's first page is the first ten ledger rows of user "1", in the ledger's
        // order.
        assertEquals(mine.take(10).map { it.no }, shown(all)!!.map { it!!.balance_no })
        // Scrolling to the end of a full page loads the next one.
        assertTrue(mine.size > 10)
        TestSupport.row(all, 9)
        // Reaching row 9 triggers the next page. The wait needs both the expected size, for
        // example 15 when the ledger has only 15 rows, and no null loading row left.
        TestSupport.waitUntil("the next page") { shown(all)!!.size == minOf(20, mine.size) && shown(all)!!.none { it == null } }
        assertEquals(mine.take(20).map { it.no }, shown(all)!!.map { it!!.balance_no })

        // Each row: its number, the signed amount in red (out) or green (in), and the balance after it.
        val out = mine.indexOfFirst { it.amount.signum() < 0 }
        val row = TestSupport.row(all, out)
        val amount = row.findViewById<TextView>(R.id.mAmount)
        assertEquals("${backend.state.money(mine[out].amount)} ${Center.getResource(context, "thai_currency")}", amount.text.toString())
        assertEquals(ContextCompat.getColor(context, R.color.colorRed), amount.currentTextColor)
        // The remain view only has to contain the balance after the movement, so any label around
        // it does not matter.
        assertTrue(row.findViewById<TextView>(R.id.mRemain).text.contains(backend.state.money(mine[out].remain)))
        val inRow = TestSupport.row(all, mine.indexOfFirst { it.amount.signum() > 0 })
        assertEquals(ContextCompat.getColor(context, R.color.colorGreen), inRow.findViewById<TextView>(R.id.mAmount).currentTextColor)

        // A type's tab lists only that type.
        val withdrawTab = backend.state.balanceTypes.indexOfFirst { it.id == "2" } + 1
        screen.findViewById<TabLayout>(R.id.tabs).getTabAt(withdrawTab)!!.select()
        TestSupport.waitUntil("the withdrawal tab") { screen.mBalanceFragment[withdrawTab]?.view != null && shown(list(screen, withdrawTab)) != null }
        // The type tab lists exactly that type's ledger rows, in ledger order.
        assertEquals(mine.filter { it.type == "2" }.map { it.no }, shown(list(screen, withdrawTab))!!.map { it!!.balance_no })

        // The search reloads the visible tab with the text.
        val wanted = mine.first { it.type == "2" }
        // Searching for one movement number reloads only the visible type tab, which must narrow
        // to that single row.
        screen.findViewById<EditText>(R.id.mSearch).setText(wanted.no)
        screen.findViewById<EditText>(R.id.mSearch).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        TestSupport.waitUntil("the search") { shown(list(screen, withdrawTab))!!.size == 1 }
        assertEquals(wanted.no, shown(list(screen, withdrawTab))!![0]!!.balance_no)
    }

    @Test
    fun aFailedNextPageIsAskedForAgainAndALateErrorAfterClosingIsIgnored() {
        val controller = Robolectric.buildActivity(BalanceActivity::class.java, Intent(context, BalanceActivity::class.java)).setup().visible()
        val screen = controller.get()
        val mine = backend.state.ledger.rowsOf("1", Currency.THB)
        TestSupport.waitUntil("the movements") { screen.mBalanceFragment[0]?.view != null && shown(list(screen, 0)) != null }
        val fragment = screen.mBalanceFragment[0]!!
        val all = list(screen, 0)

        // The next page fails: its progress row goes and the page is asked for again.
        backend.failing += "balance/user"
        TestSupport.failedNextPage(all, 10) { fragment.page }
        assertFalse(fragment.isLoading)
        // The safe call lets a leftover loading row show up as null, and a null makes the
        // comparison with the first ten numbers fail.
        assertEquals(mine.take(10).map { it.no }, shown(all)!!.map { it?.balance_no })
        backend.failing.clear()
        // Moving back to row 0 before row 9 makes the second move a new scroll to the end, which
        // asks for the failed page again now that the endpoint works.
        TestSupport.row(all, 0)
        TestSupport.row(all, 9)
        TestSupport.waitUntil("the next page") { shown(all)!!.size == minOf(20, mine.size) && shown(all)!!.none { it == null } }
        assertEquals(mine.take(20).map { it.no }, shown(all)!!.map { it!!.balance_no })

        // The server no longer knows the user, and its answer arrives after the screen closed.
        backend.users.removeIf { it.username == "somchai" }
        // The refresh is sent after the user is removed from the backend, so its answer is an
        // error. answersWaiting confirms the request is still outstanding when the activity is
        // paused, stopped and destroyed.
        fragment.refreshItems()
        TestSupport.answersWaiting()
        controller.pause().stop().destroy()
        // The error answer is delivered only after destruction. The test passes if handling it
        // does nothing to the gone screen.
        TestSupport.answered("the late answer")
    }

    @Test
    fun refillAndWithdrawFromTheMenuAndRefillFromTheEmptyList() {
        val screen = balanceScreen()
        // Both menu buttons start their screens for a result with request code 99.
        var next = TestSupport.startedForResult(screen) { screen.findViewById<FloatingActionButton>(R.id.fab_refill).performClick() }
        assertEquals(RefillCreateActivity::class.java.name, next.intent.component!!.className)
        assertEquals(99, next.requestCode)
        next = TestSupport.startedForResult(screen) { screen.findViewById<FloatingActionButton>(R.id.fab_withdraw).performClick() }
        assertEquals(RefillWithdrawActivity::class.java.name, next.intent.component!!.className)
        assertEquals(99, next.requestCode)

        // A search that finds nothing shows the empty state, whose button opens a new top-up.
        screen.findViewById<EditText>(R.id.mSearch).setText("no such movement")
        screen.findViewById<EditText>(R.id.mSearch).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val all = list(screen, 0)
        // An empty but non-null list marks a finished search with no match. Row 0 is then the
        // empty-state row, whose button starts RefillCreateActivity.
        TestSupport.waitUntil("the empty list") { shown(all)?.isEmpty() == true }
        TestSupport.row(all, 0).findViewById<Button>(R.id.mEmptyAction).performClick()
        TestSupport.started(screen, RefillCreateActivity::class.java)
    }

    @Test
    fun movementsOfOneRecordForEveryKindShowOnceAfterAPull() {
        // Each kind is paired with the ledger prefix whose rows the movement list should show.
        val kinds = mapOf(
            BalanceRefLoad.ORDER to "order", BalanceRefLoad.EXPORT to "payment", BalanceRefLoad.ALIPAY to "alipay",
            BalanceRefLoad.TRANSFER to "transfer", BalanceRefLoad.TAOBAO to "taobao",
            BalanceRefLoad.SHOPCASHBACK to "shop_cashback", BalanceRefLoad.LOST_PACKAGE to "lostpackage"
        )
        for ((kind, prefix) in kinds) {
            // The first ledger row of user "1" with that prefix supplies the record id, and every
            // ledger row for that prefix and id is expected.
            val record = backend.state.ledger.rows.first { it.prefix == prefix && it.user == "1" }.prefix_ref_id
            val expected = backend.state.ledger.rowsFor(prefix, record).map { it.no }
            // The detail screens pass the record's id and the kind.
            val intent = Intent(context, BalanceRefListActivity::class.java).putExtra("id", record).putExtra("type", kind as android.os.Parcelable)
            val screen = Robolectric.buildActivity(BalanceRefListActivity::class.java, intent).setup().visible().get()
            val list = screen.findViewById<RecyclerView>(R.id.mRecyclerView)
            val adapter = list.adapter as BalanceRefListActivity.BalanceAdapter
            TestSupport.waitUntil("the movements of $kind") { adapter.data != null }
            assertEquals("$kind", expected, adapter.data!!.map { it.balance_no })

            val swipe = screen.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
            // A pull reloads the list. The same numbers afterwards show that the refresh replaces
            // the rows rather than adding them a second time.
            TestSupport.pull(swipe)
            TestSupport.waitUntil("the refresh of $kind") { !swipe.isRefreshing }
            assertEquals("$kind after a pull", expected, adapter.data!!.map { it.balance_no })
        }
    }
}
