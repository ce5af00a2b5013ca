/*
 * Robolectric tests cover three kinds of claim against the in-process Backend: lost packages,
 * found parcels and shop cashbacks. They check the lists by tab with paging and search, the detail
 * screens, and the create screens with picture picking. Helpers read a tab's rows reflectively
 * from its adapter, search through the IME search action, write small PNG files, confirm and close
 * saves, and follow a detail into the balance movements screen. Each step waits through
 * TestSupport.waitUntil because requests answer asynchronously, and asserts both the views and
 * backend.state. Adding a path to backend.failing or stopping the backend makes requests fail, so
 * the retry paths can be checked.
 */
package com.welnovo.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.welnovo.android.config.Center
import com.welnovo.android.enums.BalanceRefLoad
import com.welnovo.android.models.Good
import com.welnovo.android.models.Lostpackage
import com.welnovo.android.models.Shopback
import com.welnovo.android.models.TypeTab
import com.welnovo.backend.Backend
import com.welnovo.backend.FoundParcel
import com.welnovo.backend.LostPackage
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
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextView
import java.io.ByteArrayOutputStream
import java.io.File

/** Lost packages, shop cashback and goods confirmation: the lists by tab with search, a new claim of each kind. */
@RunWith(RobolectricTestRunner::class)
class ClaimsTest {
    /**
     * The application context; intents and content resolver shadows come from it.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Rebuilt for each test by setUp.
     */
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = TestSupport.backend()
        TestSupport.installed()
        TestSupport.loggedIn(backend, "somchai")
        TestSupport.thaiTexts()
    }

    /**
     * Returns null for a missing key instead of throwing, so a comparison simply fails.
     */
    private fun said(key: String) = backend.state.messages["th"]!![key]

    /** The rows of the pager's fragment for the tab value. */
    private fun <T> rows(screen: Activity, tab: String): List<T>? {
        // Fragments are found by the TypeTab value in their "type" argument, not by pager
        // position. A tab that has not been created yet gives null.
        val fragment = (screen as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments
            .firstOrNull { it.arguments?.getParcelable<TypeTab>("type")?.value == tab } ?: return null
        // Null while the fragment's view or adapter is missing, so waitUntil keeps polling.
        val adapter = fragment.view?.findViewById<RecyclerView>(R.id.mRecyclerView)?.adapter ?: return null
        // The tab adapters share no shown type, so getData is called by reflection; an adapter
        // without it throws NoSuchMethodException and fails the test.
        @Suppress("UNCHECKED_CAST")
        val data = adapter.javaClass.getMethod("getData").invoke(adapter) as List<T?>? ?: return null
        // Drops null entries, so sizes count real claims only.
        return data.filterNotNull()
    }

    /** The entries of the tab's list as its adapter holds them, the null progress row included. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> entries(fragment: Fragment): List<T?> = TestSupport.entries(fragment.requireView().findViewById(R.id.mRecyclerView)) as List<T?>

    /** Scrolls the list to its last row with the path failing (no page, no progress row left), then with it answering again. */
    private fun failedNextPage(list: RecyclerView, path: String, rows: Int, page: () -> Int) {
        // The whole failing set is cleared afterwards, not only this path.
        backend.failing += path
        TestSupport.failedNextPage(list, rows, page)
        backend.failing.clear()
        // Scrolling to the top and back to the last row reaches the end again, which asks for the
        // next page now that the path answers.
        TestSupport.row(list, 0)
        TestSupport.row(list, rows - 1)
    }

    /**
     * first throws if the tab's fragment has not been created.
     */
    private fun fragment(screen: Activity, tab: String): Fragment =
        (screen as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments.first { it.arguments?.getParcelable<TypeTab>("type")?.value == tab }

    private fun search(screen: Activity, text: String) {
        val box = screen.findViewById<EditText>(R.id.mSearch)
        box.setText(text)
        // The screens search on the IME search action; setText alone would not start a search.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    private fun pngFile(): File = File.createTempFile("claim", ".png").apply {
        // A real 8×8 PNG, so image decoding on the screens succeeds; createTempFile gives a new
        // path on each call.
        outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Confirms the save; the server's message closes the screen with RESULT_OK. */
    private fun confirmedAndClosed(screen: Activity, key: String) {
        // Order of steps: the confirm dialog, then the server's message dialog, then the finished
        // screen.
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        TestSupport.waitUntil("the saved message") { TestSupport.shownMessage() == said(key) }
        TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    /** The full-screen viewer's pager: the picture shown and how many there are. */
    private fun viewer(): Pair<Int, Int> {
        // Searches the view tree depth-first for the first ViewPager.
        fun pager(view: View): ViewPager? = view as? ViewPager
            ?: (view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { pager(g.getChildAt(it)) } }
        // The picture viewer is expected to be the latest dialog shown.
        val shown = pager(ShadowDialog.getLatestDialog().window!!.decorView)!!
        return shown.currentItem to shown.adapter!!.count
    }

    /** The balance movements screen that the button opens, once its rows for the record are in. */
    private fun movements(screen: Activity, button: Int, type: BalanceRefLoad, id: String, prefix: String) {
        // The button starts the movements screen for a result, with the record's type and id as
        // extras.
        screen.findViewById<View>(button).performClick()
        val open = shadowOf(screen).nextStartedActivityForResult
        assertEquals(type, open.intent.getParcelableExtra<BalanceRefLoad>("type"))
        assertEquals(id, open.intent.getStringExtra("id"))
        // Built from the very intent the detail sent, so the check covers what it passes on.
        val refs = Robolectric.buildActivity(BalanceRefListActivity::class.java, open.intent).setup().visible().get()
        // The ledger's rows for the prefix and id give the expected count. Requiring it to be
        // positive stops the wait from passing on an empty list.
        val expected = backend.state.ledger.rowsFor(prefix, id).size
        assertTrue(expected > 0)
        TestSupport.waitUntil("the balance movements") { refs.findViewById<RecyclerView>(R.id.mRecyclerView).adapter!!.itemCount == expected }
    }

    @Test
    fun lostPackagesByTabWithSearch() {
        val screen = Robolectric.buildActivity(LostpackageActivity::class.java).setup().visible().get()
        // Tab -2 sits at pager index 0 here; its 4 claims come newest id first.
        TestSupport.waitUntil("the claims") { rows<Lostpackage>(screen, "-2")?.size == 4 }
        assertEquals(listOf("4", "3", "2", "1"), rows<Lostpackage>(screen, "-2")!!.map { it.id })
        // Row 0 is claim 4, which shows its order number.
        val first = TestSupport.laidOut(fragment(screen, "-2").requireView().findViewById(R.id.mRecyclerView)).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("OR000003", first.findViewById<TextView>(R.id.mlos1).text.toString())

        // Pager index 2 holds tab "1", where only claim 4 is listed.
        screen.findViewById<ViewPager>(R.id.container).currentItem = 2
        TestSupport.waitUntil("the waiting tab") { rows<Lostpackage>(screen, "1")?.size == 1 }
        assertEquals("4", rows<Lostpackage>(screen, "1")!![0].id)

        // Back on index 0, so the search result lands in tab -2.
        screen.findViewById<ViewPager>(R.id.container).currentItem = 0
        search(screen, "OR000004")
        TestSupport.waitUntil("the search") { rows<Lostpackage>(screen, "-2")?.map { it.id } == listOf("3", "1") }
    }

    @Test
    fun newLostPackageWithPictures() {
        val list = Robolectric.buildActivity(LostpackageActivity::class.java).setup().get()
        // mAdd opens the create screen for a result with request code 99.
        list.findViewById<View>(R.id.mAdd).performClick()
        val start = shadowOf(list).nextStartedActivityForResult
        assertEquals(99, start.requestCode)
        val screen = Robolectric.buildActivity(LostpackageCreateActivity::class.java, start.intent).setup().visible().get()

        val images = TestSupport.laidOut(screen.findViewById(R.id.mRecyclerView))
        images.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.mAttachment).performClick()
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(CustomPhotoGalleryActivity::class.java.name, pick.intent.component!!.className)
        assertEquals(LostpackageCreateActivity.PICKER_CODE, pick.requestCode)
        // The picker answers with paths joined by "|"; the two files here become two saved images.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("data", pngFile().path + "|" + pngFile().path))

        screen.findViewById<EditText>(R.id.mOrderValue).setText("OR000003")
        screen.findViewById<EditText>(R.id.mCashbackValue).setText("30")
        screen.findViewById<EditText>(R.id.mRemarkValue).setText("ขาดสีแดง 10 ชิ้น")
        screen.findViewById<Button>(R.id.mSave).performClick()
        // Save first runs a server check, and the confirm dialog appears only once that check
        // passes.
        TestSupport.waitUntil("the check") { TestSupport.dialog(R.id.mConfirm) != null }
        confirmedAndClosed(screen, "lost_saved")

        val saved = backend.state.lostPackages.last()
        // "30" is saved as 30.00; the new claim gets user "1" and status "1".
        assertEquals(listOf("1", "OR000003", "30.00", "ขาดสีแดง 10 ชิ้น", "1"), listOf(saved.user, saved.order_no, saved.cashback, saved.submit_remark, saved.status))
        assertEquals(2, saved.images.size)
    }

    @Test
    fun lostPackageOfAnUnpaidOrEmptyOrderIsRefusedByTheCheck() {
        val count = backend.state.lostPackages.size
        val screen = Robolectric.buildActivity(LostpackageCreateActivity::class.java).setup().visible().get()
        // An empty order is refused with lost_order_required and an unknown one with
        // lost_order_unknown; neither saves a claim.
        screen.findViewById<Button>(R.id.mSave).performClick()
        TestSupport.waitUntil("the refusal") { TestSupport.shownMessage() != null }
        assertEquals(said("lost_order_required"), TestSupport.shownMessage())
        TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()
        screen.findViewById<EditText>(R.id.mOrderValue).setText("OR999999")
        screen.findViewById<Button>(R.id.mSave).performClick()
        TestSupport.waitUntil("the refusal") { TestSupport.shownMessage() == said("lost_order_unknown") }
        assertEquals(count, backend.state.lostPackages.size)
    }

    @Test
    fun pendingLostPackageIsCancelledFromItsDetail() {
        val screen = Robolectric.buildActivity(LostpackageActivity::class.java).setup().visible().get()
        TestSupport.waitUntil("the claims") { rows<Lostpackage>(screen, "-2")?.size == 4 }
        val fragment = fragment(screen, "-2")
        val list = TestSupport.laidOut(fragment.requireView().findViewById(R.id.mRecyclerView))

        // Row 0 is claim 4, the pending one.
        TestSupport.laidOut(list).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.mCard).performClick()
        val open = shadowOf(fragment.requireActivity()).nextStartedActivityForResult
        // A fragment's startActivityForResult adds its own bits above the low 16 bits, and the low
        // 16 keep the request code 0.
        assertEquals(0, open.requestCode and 0xffff)
        val detail = Robolectric.buildActivity(LostpackageDetailActivity::class.java, open.intent).setup().visible().get()
        // Only a pending claim shows mCancel.
        assertEquals(View.VISIBLE, detail.findViewById<Button>(R.id.mCancel).visibility)
        assertEquals("OR000003", detail.findViewById<TextView>(R.id.Losd3).text.toString())
        detail.findViewById<Button>(R.id.mCancel).performClick()
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        TestSupport.waitUntil("the cancel") { TestSupport.shownMessage() == said("cancelled") }
        TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()
        assertTrue(detail.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        // Cancelling moves claim 4 from status "1" to "-1".
        assertEquals("-1", backend.state.lostPackages.first { it.id == "4" }.status)
    }

    @Test
    fun foundParcelsByTabAndAClaimWithAPhoto() {
        val screen = Robolectric.buildActivity(GoodActivity::class.java).setup().visible().get()
        // Parcels without owner and somchai's own claims; not liwei's.
        TestSupport.waitUntil("the parcels") { rows<Good>(screen, "-2")?.size == 6 }
        assertEquals(listOf("7", "5", "4", "3", "2", "1"), rows<Good>(screen, "-2")!!.map { it.id })
        search(screen, "ZTO556677889900")
        // Searching by tracking number narrows the list to parcel 3.
        TestSupport.waitUntil("the search") { rows<Good>(screen, "-2")?.map { it.id } == listOf("3") }

        val fragment = fragment(screen, "-2")
        TestSupport.laidOut(fragment.requireView().findViewById(R.id.mRecyclerView)).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.mCard).performClick()
        // The card starts GoodDetailActivity for a result.
        val open = shadowOf(screen).nextStartedActivityForResult
        assertEquals(GoodDetailActivity::class.java.name, open.intent.component!!.className)
        val detail = Robolectric.buildActivity(GoodDetailActivity::class.java, open.intent).setup().visible().get()
        assertEquals("ZTO556677889900", detail.findViewById<TextView>(R.id.gt2).text.toString())

        // Without a photo the server's check refuses.
        detail.findViewById<Button>(R.id.mtgSave).performClick()
        TestSupport.waitUntil("the refusal") { TestSupport.shownMessage() == said("goods_proof_required") }
        TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()

        detail.findViewById<View>(R.id.gAttachment).performClick()
        val pick = shadowOf(detail).nextStartedActivityForResult
        // The content URI is backed by an in-memory PNG registered on the shadow resolver, so the
        // screen can read the picked picture.
        val uri = Uri.parse("content://media/external/images/media/9")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(context.contentResolver).registerInputStream(uri, png.toByteArray().inputStream())
        shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        detail.findViewById<Button>(R.id.mtgSave).performClick()
        // With a photo, the check passes and the confirm dialog shows.
        TestSupport.waitUntil("the check") { TestSupport.dialog(R.id.mConfirm) != null }
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        TestSupport.waitUntil("the claim") { TestSupport.shownMessage() == said("goods_claimed") }
        TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()
        assertTrue(detail.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        val parcel = backend.state.foundParcels.first { it.id == "3" }
        // The claimed parcel now has status "1" and belongs to user "1".
        assertEquals(listOf("1", "1"), listOf(parcel.status, parcel.user))
    }

    @Test
    fun shopCashbackListWithItsRemarkSavedInline() {
        val screen = Robolectric.buildActivity(TaobaoActivity::class.java).setup().visible().get()
        // mShopback shows ShopbackFragment inside TaobaoActivity.
        screen.findViewById<View>(R.id.mShopback).performClick()
        fun shopbacks(): List<Shopback>? {
            val f = screen.supportFragmentManager.fragments.firstOrNull { it is ShopbackFragment } ?: return null
            // Null while the fragment, view or adapter is missing, so waitUntil keeps polling.
            return (f.view?.findViewById<RecyclerView>(R.id.mRecyclerView)?.adapter as ShopbackFragment.ShopbackAdapter?)?.data?.filterNotNull()
        }
        TestSupport.waitUntil("the claims") { shopbacks()?.size == 2 }
        // Two claims, newest first.
        assertEquals(listOf("2", "1"), shopbacks()!!.map { it.id })
        val f = screen.supportFragmentManager.fragments.first { it is ShopbackFragment }
        val row = TestSupport.laidOut(f.requireView().findViewById(R.id.mRecyclerView)).findViewHolderForAdapterPosition(0)!!.itemView
        // Typing the remark saves it with no save button; the backend is polled for the new value.
        row.findViewById<EditText>(R.id.mRemarkValue).setText("ร้านคืนค่าส่ง")
        TestSupport.waitUntil("the remark saved") { backend.state.shopbacks.first { it.id == "2" }.remark == "ร้านคืนค่าส่ง" }
    }

    @Test
    fun settledLostPackageShowsItsPicturesOrderAndMovementsButNoCancel() {
        val screen = Robolectric.buildActivity(LostpackageActivity::class.java).setup().visible().get()
        TestSupport.waitUntil("the claims") { rows<Lostpackage>(screen, "-2")?.size == 4 }
        val paid = rows<Lostpackage>(screen, "-2")!!.first { it.id == "2" }
        // Built directly from the loaded claim 2, passed as "product".
        val detail = Robolectric.buildActivity(LostpackageDetailActivity::class.java, Intent(context, LostpackageDetailActivity::class.java).putExtra("product", paid)).setup().visible().get()
        // A settled claim has no cancel button.
        assertEquals(View.GONE, detail.findViewById<Button>(R.id.mCancel).visibility)
        assertEquals("คืนเงินเข้ากระเป๋าเงินหยวนแล้ว", detail.findViewById<TextView>(R.id.Losd6).text.toString())

        val pictures = TestSupport.laidOut(detail.findViewById(R.id.mRecyclerView))
        assertEquals(1, pictures.adapter!!.itemCount)
        pictures.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.ti1).performClick()
        // With one picture, the viewer opens at 0 of 1.
        assertEquals(0 to 1, viewer())

        // losm opens the order detail with the claim's order id 3.
        detail.findViewById<View>(R.id.losm).performClick()
        val order = shadowOf(detail).nextStartedActivityForResult
        assertEquals(OrderDetailActivity::class.java.name, order.intent.component!!.className)
        assertEquals("3", order.intent.getStringExtra("order_id"))
        // On this screen mtgSave opens the LOST_PACKAGE movements for claim 2, counted under the
        // ledger prefix "lostpackage".
        movements(detail, R.id.mtgSave, BalanceRefLoad.LOST_PACKAGE, "2", "lostpackage")
    }

    @Test
    fun foundParcelsComeTenAPage() {
        (8..14).forEach { backend.state.foundParcels.add(FoundParcel(id = "$it", tracking = "YT00000000$it", lot = "1", no = "$it")) }
        // Seven more parcels, 8 to 14, make 13 listed.
        val screen = Robolectric.buildActivity(GoodActivity::class.java).setup().visible().get()
        // Page one holds 10 rows: ids 14 to 8, then 7, 5 and 4.
        TestSupport.waitUntil("the first page") { rows<Good>(screen, "-2")?.size == 10 }
        // Reaching row 9, the last of page one, asks for page two.
        TestSupport.row(fragment(screen, "-2").requireView().findViewById(R.id.mRecyclerView), 9)
        TestSupport.waitUntil("the next page") { rows<Good>(screen, "-2")?.size == 13 }
        // Page two holds the remaining three: ids 3, 2 and 1.
        assertEquals(listOf("3", "2", "1"), rows<Good>(screen, "-2")!!.drop(10).map { it.id })
    }

    @Test
    fun newShopCashbackWithRowsOfOrderPriceDateTimeAndPicture() {
        val list = Robolectric.buildActivity(TaobaoActivity::class.java).setup().visible().get()
        list.findViewById<View>(R.id.mShopback).performClick()
        list.findViewById<View>(R.id.mAdd).performClick()
        val start = shadowOf(list).nextStartedActivityForResult
        assertEquals(ShopbackCreateActivity::class.java.name, start.intent.component!!.className)
        val screen = Robolectric.buildActivity(ShopbackCreateActivity::class.java, start.intent).setup().visible().get()
        val recycler = TestSupport.laidOut(screen.findViewById(R.id.mRecyclerView))
        recycler.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.mAdd).performClick()
        fun fill(position: Int, order: String, price: String, date: String, time: String) {
            val row = TestSupport.laidOut(recycler).findViewHolderForAdapterPosition(position)!!.itemView
            // Each line is numbered position + 1 followed by a dot.
            assertEquals("${position + 1}.", row.findViewById<TextView>(R.id.mNo).text.toString())
            row.findViewById<EditText>(R.id.mOrder).setText(order)
            row.findViewById<EditText>(R.id.mPrice).setText(price)
            row.findViewById<EditText>(R.id.mDate).setText(date)
            row.findViewById<EditText>(R.id.mTime).setText(time)
        }
        fill(0, "2024051011112201", "12.5", "10/05/2024", "09:15")
        fill(1, "2024051011112202", "7.25", "11/05/2024", "18:40")
        val yuan = Center.getResource(context, "cn_currency")
        // The total adds the line prices: 12.5 + 7.25 = 19.75.
        assertEquals("$yuan 19.75", screen.findViewById<TextView>(R.id.mTotalYuanValue).text.toString())

        // Every row needs its picture.
        val count = backend.state.shopbacks.size
        // Lines without a picture are listed by number, one per message line, and nothing is
        // saved.
        screen.findViewById<Button>(R.id.mSave).performClick()
        val attach = Center.getResource(context, "please_attach_file")
        assertEquals("1. $attach\n2. $attach", TestSupport.shownMessage())
        assertEquals(count, backend.state.shopbacks.size)
        TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()

        for (position in 0..1) {
            // A fresh provider for each pick serves one new PNG for the media URI.
            ShadowContentResolver.registerProviderInternal("media", ProductTest.Pictures(listOf(pngFile().path)))
            TestSupport.laidOut(recycler).findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.mAttachment).performClick()
            val pick = shadowOf(screen).nextStartedActivityForResult
            // Each line's picker uses the line's position as its request code, which sends the
            // result back to that line.
            assertEquals(position, pick.requestCode)
            shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/images/media/${position + 1}")))
        }
        assertEquals(View.VISIBLE, TestSupport.laidOut(recycler).findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.mRemoveImage).visibility)
        screen.findViewById<EditText>(R.id.mQuoteValue).setText("ร้านคืนค่าส่ง")
        screen.findViewById<Button>(R.id.mSave).performClick()
        confirmedAndClosed(screen, "shopback_saved")

        val saved = backend.state.shopbacks.last()
        assertEquals("ร้านคืนค่าส่ง", saved.remark)
        assertEquals(listOf("2024051011112201", "2024051011112202"), saved.lines.map { it.order })
        // Prices are saved with two decimals, so 12.5 becomes 12.50.
        assertEquals(listOf("12.50", "7.25"), saved.lines.map { it.price })
        // A dd/MM/yyyy date and an HH:mm time are saved as yyyy-MM-dd HH:mm:00, so 10/05/2024 with
        // 09:15 becomes 2024-05-10 09:15:00.
        assertEquals(listOf("2024-05-10 09:15:00", "2024-05-11 18:40:00"), saved.lines.map { it.submit_date })
        assertTrue(saved.lines.all { it.attachment.isNotEmpty() })
    }

    @Test
    fun shopCashbackDetailSavesItsRemarkAndReportsBackOnUp() {
        val screen = Robolectric.buildActivity(TaobaoActivity::class.java).setup().visible().get()
        screen.findViewById<View>(R.id.mShopback).performClick()
        TestSupport.waitUntil("the claims") { screen.supportFragmentManager.fragments.any { it is ShopbackFragment && (it.view?.findViewById<RecyclerView>(R.id.mRecyclerView)?.adapter?.itemCount ?: 0) == 2 } }
        val fragment = screen.supportFragmentManager.fragments.first { it is ShopbackFragment }
        // The second row is claim 1: one line paid back, one waiting.
        TestSupport.laidOut(fragment.requireView().findViewById(R.id.mRecyclerView)).findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.mCard).performClick()
        val toDetail = shadowOf(screen).nextStartedActivityForResult
        assertEquals(ShopbackDetailActivity::class.java.name, toDetail.intent.component!!.className)
        val detail = Robolectric.buildActivity(ShopbackDetailActivity::class.java, toDetail.intent).setup().visible().get()
        // The detail totals claim 1's lines to 45.50.
        assertEquals("${Center.getResource(context, "cn_currency")} 45.50", detail.findViewById<TextView>(R.id.mTotalValue).text.toString())

        val lines = TestSupport.laidOut(detail.findViewById(R.id.mRecyclerView))
        val second = lines.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(listOf("2.", "2024050311112202", "15.50", "03/05/2024 10:05"),
            listOf(R.id.mNo, R.id.mOrder, R.id.mPrice, R.id.mDate).map { second.findViewById<TextView>(it).text.toString() })
        assertTrue(second.findViewById<TextView>(R.id.mStatus).text.endsWith("รอตรวจสอบ"))
        second.findViewById<View>(R.id.mAttachment).performClick()
        // That line's picture opens the viewer at index 1 of 2.
        assertEquals(1 to 2, viewer())

        detail.findViewById<EditText>(R.id.mQuoteValue).setText("ร้านโอนคืนแล้วบางส่วน")
        // Typing into mQuoteValue saves the remark with no button.
        TestSupport.waitUntil("the remark saved") { backend.state.shopbacks.first { it.id == "1" }.remark == "ร้านโอนคืนแล้วบางส่วน" }
        // mBalance opens the SHOPCASHBACK movements for claim 1, counted under "shop_cashback".
        movements(detail, R.id.mBalance, BalanceRefLoad.SHOPCASHBACK, "1", "shop_cashback")

        // The toolbar's Up reports the change as the system back does, and the list reloads.
        val toolbar = detail.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is android.widget.ImageButton }.performClick()
        assertTrue(detail.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        // Robolectric does not route results between separately built activities, so the detail's
        // result is delivered to the list by hand.
        shadowOf(screen).receiveResult(toDetail.intent, Activity.RESULT_OK, shadowOf(detail).resultIntent)
        TestSupport.waitUntil("the list reloaded") {
            ((fragment.view?.findViewById<RecyclerView>(R.id.mRecyclerView)?.adapter as ShopbackFragment.ShopbackAdapter?)?.data?.filterNotNull()
                ?.firstOrNull { it.id == "1" }?.remark) == "ร้านโอนคืนแล้วบางส่วน"
        }
    }

    @Test
    fun aFoundParcelsPageThatFailsIsAskedForAgain() {
        (8..14).forEach { backend.state.foundParcels.add(FoundParcel(id = "$it", tracking = "YT00000000$it", lot = "1", no = "$it")) }
        // Seven added parcels make 13: a page of 10, then 3.
        val screen = Robolectric.buildActivity(GoodActivity::class.java).setup().visible().get()
        TestSupport.waitUntil("the first page") { rows<Good>(screen, "-2")?.size == 10 }
        val fragment = fragment(screen, "-2") as GoodFragment
        // The page is passed as a lambda, so it is read when needed and not fixed at this call.
        failedNextPage(fragment.requireView().findViewById(R.id.mRecyclerView), "goodsconfirm/user", 10) { fragment.page }
        TestSupport.waitUntil("the next page") { rows<Good>(screen, "-2")?.size == 13 }
    }

    @Test
    fun aLostPackagesPageThatFailsIsAskedForAgain() {
        (5..11).forEach { backend.state.lostPackages.add(LostPackage(id = "$it", user = "1", order_no = "OR00000$it", create_date = "01/05/2024")) }
        // Seven more claims for user 1 make 11: a page of 10, then 1.
        val screen = Robolectric.buildActivity(LostpackageActivity::class.java).setup().visible().get()
        TestSupport.waitUntil("the first page") { rows<Lostpackage>(screen, "-2")?.size == 10 }
        val fragment = fragment(screen, "-2") as LostpackageFragment
        failedNextPage(fragment.requireView().findViewById(R.id.mRecyclerView), "lostpackage/user", 10) { fragment.page }
        TestSupport.waitUntil("the next page") { rows<Lostpackage>(screen, "-2")?.size == 11 }
    }

    @Test
    fun aShopCashbackPageThatFailsIsAskedForAgain() {
        (3..12).forEach { backend.state.shopbacks.add(com.welnovo.backend.Shopback(id = "$it", user = "1", create_date = "01/05/2024", create_time = "10:00")) }
        // Ten more claims make 12, so page two holds the seeded claims 2 and 1.
        val screen = Robolectric.buildActivity(TaobaoActivity::class.java).setup().visible().get()
        screen.findViewById<View>(R.id.mShopback).performClick()
        fun fragment() = screen.supportFragmentManager.fragments.firstOrNull { it is ShopbackFragment } as ShopbackFragment?
        TestSupport.waitUntil("the first page") { fragment()?.view != null && entries<Shopback>(fragment()!!).size == 10 }
        val fragment = fragment()!!
        failedNextPage(fragment.requireView().findViewById(R.id.mRecyclerView), "shop_cashback/user", 10) { fragment.page }
        // After dropping nulls, the last two entries are claims 2 and 1.
        TestSupport.waitUntil("the next page") { entries<Shopback>(fragment).filterNotNull().map { it.id }.takeLast(2) == listOf("2", "1") }
    }

    @Test
    fun aSearchAfterTheScreenIsRecreatedReachesTheRestoredTab() {
        val goods = Robolectric.buildActivity(GoodActivity::class.java).setup().visible()
        TestSupport.waitUntil("the parcels") { rows<Good>(goods.get(), "-2")?.size == 6 }
        // recreate destroys and rebuilds the activity, so the FragmentManager restores the tab
        // fragments instead of creating new ones.
        val goodsAgain = goods.recreate().get()
        // The search has to reach the restored tab, which rows() finds through its "type"
        // argument.
        search(goodsAgain, "ZTO556677889900")
        TestSupport.waitUntil("the search") { rows<Good>(goodsAgain, "-2")?.map { it.id } == listOf("3") }

        val lost = Robolectric.buildActivity(LostpackageActivity::class.java).setup().visible()
        TestSupport.waitUntil("the claims") { rows<Lostpackage>(lost.get(), "-2")?.size == 4 }
        val lostAgain = lost.recreate().get()
        search(lostAgain, "OR000004")
        TestSupport.waitUntil("the search") { rows<Lostpackage>(lostAgain, "-2")?.map { it.id } == listOf("3", "1") }
    }

    @Test
    fun aLostPackageTappedWhileItsListChangesOpensNothing() {
        val screen = Robolectric.buildActivity(LostpackageActivity::class.java).setup().visible().get()
        TestSupport.waitUntil("the claims") { rows<Lostpackage>(screen, "-2")?.size == 4 }
        val list = TestSupport.laidOut(fragment(screen, "-2").requireView().findViewById(R.id.mRecyclerView))
        val card = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.mCard)
        // The list's data changed (a reload's answer) and its rows are not laid out again yet: they have no position.
        list.adapter!!.notifyDataSetChanged()
        card.performClick()
        // A tap without a position starts nothing.
        assertNull(shadowOf(screen).nextStartedActivityForResult)
    }

    @Test
    fun aShopCashbackRowKeepsOneRemarkListenerAcrossReloads() {
        val screen = Robolectric.buildActivity(TaobaoActivity::class.java).setup().visible().get()
        screen.findViewById<View>(R.id.mShopback).performClick()
        TestSupport.waitUntil("the claims") { screen.supportFragmentManager.fragments.any { it is ShopbackFragment && (it.view?.findViewById<RecyclerView>(R.id.mRecyclerView)?.adapter?.itemCount ?: 0) == 2 } }
        val view = screen.supportFragmentManager.fragments.first { it is ShopbackFragment }.requireView()
        // Counts the TextWatchers on row 0's remark field through its Robolectric shadow.
        fun listeners() = Shadow.extract<ShadowTextView>(TestSupport.row(view.findViewById(R.id.mRecyclerView), 0).findViewById<EditText>(R.id.mRemarkValue)).watchers.size
        val first = listeners()
        val swipe = view.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipe_container)
        // Pulling refreshes and rebinds the rows; an equal count after the reload shows no extra
        // watcher was added.
        TestSupport.pull(swipe)
        TestSupport.waitUntil("the reload") { !swipe.isRefreshing }
        assertEquals(first, listeners())
    }

    @Test
    fun aShopCashbackKeepsItsCentAndASaveThatFailsCanBeSentAgain() {
        val screen = Robolectric.buildActivity(ShopbackCreateActivity::class.java).setup().visible().get()
        val recycler = TestSupport.laidOut(screen.findViewById(R.id.mRecyclerView))
        val row = recycler.findViewHolderForAdapterPosition(0)!!.itemView
        row.findViewById<EditText>(R.id.mOrder).setText("2024051011112201")
        row.findViewById<EditText>(R.id.mPrice).setText("0.29")
        row.findViewById<EditText>(R.id.mDate).setText("10/05/2024")
        // 0.29 stays 0.29 in the total, not a rounded value.
        assertEquals("${Center.getResource(context, "cn_currency")} 0.29", screen.findViewById<TextView>(R.id.mTotalYuanValue).text.toString())
        ShadowContentResolver.registerProviderInternal("media", ProductTest.Pictures(listOf(pngFile().path)))
        row.findViewById<View>(R.id.mAttachment).performClick()
        val pick = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/images/media/1")))
        val count = backend.state.shopbacks.size
        val save = screen.findViewById<Button>(R.id.mSave)

        // Without its time the server refuses the row's date.
        save.performClick()
        // The line has no time, so the server refuses with shopback_date_invalid, and save stays
        // enabled.
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        TestSupport.waitUntil("the refusal") { TestSupport.shownMessage() == said("shopback_date_invalid") }
        assertTrue(save.isEnabled)
        TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()

        TestSupport.laidOut(recycler).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<EditText>(R.id.mTime).setText("09:15")
        // With the time filled in, the save path itself now fails, and no claim is added.
        backend.failing += "shop_cashback/save"
        save.performClick()
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        TestSupport.failed(save)
        assertEquals(count, backend.state.shopbacks.size)
    }

    @Test
    fun aGalleryCellGivenToAnotherPictureKeepsTheTicks() {
        // Three PNGs are served for the gallery's media query.
        ShadowContentResolver.registerProviderInternal("media", ProductTest.Pictures((1..3).map { pngFile().path }))
        val gallery = Robolectric.buildActivity(CustomPhotoGalleryActivity::class.java, Intent(context, CustomPhotoGalleryActivity::class.java)).setup().visible().get()
        val grid = gallery.findViewById<RecyclerView>(R.id.grdImages)
        // Waits until the grid has 3 cells and listBitmap holds 3 thumbnails.
        TestSupport.waitUntil("the thumbnails") { grid.childCount == 3 && gallery.listBitmap.size == 3 }
        val cell = grid.findViewHolderForAdapterPosition(0) as CustomPhotoGalleryActivity.ImageHolder
        // Ticks picture 0.
        cell.chkImage.performClick()
        // Scrolling binds the ticked cell to a picture that is not ticked.
        (grid.adapter as CustomPhotoGalleryActivity.ImageAdapter).bindViewHolder(cell, 1)
        // Waits for the rebound thumbnail's answer before checking the ticks.
        TestSupport.answered("the thumbnail")
        // The tick stays with picture 0, and the rebound cell shows picture 1, which is unticked.
        assertEquals(listOf(true, false, false), gallery.thumbnailsselection)
        assertFalse(cell.chkImage.isChecked)
    }

    @Test
    fun aFoundParcelClaimThatCannotBeSentCanBeSentAgain() {
        val screen = Robolectric.buildActivity(GoodActivity::class.java).setup().visible().get()
        TestSupport.waitUntil("the parcels") { rows<Good>(screen, "-2")?.size == 6 }
        val parcel = rows<Good>(screen, "-2")!!.first { it.id == "3" }
        val detail = Robolectric.buildActivity(GoodDetailActivity::class.java, Intent(context, GoodDetailActivity::class.java).putExtra("product", parcel)).setup().visible().get()
        detail.findViewById<View>(R.id.gAttachment).performClick()
        val pick = shadowOf(detail).nextStartedActivityForResult
        val uri = Uri.parse("content://media/external/images/media/9")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(context.contentResolver).registerInputStream(uri, png.toByteArray().inputStream())
        shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        detail.findViewById<Button>(R.id.mtgSave).performClick()
        TestSupport.waitUntil("the check") { TestSupport.dialog(R.id.mConfirm) != null }
        // Stopping the backend after the check but before the confirm makes only the send fail.
        backend.stop()
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        TestSupport.failed(detail.findViewById<Button>(R.id.mtgSave))
    }

    @Test
    fun aLostPackageTheServerFailsToSaveCanBeSentAgain() {
        val count = backend.state.lostPackages.size
        val screen = Robolectric.buildActivity(LostpackageCreateActivity::class.java).setup().visible().get()
        screen.findViewById<EditText>(R.id.mOrderValue).setText("OR000003")
        screen.findViewById<EditText>(R.id.mCashbackValue).setText("30")
        screen.findViewById<Button>(R.id.mSave).performClick()
        TestSupport.waitUntil("the check") { TestSupport.dialog(R.id.mConfirm) != null }
        // Only lostpackage/save fails; the check before it has already passed.
        backend.failing += "lostpackage/save"
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        TestSupport.failed(screen.findViewById<Button>(R.id.mSave))
        assertEquals(count, backend.state.lostPackages.size)
    }

    @Test
    fun aLostPackageCancelThatCannotBeSentCanBeSentAgain() {
        val screen = Robolectric.buildActivity(LostpackageActivity::class.java).setup().visible().get()
        TestSupport.waitUntil("the claims") { rows<Lostpackage>(screen, "-2")?.size == 4 }
        val pending = rows<Lostpackage>(screen, "-2")!!.first { it.id == "4" }
        val detail = Robolectric.buildActivity(LostpackageDetailActivity::class.java, Intent(context, LostpackageDetailActivity::class.java).putExtra("product", pending)).setup().visible().get()
        detail.findViewById<Button>(R.id.mCancel).performClick()
        // Stopped after the cancel's confirm dialog is up, so only the cancel request fails and
        // the status stays "1".
        backend.stop()
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        TestSupport.failed(detail.findViewById<Button>(R.id.mCancel))
        assertEquals("1", backend.state.lostPackages.first { it.id == "4" }.status)
    }
}
