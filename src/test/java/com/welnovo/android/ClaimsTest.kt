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
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.welnovo.android.config.Center
import com.welnovo.android.config.LANGUAGE
import com.welnovo.android.models.Good
import com.welnovo.android.models.Lostpackage
import com.welnovo.android.models.Shopback
import com.welnovo.android.models.TypeTab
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
import java.io.ByteArrayOutputStream
import java.io.File

/** Lost packages, shop cashback and goods confirmation: the lists by tab with search, a new claim of each kind. */
@RunWith(RobolectricTestRunner::class)
class ClaimsTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = TestSupport.backend()
        TestSupport.installed()
        TestSupport.loggedIn(backend, "somchai")
        Center.lang = LANGUAGE.th
        var loaded = false
        Center.loadResource(context) { loaded = true }
        TestSupport.waitUntil("the texts") { loaded }
    }

    private fun message() = TestSupport.dialog(R.id.mMessage)?.findViewById<TextView>(R.id.mMessage)?.text?.toString()
    private fun said(key: String) = backend.state.messages["th"]!![key]

    /** The rows of the pager's fragment for the tab value. */
    private fun <T> rows(screen: Activity, tab: String): List<T>? {
        val fragment = (screen as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments
            .firstOrNull { it.arguments?.getParcelable<TypeTab>("type")?.value == tab } ?: return null
        val adapter = fragment.view?.findViewById<RecyclerView>(R.id.mRecyclerView)?.adapter ?: return null
        @Suppress("UNCHECKED_CAST")
        val data = adapter.javaClass.getMethod("getData").invoke(adapter) as List<T?>? ?: return null
        return data.filterNotNull()
    }

    private fun laidOut(recycler: RecyclerView): RecyclerView {
        recycler.measure(0, 0); recycler.layout(0, 0, 1000, 6000)
        return recycler
    }

    private fun fragment(screen: Activity, tab: String): Fragment =
        (screen as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments.first { it.arguments?.getParcelable<TypeTab>("type")?.value == tab }

    private fun search(screen: Activity, text: String) {
        val box = screen.findViewById<EditText>(R.id.mSearch)
        box.setText(text)
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    private fun pngFile(): File = File.createTempFile("claim", ".png").apply {
        outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun lostPackagesByTabWithSearch() {
        val screen = Robolectric.buildActivity(LostpackageActivity::class.java).setup().visible().get()
        TestSupport.waitUntil("the claims") { rows<Lostpackage>(screen, "-2")?.size == 4 }
        assertEquals(listOf("4", "3", "2", "1"), rows<Lostpackage>(screen, "-2")!!.map { it.id })
        val first = laidOut(fragment(screen, "-2").requireView().findViewById(R.id.mRecyclerView)).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("OR000003", first.findViewById<TextView>(R.id.mlos1).text.toString())

        screen.findViewById<ViewPager>(R.id.container).currentItem = 2
        TestSupport.waitUntil("the waiting tab") { rows<Lostpackage>(screen, "1")?.size == 1 }
        assertEquals("4", rows<Lostpackage>(screen, "1")!![0].id)

        screen.findViewById<ViewPager>(R.id.container).currentItem = 0
        search(screen, "OR000004")
        TestSupport.waitUntil("the search") { rows<Lostpackage>(screen, "-2")?.map { it.id } == listOf("3", "1") }
    }

    @Test
    fun newLostPackageWithPictures() {
        val list = Robolectric.buildActivity(LostpackageActivity::class.java).setup().get()
        list.findViewById<View>(R.id.mAdd).performClick()
        val start = shadowOf(list).nextStartedActivityForResult
        assertEquals(99, start.requestCode)
        val screen = Robolectric.buildActivity(LostpackageCreateActivity::class.java, start.intent).setup().visible().get()

        val images = laidOut(screen.findViewById(R.id.mRecyclerView))
        images.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.mAttachment).performClick()
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(CustomPhotoGalleryActivity::class.java.name, pick.intent.component!!.className)
        assertEquals(LostpackageCreateActivity.PICKER_CODE, pick.requestCode)
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("data", pngFile().path + "|" + pngFile().path))

        screen.findViewById<EditText>(R.id.mOrderValue).setText("OR000003")
        screen.findViewById<EditText>(R.id.mCashbackValue).setText("30")
        screen.findViewById<EditText>(R.id.mRemarkValue).setText("ขาดสีแดง 10 ชิ้น")
        screen.findViewById<Button>(R.id.mSave).performClick()
        TestSupport.waitUntil("the check") { TestSupport.dialog(R.id.mConfirm) != null }
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        TestSupport.waitUntil("the saved message") { message() == said("lost_saved") }
        TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)

        val saved = backend.state.lostPackages.last()
        assertEquals(listOf("1", "OR000003", "30.00", "ขาดสีแดง 10 ชิ้น", "1"), listOf(saved.user, saved.order_no, saved.cashback, saved.submit_remark, saved.status))
        assertEquals(2, saved.images.size)
    }

    @Test
    fun lostPackageOfAnUnpaidOrEmptyOrderIsRefusedByTheCheck() {
        val count = backend.state.lostPackages.size
        val screen = Robolectric.buildActivity(LostpackageCreateActivity::class.java).setup().visible().get()
        screen.findViewById<Button>(R.id.mSave).performClick()
        TestSupport.waitUntil("the refusal") { message() != null }
        assertEquals(said("lost_order_required"), message())
        TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()
        screen.findViewById<EditText>(R.id.mOrderValue).setText("OR999999")
        screen.findViewById<Button>(R.id.mSave).performClick()
        TestSupport.waitUntil("the refusal") { message() == said("lost_order_unknown") }
        assertEquals(count, backend.state.lostPackages.size)
    }

    @Test
    fun pendingLostPackageIsCancelledFromItsDetail() {
        val screen = Robolectric.buildActivity(LostpackageActivity::class.java).setup().visible().get()
        TestSupport.waitUntil("the claims") { rows<Lostpackage>(screen, "-2")?.size == 4 }
        val fragment = fragment(screen, "-2")
        val list = laidOut(fragment.requireView().findViewById(R.id.mRecyclerView))

        laidOut(list).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.mCard).performClick()
        val open = shadowOf(fragment.requireActivity()).nextStartedActivityForResult
        assertEquals(0, open.requestCode and 0xffff)
        val detail = Robolectric.buildActivity(LostpackageDetailActivity::class.java, open.intent).setup().visible().get()
        assertEquals(View.VISIBLE, detail.findViewById<Button>(R.id.mCancel).visibility)
        assertEquals("OR000003", detail.findViewById<TextView>(R.id.Losd3).text.toString())
        detail.findViewById<Button>(R.id.mCancel).performClick()
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        TestSupport.waitUntil("the cancel") { message() == said("cancelled") }
        TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()
        assertTrue(detail.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        assertEquals("-1", backend.state.lostPackages.first { it.id == "4" }.status)
    }

    @Test
    fun foundParcelsByTabAndAClaimWithAPhoto() {
        val screen = Robolectric.buildActivity(GoodActivity::class.java).setup().visible().get()
        // Parcels without owner and somchai's own claims; not liwei's.
        TestSupport.waitUntil("the parcels") { rows<Good>(screen, "-2")?.size == 6 }
        assertEquals(listOf("7", "5", "4", "3", "2", "1"), rows<Good>(screen, "-2")!!.map { it.id })
        search(screen, "ZTO556677889900")
        TestSupport.waitUntil("the search") { rows<Good>(screen, "-2")?.map { it.id } == listOf("3") }

        val fragment = fragment(screen, "-2")
        laidOut(fragment.requireView().findViewById(R.id.mRecyclerView)).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.mCard).performClick()
        val open = shadowOf(screen).nextStartedActivityForResult
        assertEquals(GoodDetailActivity::class.java.name, open.intent.component!!.className)
        val detail = Robolectric.buildActivity(GoodDetailActivity::class.java, open.intent).setup().visible().get()
        assertEquals("ZTO556677889900", detail.findViewById<TextView>(R.id.gt2).text.toString())

        // Without a photo the server's check refuses.
        detail.findViewById<Button>(R.id.mtgSave).performClick()
        TestSupport.waitUntil("the refusal") { message() == said("goods_proof_required") }
        TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()

        detail.findViewById<View>(R.id.gAttachment).performClick()
        val pick = shadowOf(detail).nextStartedActivityForResult
        val uri = Uri.parse("content://media/external/images/media/9")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(context.contentResolver).registerInputStream(uri, png.toByteArray().inputStream())
        shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        detail.findViewById<Button>(R.id.mtgSave).performClick()
        TestSupport.waitUntil("the check") { TestSupport.dialog(R.id.mConfirm) != null }
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        TestSupport.waitUntil("the claim") { message() == said("goods_claimed") }
        TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()
        assertTrue(detail.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        val parcel = backend.state.foundParcels.first { it.id == "3" }
        assertEquals(listOf("1", "1"), listOf(parcel.status, parcel.user))
    }

    @Test
    fun shopCashbackListWithItsRemarkSavedInline() {
        val screen = Robolectric.buildActivity(TaobaoActivity::class.java).setup().visible().get()
        screen.findViewById<View>(R.id.mShopback).performClick()
        fun shopbacks(): List<Shopback>? {
            val f = screen.supportFragmentManager.fragments.firstOrNull { it is ShopbackFragment } ?: return null
            return (f.view?.findViewById<RecyclerView>(R.id.mRecyclerView)?.adapter as ShopbackFragment.TaobaoAdapter?)?.data?.filterNotNull()
        }
        TestSupport.waitUntil("the claims") { shopbacks()?.size == 2 }
        assertEquals(listOf("2", "1"), shopbacks()!!.map { it.id })
        val f = screen.supportFragmentManager.fragments.first { it is ShopbackFragment }
        val row = laidOut(f.requireView().findViewById(R.id.mRecyclerView)).findViewHolderForAdapterPosition(0)!!.itemView
        row.findViewById<EditText>(R.id.mRemarkValue).setText("ร้านคืนค่าส่ง")
        TestSupport.waitUntil("the remark saved") { backend.state.shopbacks.first { it.id == "2" }.remark == "ร้านคืนค่าส่ง" }
    }
}
