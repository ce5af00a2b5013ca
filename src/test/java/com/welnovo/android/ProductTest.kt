/*
 * Tests the product screen reached from search, the ModalCartAdd sheet that saves a cart line, and
 * the gallery picker used when creating a lost-package report. productScreen fetches a product
 * synchronously through the app's ApiInterface client, then starts ProductActivity with it. sheet
 * opens the cart sheet from that screen, and pick taps option rows inside the sheet. Results are
 * read back from backend.state.cartLines, from the latest dialog and from the Thai texts loaded in
 * setUp. The gallery test puts a fake MediaStore provider behind the "media" authority, so the
 * picker lists known temp files.
 */
package com.welnovo.android

import android.app.Activity
import android.content.Intent
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welnovo.android.apisend.SendProduct
import com.welnovo.android.config.Center
import com.welnovo.android.models.Product
import com.welnovo.android.network.ApiInterface
import com.welnovo.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * ProductActivity as the home page's search opens it, the ModalCartAdd sheet that saves to the cart,
 * and CustomPhotoGalleryActivity, the picture picker of LostpackageCreateActivity.
 */
@RunWith(RobolectricTestRunner::class)
class ProductTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var backend: Backend
    /**
     * The product link used by productScreen by default and by the tour test.
     */
    private val bag = "https://shop.example/item/1001"

    @Before
    fun setUp() {
        backend = TestSupport.backend()
        TestSupport.installed()
        TestSupport.loggedIn(backend, "somchai")
        TestSupport.thaiTexts()
    }

    /**
     * Screen texts and server messages come from two separate Thai tables; the !! makes a missing
     * key fail at once.
     */
    private fun text(key: String) = backend.state.resources["th"]!![key]!!
    private fun message(key: String) = backend.state.messages["th"]!![key]!!

    /** Opens the product as LoadProductRequest does: the found product and "spotlight", request code 99. */
    private fun productScreen(url: String = bag): ProductActivity {
        // execute() runs the request on the test thread, so the product is in hand before the
        // activity starts.
        val product: Product = ApiInterface.getClient().getProduct(data = SendProduct(url)).execute().body()!!.obj
        // "spotlight" false keeps the first-run tour from starting, so the tour never covers the
        // screen in the other tests.
        val intent = Intent(context, ProductActivity::class.java).putExtra("spotlight", false).putExtra("product", product)
        return Robolectric.buildActivity(ProductActivity::class.java, intent).setup().visible().get()
    }

    private fun sheet(activity: ProductActivity): ModalCartAdd {
        activity.findViewById<Button>(R.id.mAddCart).performClick()
        // The sheet is added asynchronously, so the wait is for a ModalCartAdd whose view has been
        // created, not just attached.
        TestSupport.waitUntil("the sheet") { activity.supportFragmentManager.fragments.any { it is ModalCartAdd && it.view != null } }
        return activity.supportFragmentManager.fragments.filterIsInstance<ModalCartAdd>().first()
    }

    private fun pick(modal: ModalCartAdd, list: Int, position: Int) {
        val recycler = modal.requireView().findViewById<RecyclerView>(list)
        // A view holder exists only once the list has laid out that position, so options are
        // waited for before tapping.
        TestSupport.waitUntil("the options") { recycler.findViewHolderForAdapterPosition(position) != null }
        // The tap goes to the row's mText label.
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.mText).performClick()
    }

    /**
     * Null-safe so it can be polled before any dialog exists.
     */
    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog()?.findViewById<TextView>(id)?.text?.toString()

    @Test
    fun showsTheProductOpensItInTheBrowserAndSearchesAnotherLink() {
        val screen = productScreen()
        assertEquals("帆布手提包", screen.findViewById<TextView>(R.id.mTitle).text.toString())
        assertEquals(text("cn_currency") + " 22.00 - 27.00", screen.findViewById<TextView>(R.id.mYuan).text.toString())
        // 25.00 yuan at the order rate 5.20.
        assertEquals(text("thai_currency") + " 130.0", screen.findViewById<TextView>(R.id.mBaht).text.toString())
        assertEquals(text("shop_name") + " 广州帆布包店", screen.findViewById<TextView>(R.id.mShopName).text.toString())

        screen.findViewById<TextView>(R.id.mViewItem).performClick()
        val browser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(bag, browser.dataString)

        screen.findViewById<EditText>(R.id.txtSearch).setText("https://shop.example/item/2002")
        screen.findViewById<View>(R.id.mButtonSearch).performClick()
        TestSupport.waitUntil("the other product") { screen.findViewById<TextView>(R.id.mTitle).text.toString() == "蓝牙耳机" }
        assertEquals(text("thai_currency") + " 462.8", screen.findViewById<TextView>(R.id.mBaht).text.toString())
        // The searched link becomes the first entry of the recent list.
        assertEquals("https://shop.example/item/2002", Center.getRecent(context).first().url)

        // A link the service does not know shows its message and keeps the product.
        screen.findViewById<EditText>(R.id.txtSearch).setText("https://shop.example/item/404")
        screen.findViewById<View>(R.id.mButtonSearch).performClick()
        // The unknown link leaves the earlier product on screen.
        TestSupport.waitUntil("the refusal") { dialogText(R.id.mMessage) == message("product_not_found") }
        assertEquals("蓝牙耳机", screen.findViewById<TextView>(R.id.mTitle).text.toString())
    }

    @Test
    fun addsTheChosenOptionsAmountRemarkAndPictureToTheCart() {
        val screen = productScreen()
        val modal = sheet(screen)
        val view = modal.requireView()
        pick(modal, R.id.mRecyclerViewColor, 1)
        pick(modal, R.id.mRecyclerViewSize, 0)
        // The stock shown is that of the chosen colour and size pair.
        assertEquals(text("stock") + " 60", view.findViewById<TextView>(R.id.mQuantity).text.toString())

        // Ten or more take the second price tier (22.00); the baht total waits for the order rate.
        view.findViewById<EditText>(R.id.mAmountTxt).setText("10")
        // The rate arrives asynchronously; until it is above zero the baht total is not final.
        TestSupport.waitUntil("the rate") { modal.rate > 0.0 }
        // 10 pieces at the second tier's 22.00 yuan give 220.00.
        assertEquals(text("cn_currency") + " 220.00", view.findViewById<TextView>(R.id.mTotalYuan).text.toString())
        // 220.00 yuan at 5.20 gives 1144.00 baht, shown with a grouping separator.
        assertEquals(text("thai_currency") + " 1,144.00", view.findViewById<TextView>(R.id.mTotalBaht).text.toString())
        view.findViewById<EditText>(R.id.mRemarkValue).setText("สีเข้ม")

        // The picture comes from the gallery.
        val png = File.createTempFile("pick", ".png")
        png.writeBytes(ProductTest::class.java.getResourceAsStream("/uploads/product_1001.png")!!.readBytes())
        view.findViewById<android.widget.ImageView>(R.id.mImageAttachment).performClick()
        val gallery = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, gallery.intent.action)
        // Delivers the picker's answer to the activity as if the gallery returned this file.
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        assertTrue(modal.isHaveImagePicker)

        view.findViewById<Button>(R.id.mSubmit).performClick()
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        TestSupport.waitUntil("the save") { dialogText(R.id.mMessage) == message("saved") }
        val line = backend.state.cartLines.last()
        // User "1", the chosen colour and size, amount "10", the tier price "22.00" and the remark
        // must all reach the server's cart line.
        assertEquals(listOf("1", "黑色", "M", "10", "22.00", "สีเข้ม"), listOf(line.user, line.color, line.size, line.amount, line.price, line.remark))
        // A non-empty upload_file shows the picture was sent with the line.
        assertTrue(line.upload_file.isNotEmpty())

        TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()
        // Dismissing the saved message opens the cart.
        TestSupport.started(screen, CartActivity::class.java)
    }

    @Test
    fun withoutColourAndSizeTheSheetAsksForThemAndSavesNothing() {
        val screen = productScreen()
        val modal = sheet(screen)
        val before = backend.state.cartLines.size
        modal.requireView().findViewById<Button>(R.id.mSubmit).performClick()
        // With neither option chosen, both prompts appear in one message, joined by a newline, and
        // nothing is sent.
        assertEquals(text("please_select_color") + "\n" + text("please_select_size"), dialogText(R.id.mMessage))
        assertEquals(before, backend.state.cartLines.size)
    }

    @Test
    fun aSaveThatFailsIsEnabledAgainAndSendsItsOptionsWhenRetried() {
        val modal = sheet(productScreen())
        val view = modal.requireView()
        pick(modal, R.id.mRecyclerViewColor, 1)
        pick(modal, R.id.mRecyclerViewSize, 0)
        val submit = view.findViewById<Button>(R.id.mSubmit)
        val before = backend.state.cartLines.size
        fun save() {
            submit.performClick()
            TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        }

        // An error status, then a save that goes through with the chosen colour and size.
        backend.failing += "cart/save"
        save()
        // TestSupport.failed checks the submit button after the error status.
        TestSupport.failed(submit)
        TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()
        backend.failing.clear()
        save()
        TestSupport.waitUntil("the save") { TestSupport.shownMessage() == message("saved") }
        // The retry must still carry the colour and size chosen before the failure.
        assertEquals(listOf("黑色", "M"), backend.state.cartLines.last().let { listOf(it.color, it.size) })
        // Exactly one line is added over both tries.
        assertEquals(before + 1, backend.state.cartLines.size)

        // No answer at all.
        backend.stop()
        save()
        TestSupport.failed(submit)
    }

    @Test
    fun aDeletedPictureCanBeReplaced() {
        val screen = productScreen()
        val attachment = sheet(screen).requireView().findViewById<android.widget.ImageView>(R.id.mImageAttachment)
        val png = File.createTempFile("pick", ".png")
        png.writeBytes(ProductTest::class.java.getResourceAsStream("/uploads/product_1001.png")!!.readBytes())
        attachment.performClick()
        val gallery = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // A tap with a picture kept opens no picker; deleting it lets a tap open one again.
        attachment.performClick()
        // While a picture is kept, tapping the attachment starts no picker.
        assertEquals(null, shadowOf(screen).nextStartedActivityForResult)
        screen.supportFragmentManager.fragments.filterIsInstance<ModalCartAdd>().first().requireView().findViewById<Button>(R.id.btnDelete).performClick()
        // After deleting the picture, the attachment is clickable again.
        assertTrue(attachment.isClickable)
    }

    @Test
    fun withoutAProductTheViewButtonOpensNothing() {
        // No "product" extra is given, so the view button has no link to open.
        val screen = Robolectric.buildActivity(ProductActivity::class.java, Intent(context, ProductActivity::class.java)).setup().visible().get()
        screen.findViewById<TextView>(R.id.mViewItem).performClick()
        assertEquals(null, shadowOf(screen).nextStartedActivity)
    }

    /** Runs the main looper's clock on until the condition holds (the tour animates). */
    private fun animateUntil(what: String, condition: () -> Boolean) =
        TestSupport.waitUntil(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); condition() }

    @Test
    fun theFirstRunTourEndsInTheSheetUnlessSkipped() {
        val product = ApiInterface.getClient().getProduct(data = SendProduct(bag)).execute().body()!!.obj
        val intent = Intent(context, ProductActivity::class.java).putExtra("spotlight", true).putExtra("product", product)
        // Run twice: skipping with the close button must end without the sheet, while closing the
        // tour normally must open it.
        for (skip in listOf(true, false)) {
            val controller = Robolectric.buildActivity(ProductActivity::class.java, intent).setup().visible().windowFocusChanged(true)
            val screen = controller.get()
            animateUntil("the tour") { text("instruction_cart_product") in TestSupport.texts(screen.window.decorView) }
            if (skip) {
                screen.window.decorView.findViewById<Button>(R.id.close_spotlight).performClick()
            } else {
                screen.spotlight.closeSpotlight()
            }
            animateUntil("the tour's end") { text("instruction_cart_product") !in TestSupport.texts(screen.window.decorView) }
            val sheetShown = screen.supportFragmentManager.fragments.any { it is ModalCartAdd }
            assertEquals(!skip, sheetShown)
            // The activity is destroyed so its fragments are not counted in the next pass.
            controller.pause().stop().destroy()
        }
    }

    /** The phone's pictures as MediaStore lists them, newest first. */
    class Pictures(private val paths: List<String>) : ContentProvider() {
        /**
         * Returning true marks the provider as ready for queries.
         */
        override fun onCreate() = true
        /**
         * Ignores projection, selection and sort and always returns the DATA and _ID columns.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID)).apply {
                // Ids count down so the first path gets the highest id; three paths get ids 3, 2
                // and 1.
                paths.forEachIndexed { i, path -> addRow(arrayOf<Any>(path, paths.size - i)) }
            }
        /**
         * Read-only: writes change nothing and report no result.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun theGalleryReturnsTheTickedPicturesToLostpackageCreate() {
        // Three empty temp files; only their paths matter.
        val paths = (1..3).map { File.createTempFile("photo$it", ".png").path }
        // Registered under "media", so MediaStore image queries through the content resolver reach
        // Pictures.
        ShadowContentResolver.registerProviderInternal("media", Pictures(paths))
        // LostpackageCreateActivity starts it with a plain intent for a result.
        val gallery = Robolectric.buildActivity(CustomPhotoGalleryActivity::class.java, Intent(context, CustomPhotoGalleryActivity::class.java))
            .setup().visible().get()
        val grid = gallery.findViewById<RecyclerView>(R.id.grdImages)
        // Both the grid's children and the loaded bitmaps must reach three before thumbnails can
        // be tapped.
        TestSupport.waitUntil("the thumbnails") { grid.childCount == 3 && gallery.listBitmap.size == 3 }

        // Nothing ticked: the screen asks for a picture and stays.
        gallery.findViewById<Button>(R.id.btnSelect).performClick()
        // Selecting with nothing ticked only shows a toast; the screen stays open.
        assertEquals("Please select at least one image", ShadowToast.getTextOfLatestToast())
        assertFalse(gallery.isFinishing)

        // A picture is ticked by its thumbnail or by its check box.
        (grid.findViewHolderForAdapterPosition(0) as CustomPhotoGalleryActivity.ImageHolder).imgThumb.performClick()
        (grid.findViewHolderForAdapterPosition(2) as CustomPhotoGalleryActivity.ImageHolder).chkImage.performClick()
        gallery.findViewById<Button>(R.id.btnSelect).performClick()
        assertTrue(gallery.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).resultCode)
        // The ticked paths are returned in list order, joined by "|" under the "data" extra.
        assertEquals(paths[0] + "|" + paths[2], shadowOf(gallery).resultIntent.getStringExtra("data"))
    }
}
