/*
 * Robolectric tests of the home shell MenuActivity, its MenuFragment home tab and Test2Activity,
 * each checked against the state of a Backend built fresh for that test. setUp resets the shared
 * Center flags and texts before any screen starts. start() logs a user in, builds the activity
 * through setup().visible() and returns only once the role grid has tiles and the toolbar's cash
 * title equals the ledger balance, so later assertions read a loaded page. Helpers such as
 * balance, title and counter derive each expected value from the backend's own data, so the tests
 * follow the fixtures. settle runs after every test.
 */
package com.welnovo.android

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.welnovo.android.apisend.SendProduct
import com.welnovo.android.config.Center
import com.welnovo.android.config.LANGUAGE
import com.welnovo.android.models.Product
import com.welnovo.android.network.ApiInterface
import com.welnovo.android.service.ForegroundService
import com.welnovo.backend.Backend
import com.welnovo.backend.Currency
import com.welnovo.backend.Intro
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.jetbrains.anko.doAsync
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.math.BigDecimal

/** The home shell (MenuActivity), its home tab (MenuFragment) and Test2Activity. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * The application context reaches the alarm service, the saved recent products and the string
     * resources that the tests compare against.
     */
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        // A new Backend per test means ledger posts, failing endpoints and a replaced intro from
        // one test never reach the next.
        backend = TestSupport.backend()
        TestSupport.installed()
        // Center holds static state that outlives a test; clearing the flag lets the intro test
        // see it turn true on this start.
        Center.isShowInstructionAlready = false
        TestSupport.thaiTexts()
    }

    @After
    fun settle() = TestSupport.settle()

    /**
     * Returns the controller rather than the activity, so a test can drive pause, stop and restart
     * itself.
     */
    private fun start(user: String = "somchai"): ActivityController<MenuActivity> {
        TestSupport.loggedIn(backend, user)
        val controller = Robolectric.buildActivity(MenuActivity::class.java).setup().visible()
        // Both conditions are needed because the tiles and the cash title come from separate
        // answers. If money gives "1,250.00", the title must read "฿ 1,250.00".
        TestSupport.waitUntil("the role menu and the counts") {
            (grid(controller.get()).adapter?.itemCount ?: 0) > 0 && cashTitle(controller.get()) == "฿ " + balance(user)
        }
        return controller
    }

    /**
     * Shorthand for tests that never touch the lifecycle.
     */
    private fun home(user: String = "somchai"): MenuActivity = start(user).get()

    private fun grid(menu: MenuActivity) = menu.findViewById<RecyclerView>(R.id.mListMenu)
    private fun toolbar(menu: MenuActivity) = menu.findViewById<Toolbar>(R.id.toolbar)
    /**
     * Stays null while the menu has no action_cash item or that item has no title yet, so
     * waitUntil keeps polling instead of throwing.
     */
    private fun cashTitle(menu: MenuActivity) = toolbar(menu).menu.findItem(R.id.action_cash)?.title?.toString()
    /**
     * Maps the username to its id, takes the THB ledger balance and formats it with state.money so
     * it compares to the on-screen text; first throws if no user has that name.
     */
    private fun balance(user: String) = backend.state.money(backend.ledger.balance(backend.users.first { it.username == user }.id, Currency.THB))
    /**
     * The !! make a missing language or key fail the test at once rather than compare against
     * null.
     */
    private fun title(key: String) = backend.state.menuTitles["th"]!![key]!!

    /**
     * Only attached children are scanned, so the tile must be laid out in the grid; first throws
     * when no tile shows that title.
     */
    private fun tile(menu: MenuActivity, key: String): View {
        val list = grid(menu)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.textview).text == title(key) }
    }

    /**
     * Each counter is a function of a user, and here it is always evaluated for the default test
     * user.
     */
    private fun counter(key: String) = backend.state.counters[key]!!(backend.users.first { it.username == "somchai" })

    @Test
    fun homeShowsTheRoleMenuWithCountsCashAndCart() {
        val menu = home()
        val titles = TestSupport.texts(grid(menu))
        // containsAll ignores order and extra tiles; only these three are required for this role.
        assertTrue(titles.containsAll(listOf(title("order"), title("notice"), title("mall"))))
        assertEquals(View.VISIBLE, menu.findViewById<ViewPager>(R.id.viewPagerEvent).visibility)
        // Unread notices show as the tile's badge; the launcher badge counts orders and payments.
        assertEquals(counter("notice").toString(), tile(menu, "notice").findViewById<TextView>(R.id.mBadge).text.toString())
        // The launcher total is the order counter plus the payment counter; notices are not part
        // of it.
        assertEquals(counter("order") + counter("payment"), Center.badgeAll())
        val cartBadge = toolbar(menu).menu.findItem(R.id.action_cart).actionView.findViewById<TextView>(R.id.cart_badge)
        // A zero cart leaves the badge blank rather than showing "0".
        assertEquals(if (counter("cart") == 0) "" else counter("cart").toString(), cartBadge.text.toString())

        // A corporate user's role has no mall: no tile and no mall banner.
        val corporate = home("liwei")
        assertFalse(TestSupport.texts(grid(corporate)).contains(title("mall")))
        // GONE, not INVISIBLE: the banner takes no room when the role has no mall.
        assertEquals(View.GONE, corporate.findViewById<ViewPager>(R.id.viewPagerEvent).visibility)
    }

    @Test
    fun bottomNavigationSwitchesBetweenHomeAndAccount() {
        val menu = home()
        // The rates and today's lots come first: their answers expect the home page still shown.
        TestSupport.waitUntil("the rates and today's lots") {
            // The shimmer is hidden and the lot text is filled only after those answers have been
            // handled on the home page.
            menu.findViewById<View>(R.id.mRateShimmerViewContainer).visibility == View.GONE && menu.findViewById<TextView>(R.id.txt_lot).text.isNotEmpty()
        }
        val nav = menu.findViewById<BottomNavigationView>(R.id.navigation)
        // Setting selectedItemId runs the item listener exactly as a tap does.
        nav.selectedItemId = R.id.navigation_account
        TestSupport.waitUntil("the account tab") { menu.supportFragmentManager.findFragmentById(R.id.mContent) is AccountFragment }
        // The toolbar title follows the tab shown, and coming back restores the home title.
        assertEquals("Account", toolbar(menu).title)
        nav.selectedItemId = R.id.navigation_home
        TestSupport.waitUntil("the home tab") { menu.supportFragmentManager.findFragmentById(R.id.mContent) is MenuFragment }
        assertEquals("VR CARGO", toolbar(menu).title)
    }

    @Test
    fun cashItemOpensTheBalanceAndCartButtonTheCart() {
        val menu = home()
        // performIdentifierAction routes through the activity's options-item handling, the same
        // path a tap on the item takes.
        toolbar(menu).menu.performIdentifierAction(R.id.action_cash, 0)
        val balance = shadowOf(menu).nextStartedActivityForResult
        assertEquals(BalanceActivity::class.java.name, balance.intent.component!!.className)
        // Both the balance and the cart are started for a result with request code 99.
        assertEquals(99, balance.requestCode)

        toolbar(menu).menu.findItem(R.id.action_cart).actionView.findViewById<Button>(R.id.action_button).performClick()
        val cart = shadowOf(menu).nextStartedActivityForResult
        assertEquals(CartActivity::class.java.name, cart.intent.component!!.className)
        assertEquals(99, cart.requestCode)
        // Only the Y coordinate of the reveal is checked on the cart's intent.
        assertTrue(cart.intent.hasExtra(CartActivity.EXTRA_CIRCULAR_REVEAL_Y))
    }

    @Test
    fun cashFromTheAlarmsServiceShowsAfterAnotherScreenWasOnTop() {
        val controller = start()
        val menu = controller.get()
        // Another screen on top stops the menu; coming back starts it again.
        controller.pause().stop()
        controller.restart().resume()
        // The money arrives on the server after the menu resumed, so the title stays stale until
        // something asks again.
        backend.ledger.post("1", Currency.THB, BigDecimal("250"), "1", "top-up at the counter")

        // The first scheduled alarm must hold a PendingIntent for ForegroundService; savedIntent
        // is the intent it would deliver.
        val alarm = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.first()
        val serviceIntent = shadowOf(alarm.operation).savedIntent
        assertEquals(ForegroundService::class.java.name, serviceIntent.component!!.className)
        // Runs the service as the alarm would, with flags 0 and start id 1.
        Robolectric.buildService(ForegroundService::class.java, serviceIntent).create().startCommand(0, 1)
        // The expected text uses grouping and two decimals under the default locale, so a balance
        // of 1750 reads "฿ 1,750.00".
        val expected = "฿ " + String.format("%,.2f", balance("somchai").toDouble())
        TestSupport.waitUntil("the new cash in the app bar") { cashTitle(menu) == expected }
    }

    @Test
    fun menuTilesOpenTheirScreens() {
        val menu = home()
        tile(menu, "notice").performClick()
        // started returns the intent the menu launched, which is answered below.
        val toNotices = TestSupport.started(menu, NoticeActivity::class.java)
        // Back from the notices: the fragment takes the next start again.
        shadowOf(menu).receiveResult(toNotices, Activity.RESULT_CANCELED, null)
        val order = tile(menu, "order")
        order.performClick()
        val toOrders = TestSupport.started(menu, OrderActivity::class.java)
        // The order tile opens page 2 only when the order counter is not zero, else page 0; the
        // payment counter plays no part here, and the tile stays enabled after the click.
        assertEquals(if (counter("order") == 0) 0 else 2, toOrders.getIntExtra("page", -1))
        assertTrue(order.isEnabled)
    }

    @Test
    fun lotsOfTodayAndRatesShowFromTheServer() {
        val menu = home()
        TestSupport.waitUntil("today's lots") { menu.findViewById<TextView>(R.id.txt_lot).text.isNotEmpty() }
        // Car lots: C2405-01 arrived, C2405-02 on its way, C2405-03 still in China.
        assertTrue(menu.findViewById<TextView>(R.id.txt_lot).text.contains("C2405-02"))
        assertTrue(menu.findViewById<TextView>(R.id.txt_yellow).text.contains("C2405-03"))
        assertTrue(menu.findViewById<TextView>(R.id.txt_green).text.contains("C2405-01"))

        // Only rows whose is_delete is "0" are expected: type "0" rows fill mlatecar and type "1"
        // rows fill mlateship.
        val live = backend.state.productTypes.filter { it.is_delete == "0" }
        TestSupport.waitUntil("the rate tables") { menu.findViewById<RecyclerView>(R.id.mlatecar).adapter!!.itemCount > 0 }
        assertEquals(live.count { it.type == "0" }, menu.findViewById<RecyclerView>(R.id.mlatecar).adapter!!.itemCount)
        assertEquals(live.count { it.type == "1" }, menu.findViewById<RecyclerView>(R.id.mlateship).adapter!!.itemCount)
        // The rate_order setting, formatted by Center.baht, must appear among the texts of
        // mListRate.
        val rateOrder = backend.state.setting("rate_order")!!.value
        assertTrue(TestSupport.texts(menu.findViewById(R.id.mListRate)).contains(Center.baht(rateOrder)))
    }

    @Test
    fun productSearchedByLinkOpensAndIsKeptInRecent() {
        val menu = home()
        val url = "https://shop.example/item/1001"
        menu.findViewById<EditText>(R.id.txtSearch).setText(url)
        // The search button sends the link as typed, not a picked suggestion.
        menu.findViewById<ImageButton>(R.id.mButtonSearch).performClick()
        val toProduct = TestSupport.started(menu, ProductActivity::class.java)
        assertEquals(url, toProduct.getParcelableExtra<Product>("product")!!.url)
        // The default of true makes a missing extra fail the check.
        assertFalse(toProduct.getBooleanExtra("spotlight", true))
        // The searched product comes first in the recent list.
        assertEquals(url, Center.getRecent(context).first().url)
    }

    @Test
    fun unknownLinkShowsTheServersMessageAndKeepsNothing() {
        val menu = home()
        menu.findViewById<EditText>(R.id.txtSearch).setText("https://shop.example/item/404")
        menu.findViewById<ImageButton>(R.id.mButtonSearch).performClick()
        // This is the Thai text the server sends for an unknown product, and the screen must show
        // exactly it.
        val message = backend.state.messages["th"]!!["product_not_found"]
        TestSupport.waitUntil("the server's message") {
            TestSupport.shownMessage() == message
        }
        // A refused search adds no recent entry and starts no screen.
        assertTrue(Center.getRecent(context).isEmpty())
        assertNull(shadowOf(menu).nextStartedActivity)
    }

    @Test
    fun introBannerShowsTheServersImageOnce() {
        home()
        // The intro dialog is told apart from other dialogs by its mImgIntro view.
        TestSupport.waitUntil("the intro") { ShadowDialog.getShownDialogs().any { it.findViewById<View>(R.id.mImgIntro) != null } }
        val intro = ShadowDialog.getShownDialogs().first { it.findViewById<View>(R.id.mImgIntro) != null }
        assertTrue(intro.isShowing)
        // Showing the intro sets the static flag, so it will not show again on the next start.
        assertTrue(Center.isShowInstructionAlready)
        intro.findViewById<View>(R.id.mImgIntro).performClick()
        // A tap on the image opens the server's base URL joined with the intro's first link.
        assertEquals(backend.baseUrl + backend.state.intro.links[0], shadowOf(context).nextStartedActivity.data.toString())
        intro.findViewById<View>(R.id.mCloseIntro).performClick()
        // The close view dismisses the dialog.
        assertFalse(intro.isShowing)
    }

    @Test
    fun todaysLotsComeInTheChosenLanguage() {
        // Set before the menu starts, so the lots request asks in Chinese; the lot text must then
        // begin with the backend's "car" resource in that language.
        Center.lang = LANGUAGE.cn
        val menu = home()
        TestSupport.waitUntil("today's lots") { menu.findViewById<TextView>(R.id.txt_lot).text.isNotEmpty() }
        assertTrue(menu.findViewById<TextView>(R.id.txt_lot).text.startsWith(backend.state.resource("cn", "car")))
    }

    @Test
    fun firstRunTourFillsTheSampleLinkWhenThereIsNoIntro() {
        // An empty Intro leaves the server nothing to show.
        backend.state.intro = Intro()
        // Precondition: the first-run state is still unsaved after setUp.
        assertTrue(Center.isFirstTimeApp(context))
        val menu = home()
        val search = menu.findViewById<EditText>(R.id.txtSearch)
        // The tour types the sample link resource into the search field.
        TestSupport.waitUntil("the tour") { search.text.toString() == Center.getResource(context, "test_url") }
        // The tour saves the first-run state once it has run.
        assertFalse(Center.isFirstTimeApp(context))
    }

    @Test
    fun instructionTileShowsTheDialogAndOkStartsTheTour() {
        val menu = home()
        // Closes the intro, if one showed, so the latest dialog after the click is the
        // instruction.
        ShadowDialog.getLatestDialog()?.dismiss()
        val tile = tile(menu, "instruction")
        tile.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(Center.getResource(context, "instruction_order_title"), dialog.findViewById<TextView>(R.id.mTitle).text.toString())
        dialog.findViewById<Button>(R.id.mOk).performClick()
        val search = menu.findViewById<EditText>(R.id.txtSearch)
        TestSupport.waitUntil("the tour") { search.text.toString() == Center.getResource(context, "test_url") }
        assertFalse(dialog.isShowing)
    }

    @Test
    fun test2OpensWithItsReveal() {
        // The reveal starts from coordinates 10 and 20.
        val intent = android.content.Intent(context, Test2Activity::class.java)
            .putExtra(Test2Activity.EXTRA_CIRCULAR_REVEAL_X, 10)
            .putExtra(Test2Activity.EXTRA_CIRCULAR_REVEAL_Y, 20)
        val controller = Robolectric.buildActivity(Test2Activity::class.java, intent).create()
        val root = controller.get().findViewById<View>(R.id.root_layout)
        // After create alone the root stays INVISIBLE; it becomes visible only when the reveal
        // runs, once the screen is resumed and visible.
        assertEquals(View.INVISIBLE, root.visibility)
        controller.start().resume().visible()
        TestSupport.waitUntil("the reveal") { root.visibility == View.VISIBLE }

        // Without the reveal extras, the root is visible straight after create.
        val plain = Robolectric.buildActivity(Test2Activity::class.java).create().get()
        assertEquals(View.VISIBLE, plain.findViewById<View>(R.id.root_layout).visibility)
    }

    @Test
    fun withoutAnIntroTheInstructionShowsAfterTheFirstStart() {
        backend.state.intro = Intro()
        // Saving the first-run state makes this start skip the tour; with no intro either, the
        // instruction dialog must show instead.
        Center.saveFirstTimeApp(context)
        home()
        val title = Center.getResource(context, "instruction_order_title")
        TestSupport.waitUntil("the instruction") {
            ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<TextView>(R.id.mTitle)?.text?.toString() == title }
        }
    }

    @Test
    fun aFailingServerLeavesNoProgressDialogOnTheHomePage() {
        TestSupport.loggedIn(backend, "somchai")
        // Requests to role/user now fail, so the role grid gets an error answer.
        backend.failing += "role/user"
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().visible().get()
        // Looks the fragment up on every poll, since it may not be attached yet when polling
        // starts.
        fun home() = menu.supportFragmentManager.fragments.filterIsInstance<MenuFragment>().firstOrNull()
        // The progress dialog must end hidden, not be left showing after the error.
        TestSupport.waitUntil("the role's error status") { home()?.progressDialog?.isShowing == false }
        // The rest of the page loads all the same.
        TestSupport.waitUntil("the rate tables") { menu.findViewById<RecyclerView>(R.id.mlatecar).adapter!!.itemCount > 0 }

        // Today's lots with no answer at all.
        backend.stop()
        // Calls the lots request directly on the existing fragment, outside any lifecycle step.
        home()!!.loadLotToday()
        TestSupport.waitUntil("the lots' failure") { home()!!.progressDialog?.isShowing == false }

        // The whole page with no answer at all, from the login check on.
        val again = Robolectric.buildActivity(MenuActivity::class.java).setup().visible().get()
        TestSupport.waitUntil("the home page's failures") {
            again.supportFragmentManager.fragments.filterIsInstance<MenuFragment>().first().progressDialog?.isShowing == false
        }
    }

    @Test
    fun answersArrivingAfterTheHomePageIsGoneChangeNothing() {
        val menu = home()
        val home = menu.supportFragmentManager.fragments.filterIsInstance<MenuFragment>().first()
        // The page's view is gone: the rates', today's lots' and the role's answers fill nothing.
        menu.supportFragmentManager.beginTransaction().detach(home).commitNow()
        home.loadRate(home)
        home.loadLotToday()
        // Starts the role load on a background thread with a callback that only dismisses the
        // progress dialog.
        home.doAsync(LoadRoleAction(home) { home.progressDialog?.dismiss() })
        TestSupport.answered("the answers")
        // The fragment still has no view after all the answers were handled.
        assertNull(home.view)

        // The page has left its activity too: a product's and the intro's answers show and keep nothing.
        menu.supportFragmentManager.beginTransaction().remove(home).commitNow()
        // Each callback is bound to the removed fragment; the product answer must not save a
        // recent entry.
        ApiInterface.getClient().getProduct(data = SendProduct("https://shop.example/item/1001")).enqueue(LoadProductRequest(home, false))
        ApiInterface.getClient().getIntro().enqueue(SpotlightCallback(home, null))
        TestSupport.answered("the answers")
        assertTrue(Center.getRecent(context).isEmpty())
    }
}
