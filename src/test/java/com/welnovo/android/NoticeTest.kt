package com.welnovo.android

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

/** NoticeActivity (from the menu's "notice" tile or a push) and NoticeDetailActivity. */
@RunWith(RobolectricTestRunner::class)
class NoticeTest {
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = TestSupport.backend()
        TestSupport.installed()
        Center.lang = LANGUAGE.th
    }

    @Test
    fun noticesListNewestFirstAndOneOpens() {
        TestSupport.loggedIn(backend, "somchai")
        val somchai = backend.users.first { it.username == "somchai" }
        assertEquals(3, backend.state.counters["notice"]!!(somchai))
        val notices = Robolectric.buildActivity(NoticeActivity::class.java).setup().visible().get()
        val list = notices.findViewById<RecyclerView>(R.id.mRecyclerView)
        TestSupport.waitUntil("the notices") { list.adapter!!.itemCount == 3 }
        val first = list.getChildAt(0)
        assertTrue(first.findViewById<TextView>(R.id.mTitle).text.endsWith("03/05/2024"))
        // Listing them marks them read on the server.
        assertEquals(0, backend.state.counters["notice"]!!(somchai))

        first.findViewById<android.view.View>(R.id.mCard).performClick()
        val toDetail = TestSupport.started(notices, NoticeDetailActivity::class.java)
        assertEquals("N0003", toDetail.getParcelableExtra<Notice>("product")!!.notice_no)
        val detail = Robolectric.buildActivity(NoticeDetailActivity::class.java, toDetail).setup().get()
        assertEquals("N0003", detail.findViewById<Toolbar>(R.id.toolbar).title.toString())
        assertTrue(detail.findViewById<TextView>(R.id.mTitle).text.endsWith("03/05/2024"))
    }

    @Test
    fun withoutAValidLoginTheServersMessageShowsAndNothingIsListed() {
        val notices = Robolectric.buildActivity(NoticeActivity::class.java).setup().visible().get()
        val message = backend.state.messages["th"]!!["auth_failed"]
        TestSupport.waitUntil("the server's message") {
            TestSupport.shownMessage() == message
        }
        assertEquals(0, notices.findViewById<RecyclerView>(R.id.mRecyclerView).adapter!!.itemCount)
        assertTrue(backend.state.noticeSeen.isEmpty())
    }
}
