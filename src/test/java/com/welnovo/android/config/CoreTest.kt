/*
 * Checks the Center helpers and the local database outside any screen, against the test backend.
 * It covers the stored login checked with the server, texts fetched and kept per language, saved
 * settings and the capped recent-items list, and the cipher the app shares with the backend. It
 * also covers the time limit on reloading texts, menu permissions and counts, and how amounts are
 * cut. Setup installs the app and sets Thai but logs nobody in, so tests that need a user call
 * loggedIn themselves.
 */
package com.welnovo.android.config

import com.welnovo.android.TestSupport
import com.welnovo.android.database.DatabaseAdapter
import com.welnovo.android.database.Recent
import com.welnovo.android.database.SettingDatabase
import com.welnovo.android.models.NotificationBean
import com.welnovo.android.models.Resource
import com.welnovo.android.models.UserNotification
import com.welnovo.backend.Backend
import com.welnovo.backend.BackendCipher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = TestSupport.backend()
        TestSupport.installed()
        // Set directly rather than saved, so Center reads Thai texts from the start. The resource
        // test later switches it to Chinese.
        Center.lang = LANGUAGE.th
    }

    @Test
    fun storedLoginIsCheckedWithTheServer() {
        TestSupport.loggedIn(backend, "somchai")
        var result = ""
        // The first callback runs on a valid login and the second on a refused one. result stays
        // empty until either runs.
        Center.checkPassword(context, { result = "valid" }, { result = "refused" })
        TestSupport.waitUntil("the password check") { result != "" }
        assertEquals("valid", result)

        // A password changed elsewhere makes the stored login invalid.
        backend.users.first { it.username == "somchai" }.password = "changed-elsewhere"
        // Cleared again, so the wait sees the second answer and not the first.
        result = ""
        Center.checkPassword(context, { result = "valid" }, { result = "refused" })
        TestSupport.waitUntil("the second check") { result != "" }
        assertEquals("refused", result)
    }

    @Test
    fun resourceTextsAreFetchedAndKeptPerLanguage() {
        var loaded = false
        // The callback runs once loading ends, and, as the later steps show, it runs on failure
        // too.
        Center.loadResource(context) { loaded = true }
        TestSupport.waitUntil("the texts") { loaded }
        assertEquals(backend.state.resources["th"]!!["logout"], Center.getResource(context, "logout"))

        Center.lang = LANGUAGE.cn
        loaded = false
        Center.loadResource(context) { loaded = true }
        TestSupport.waitUntil("the Chinese texts") { loaded }
        assertEquals(backend.state.resources["cn"]!!["logout"], Center.getResource(context, "logout"))
        // An unknown key gives an empty string, not null and not the key itself.
        assertEquals("", Center.getResource(context, "no_such_key"))

        // A failed answer, or none at all, keeps the stored texts and the caller still goes on.
        backend.failing += "resource"
        loaded = false
        // With the resource call failing, the stored Chinese texts stay in use.
        Center.loadResource(context) { loaded = true }
        TestSupport.waitUntil("the failed answer") { loaded }
        assertEquals(backend.state.resources["cn"]!!["logout"], Center.getResource(context, "logout"))
        backend.stop()
        loaded = false
        // With the server stopped there is no answer at all, and the callback must still run.
        Center.loadResource(context) { loaded = true }
        TestSupport.waitUntil("the failed request") { loaded }
    }

    @Test
    fun localDatabaseKeepsLoginSettingsAndRecentItems() {
        TestSupport.loggedIn(backend, "somchai")
        // Logging in stores the login row, so getLogin is non-null and both ids read "1".
        val login = Center.getLogin(context)!!
        assertEquals("1", login.userid)
        assertEquals("1", Center.getUserIdLogin(context))
        // The stored password is the login's string encrypted once more, and reads back.
        assertEquals("somchai123", CipherConversion.decrypt(CipherConversion.decrypt(login.password)))

        Center.saveLang(context, LANGUAGE.cn)
        // Saving twice keeps only the last language: cn, then th, reads back "th".
        Center.saveLang(context, LANGUAGE.th)
        assertEquals("th", Center.getLang(context)!!.value)

        for (i in 1..11) {
            // Eleven items with distinct URLs, saved one after another.
            Center.saveRecent(context, Recent("", "item $i", "https://shop.example/item/$i", "", "$i.00", "${i * 5}.00"))
        }
        // A second save for item 5's URL replaces the old entry instead of adding a duplicate.
        Center.saveRecent(context, Recent("", "item 5 again", "https://shop.example/item/5", "", "5.00", "25.00"))
        val recent = Center.getRecent(context)
        // The list is newest first and capped at ten. Eleven saves keep items 11 down to 2 and
        // drop item 1. The repeated item 5 then moves to the front, giving "item 5 again", 11, 10,
        // 9, 8, 7, 6, 4, 3, 2.
        assertEquals(10, recent.size)
        assertEquals("item 5 again", recent[0].product_name)
        assertEquals("item 11", recent[1].product_name)
        assertEquals(1, recent.count { it.url == "https://shop.example/item/5" })
        assertTrue(recent.none { it.product_name == "item 1" })
    }

    @Test
    fun cipherRoundTripsAndAgreesWithTheServer() {
        // A Thai text with a space and digits round-trips through the app's cipher.
        val secret = CipherConversion.encrypt("รหัส 1234")
        assertEquals("รหัส 1234", CipherConversion.decrypt(secret))
        // The app and the backend decrypt each other's output, in both directions.
        assertEquals("รหัส 1234", BackendCipher.decrypt(secret))
        assertEquals("pin", CipherConversion.decrypt(BackendCipher.encrypt("pin")))
        // An empty input decrypts to an empty string.
        assertEquals("", CipherConversion.decrypt(""))
    }

    @Test
    fun resourcesReloadOnlyAfterTheLimit() {
        // The first call asks for a load and stores the time. A second call right after, within
        // the limit, says no.
        assertTrue(Center.isLoadResource(context))
        assertFalse(Center.isLoadResource(context))

        val adapter = DatabaseAdapter(context)
        // A limit of "2", with the last load dated three hours back, must allow a reload again.
        adapter.resourceInsert(Resource("load_resource_limit", "2"))
        val threeHoursAgo = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, -3) }
        // The date is written in dd/MM/yyyy HH:mm, the same pattern the reload check reads back.
        adapter.saveSetting(SettingDatabase("load_resource_date", SimpleDateFormat("dd/MM/yyyy HH:mm").format(threeHoursAgo.time)))
        // The adapter is closed before Center opens the database for its own check.
        adapter.disConnection()
        assertTrue(Center.isLoadResource(context))
        assertFalse(Center.isLoadResource(context))
    }

    @Test
    fun menuPermissionsFollowTheRoleAndCountsShowOnlyWhenPositive() {
        // setMenu drops the unknown name and orders the rest by its own rule, not by input order:
        // line_notify comes before order.
        val menu = Center.setMenu(listOf(Resource("order", "Orders"), Resource("unknown", "x"), Resource("line_notify", "LINE")))
        assertEquals(listOf("line_notify", "order"), menu.map { it.name })
        // Each kept entry keeps the display text it was given.
        assertEquals("Orders", menu[1].resource)
        assertTrue(Center.checkPermission("order"))
        // Only names kept in the menu pass the permission check, so payment is refused.
        assertFalse(Center.checkPermission("payment"))

        // Counts are passed positionally. The notice and order counts become "2" and "4", while
        // the zero payment count becomes an empty string.
        Center.setNotification(NotificationBean("", false, UserNotification("3", "1234.5", "0", "0", "0", "2", "4", "abc", null)))
        assertEquals("2", Center.getNotification("notice"))
        assertEquals("4", Center.getNotification("order"))
        assertEquals("", Center.getNotification("payment"))
        assertEquals(4, Center.badgeAll())
        Center.setCash("1234.5")
        // setCash keeps the raw amount and cash() formats it with grouping and two places: 1234.5
        // becomes "1,234.50".
        assertEquals("1,234.50", Center.cash())
    }

    @Test
    fun amountsAreCutNotRounded() {
        // A delta of 0.0 demands the exact double. decimal cuts downward, so 1.23999 gives 1.23,
        // and -1.23456 gives -1.24, not -1.23.
        assertEquals(1.23, Center.decimal(1.23999, 2), 0.0)
        assertEquals(-1.24, Center.decimal(-1.23456, 2), 0.0)
        assertEquals(0.12, Center.calCubic(50.0, 40.0, 30.0, 2), 0.0)
    }
}
