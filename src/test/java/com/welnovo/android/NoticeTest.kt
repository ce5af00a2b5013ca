/*
 * Robolectric tests of NoticeActivity's paged list and of NoticeDetailActivity, checked against
 * the Backend's notices, its unread counter and its noticeSeen record. Each test starts from a
 * fresh backend with Thai chosen as the language. The list needs a logged-in user, and the detail
 * takes a Notice parcel under the "product" extra and loads its markup into a WebView.
 */
package com.welnovo.android

import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.welnovo.android.config.Center
import com.welnovo.android.config.LANGUAGE
import com.welnovo.android.models.Notice
import com.welnovo.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** NoticeActivity (from the menu's "notice" tile or a push) and NoticeDetailActivity. */
@RunWith(RobolectricTestRunner::class)
class NoticeTest {
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = TestSupport.backend()
        TestSupport.installed()
        // Only the language is set here, so the texts shown come from the server in Thai.
        Center.lang = LANGUAGE.th
    }

    @Test
    fun noticesListNewestFirstAndOneOpens() {
        TestSupport.loggedIn(backend, "somchai")
        val somchai = backend.users.first { it.username == "somchai" }
        // Three notices are unread before the list opens.
        assertEquals(3, backend.state.counters["notice"]!!(somchai))
        val notices = Robolectric.buildActivity(NoticeActivity::class.java).setup().visible().get()
        val list = notices.findViewById<RecyclerView>(R.id.mRecyclerView)
        TestSupport.waitUntil("the notices") { list.adapter!!.itemCount == 3 }
        val first = list.getChildAt(0)
        // The newest notice is listed first, and its title ends with its date.
        assertTrue(first.findViewById<TextView>(R.id.mTitle).text.endsWith("03/05/2024"))
        // Listing them marks them read on the server.
        assertEquals(0, backend.state.counters["notice"]!!(somchai))

        first.findViewById<android.view.View>(R.id.mCard).performClick()
        // The Notice travels under the "product" key.
        val toDetail = TestSupport.started(notices, NoticeDetailActivity::class.java)
        assertEquals("N0003", toDetail.getParcelableExtra<Notice>("product")!!.notice_no)
        // The detail is built from the very intent the list started.
        val detail = Robolectric.buildActivity(NoticeDetailActivity::class.java, toDetail).setup().get()
        assertEquals("N0003", detail.findViewById<Toolbar>(R.id.toolbar).title.toString())
        assertTrue(detail.findViewById<TextView>(R.id.mTitle).text.endsWith("03/05/2024"))
    }

    @Test
    fun withoutAValidLoginTheServersMessageShowsAndNothingIsListed() {
        // There is no login here, so the list request is refused.
        val notices = Robolectric.buildActivity(NoticeActivity::class.java).setup().visible().get()
        val message = backend.state.messages["th"]!!["auth_failed"]
        TestSupport.waitUntil("the server's message") {
            TestSupport.shownMessage() == message
        }
        assertEquals(0, notices.findViewById<RecyclerView>(R.id.mRecyclerView).adapter!!.itemCount)
        // A refused request marks nothing as seen.
        assertTrue(backend.state.noticeSeen.isEmpty())
    }

    @Test
    fun moreThanAPageOfNoticesLoadsTheNextPageOnScroll() {
        TestSupport.loggedIn(backend, "somchai")
        (4..12).forEach { backend.state.notices.add(com.welnovo.backend.Notice("$it", "N%04d".format(it), "ประกาศที่ $it", "01/06/2024", "09:00")) }
        val notices = Robolectric.buildActivity(NoticeActivity::class.java).setup().visible().get()
        val list = notices.findViewById<RecyclerView>(R.id.mRecyclerView)
        // Nine added to the three fixtures make twelve, and the first page holds ten.
        TestSupport.waitUntil("the first page") { list.adapter!!.itemCount == 10 }
        // A next page that fails leaves no loading row and is asked for again.
        backend.failing += "notice"
        // The page is read through the lambda, so the helper can check it did not move after the
        // failure.
        TestSupport.failedNextPage(list, 10) { notices.page }
        backend.failing.clear()
        // Binding row 0 and then row 9 again reaches the end once more and triggers the next page.
        TestSupport.row(list, 0)
        TestSupport.row(list, 9)
        TestSupport.waitUntil("the next page") { notices.mNoticeAdapter.data!!.size == 12 && notices.mNoticeAdapter.data!!.none { it == null } }
    }

    @Test
    fun theDetailShowsTheNoticesMarkupOrAnEmptyPage() {
        val context = RuntimeEnvironment.getApplication()
        val text = "<b>วันหยุดสงกรานต์</b><br>โกดังจีนปิดทำการ 13-15 เมษายน"
        // The arguments are positional, and the last one is the markup shown.
        val intent = Intent(context, NoticeDetailActivity::class.java).putExtra("product", Notice("01/04/2024", "09:00", "1", "N0001", text))
        val detail = Robolectric.buildActivity(NoticeDetailActivity::class.java, intent).setup().get()
        // The markup reaches the WebView unchanged.
        assertEquals(text, shadowOf(detail.findViewById<WebView>(R.id.mWebview)).lastLoadDataWithBaseURL.data)

        // Opened without a notice.
        val empty = Robolectric.buildActivity(NoticeDetailActivity::class.java).setup().get()
        // Opened without a notice, the WebView still loads, with empty data.
        assertEquals("", shadowOf(empty.findViewById<WebView>(R.id.mWebview)).lastLoadDataWithBaseURL.data)
    }
}
