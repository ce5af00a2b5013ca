/*
 * Exercises the receipt-profile screens against the fake Backend. ReceiptActivity lists the
 * logged-in user's profiles, ReceiptCreateActivity adds or edits one, and list rows delete or pick
 * one. Each test logs in, switches to Thai texts, and compares the screens with
 * backend.state.receipts filtered to user "1". Robolectric only records activities started for a
 * result, so the tests build the started screen themselves and feed its result back with
 * receiveResult. Loading and saving run asynchronously and are awaited with TestSupport.waitUntil.
 * Dialogs are found by a view id inside them with TestSupport.dialog.
 */
package com.welnovo.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.welnovo.android.config.Center
import com.welnovo.android.extensions.AppCompatActivityCustomWithPicker
import com.welnovo.android.models.Receipt
import com.welnovo.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

/** Receipt profiles: the list the payment screen opens, adding and editing one with a picture, deleting and picking one. */
@RunWith(RobolectricTestRunner::class)
class ReceiptTest {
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
     * Expected strings come from Center's resources, so they match the texts the screens load.
     */
    private fun text(key: String) = Center.getResource(context, key)

    /**
     * Re-reads the backend on every call, so after a save or delete it returns the server's new
     * list. "1" is the id of the user logged in by setUp.
     */
    private fun own() = backend.state.receipts.filter { it.user == "1" }

    /** ReceiptActivity as PaymentCreateActivity starts it, once its list shows the user's profiles. */
    private fun listScreen(count: Int = own().size): ReceiptActivity {
        // The default count is taken from the backend when the call is made. The profiles load
        // asynchronously, so the screen is returned only once its adapter holds that many.
        val screen = Robolectric.buildActivity(ReceiptActivity::class.java, Intent(context, ReceiptActivity::class.java)).setup().visible().get()
        TestSupport.waitUntil("the profiles") { shown(screen).size == count }
        return screen
    }

    /**
     * Adapter entries are nullable; !! makes a null entry fail the test instead of being skipped.
     */
    private fun shown(screen: ReceiptActivity): List<Receipt> =
        (screen.findViewById<RecyclerView>(R.id.mRecyclerView).adapter as ReceiptActivity.ReceiptAdapter).data.map { it!! }

    private fun row(screen: ReceiptActivity, position: Int): ReceiptActivity.ReceiptHolder {
        val list = screen.findViewById<RecyclerView>(R.id.mRecyclerView)
        // RecyclerView creates holders only for rows inside the viewport, so each poll scrolls
        // first. findViewHolderForAdapterPosition stays null until the row is laid out.
        TestSupport.waitUntil("row $position") { list.scrollToPosition(position); list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position) as ReceiptActivity.ReceiptHolder
    }

    /**
     * Mimics the gallery: the tap must ask for GALLERY_REQUEST_CODE, then a real 4x4 PNG is
     * registered under a content URI in the shadow resolver. The screen can then open that stream
     * when the RESULT_OK result arrives.
     */
    private fun pickPicture(screen: ReceiptCreateActivity) {
        screen.findViewById<ImageView>(R.id.mImageAttachment).performClick()
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(AppCompatActivityCustomWithPicker.GALLERY_REQUEST_CODE, pick.requestCode)
        val uri = Uri.parse("content://media/external/images/media/11")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(context.contentResolver).registerInputStream(uri, png.toByteArray().inputStream())
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun save(screen: ReceiptCreateActivity) {
        // Saving takes two taps: the form's mConfirm opens a question dialog, and only that
        // dialog's own mConfirm sends to the server.
        screen.findViewById<Button>(R.id.mConfirm).performClick()
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        // Returns once any message is shown; callers close it themselves with mOk.
        TestSupport.waitUntil("the server's answer") { TestSupport.shownMessage() != null }
    }

    @Test
    fun listsProfilesAndPicksOne() {
        val screen = listScreen()
        assertEquals(own().map { it.id }, shown(screen).map { it.id })
        // Row 0 must show the first profile's name and tax id exactly as stored.
        assertEquals(own()[0].name, row(screen, 0).nameValue.text.toString())
        assertEquals(own()[0].tax, row(screen, 0).taxValue.text.toString())
        // Worked mapping: the profile whose type is "1" shows the receipt_type_2 text. In the add
        // test, ticking mChkType2 likewise saves type "1".
        assertEquals(text("receipt_type_2"), row(screen, own().indexOfFirst { it.type == "1" }).typeValue.text.toString())

        // Picking a row ends the list with RESULT_OK and returns the whole profile, picture
        // included, under "selectItem".
        row(screen, 1).card.performClick()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val picked = shadowOf(screen).resultIntent.getParcelableExtra<Receipt>("selectItem")!!
        assertEquals(own()[1].id, picked.id)
        assertEquals(own()[1].upload_file, picked.upload_file)
    }

    @Test
    fun addsAProfileWithAPictureAfterItsChecks() {
        val count = own().size
        val list = listScreen()
        list.findViewById<Button>(R.id.mBottomAction).performClick()
        val add = shadowOf(list).nextStartedActivityForResult
        assertEquals(ReceiptCreateActivity::class.java.name, add.intent.component!!.className)
        assertEquals(ReceiptActivity.START_ACTIVITY_CREATE_REQUEST_CODE, add.requestCode)
        val screen = Robolectric.buildActivity(ReceiptCreateActivity::class.java, add.intent).setup().visible().get()

        // Nothing filled in: every check speaks, nothing is sent.
        screen.findViewById<CheckBox>(R.id.mChkType1).isChecked = false
        // mChkType1 was cleared just before, so no type, picture or text is given.
        screen.findViewById<Button>(R.id.mConfirm).performClick()
        // All three messages appear in one dialog, in this order, joined by a blank line.
        assertEquals(listOf(text("receipt_please_select_receipt"), text("receipt_please_attachment"), text("receipt_please_input")).joinToString("\n\n"), TestSupport.shownMessage())
        // No question dialog means nothing can be sent.
        assertNull(TestSupport.dialog(R.id.mConfirm))
        TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()
        assertEquals(count, own().size)

        screen.findViewById<CheckBox>(R.id.mChkType2).isChecked = true
        screen.findViewById<EditText>(R.id.mReceiptNameValue).setText("บริษัท ใจดีโลจิสติกส์ จำกัด")
        screen.findViewById<EditText>(R.id.mReceiptAddressValue).setText("1 ถนนพระราม 9 กรุงเทพฯ 10310")
        screen.findViewById<EditText>(R.id.mReceiptPhoneValue).setText("026667777")
        screen.findViewById<EditText>(R.id.mReceiptTaxValue).setText("0105567000001")
        // The picture is given after the text fields; the order of these steps does not matter to
        // the checks.
        pickPicture(screen)
        save(screen)
        // Closing the success message is what finishes the create screen.
        TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)

        val made = own().last()
        assertEquals(count + 1, own().size)
        assertEquals("บริษัท ใจดีโลจิสติกส์ จำกัด", made.name)
        assertEquals("1", made.type)
        assertEquals("0105567000001", made.tax)
        // The server stores a picture reference for the new profile.
        assertTrue(made.upload_file.isNotEmpty())

        // Back on the list, the new profile shows.
        shadowOf(list).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(screen).resultIntent)
        TestSupport.waitUntil("the new profile") { shown(list).size == count + 1 }
        // The new profile is last, so it sits at index count in the list.
        assertEquals(made.name, row(list, count).nameValue.text.toString())
    }

    @Test
    fun editsAProfileKeepingItsPicture() {
        val list = listScreen()
        // A copy holds the old values apart from the backend's own record, which the save may
        // change.
        val before = own()[0].copy()
        row(list, 0).edit.performClick()
        val edit = shadowOf(list).nextStartedActivityForResult
        // The edit screen gets the profile under the "product" key.
        assertEquals(before.id, edit.intent.getParcelableExtra<Receipt>("product")!!.id)
        val screen = Robolectric.buildActivity(ReceiptCreateActivity::class.java, edit.intent).setup().visible().get()
        assertEquals(before.name, screen.findViewById<EditText>(R.id.mReceiptNameValue).text.toString())
        // The first profile was stored with the type that ticks mChkType1.
        assertTrue(screen.findViewById<CheckBox>(R.id.mChkType1).isChecked)

        screen.findViewById<EditText>(R.id.mReceiptPhoneValue).setText("0899990000")
        save(screen)
        TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val after = own().first { it.id == before.id }
        assertEquals("0899990000", after.phone)
        assertEquals(before.name, after.name)
        // No new picture was picked, so the stored picture reference must stay the same.
        assertEquals(before.upload_file, after.upload_file)
        assertEquals(own().size, backend.state.receipts.count { it.user == "1" })
    }

    @Test
    fun deletesAProfileAfterTheConfirm() {
        val count = own().size
        val list = listScreen()
        val gone = own()[0].id
        row(list, 0).delete.performClick()
        // Cancel in the question dialog must not delete anything.
        TestSupport.dialog(R.id.mCancel)!!.findViewById<Button>(R.id.mCancel).performClick()
        assertEquals(count, own().size)

        row(list, 0).delete.performClick()
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        TestSupport.waitUntil("the list without it") { shown(list).size == count - 1 }
        assertFalse(own().any { it.id == gone })
        // resultIntent may be null. Either way, the deleted profile must not be handed back as the
        // selection.
        assertNotEquals(gone, shadowOf(list).resultIntent?.getParcelableExtra<Receipt>("selectItem")?.id)
    }

    @Test
    fun aDeleteThatFailsSaysSoAndCanBeTriedAgain() {
        val count = own().size
        val list = listScreen()
        val delete = row(list, 0).delete
        // Runs one whole delete attempt and closes the resulting message, so the same flow can be
        // repeated on the same row.
        fun failed(what: String) {
            delete.performClick()
            TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
            TestSupport.failed(delete, what)
            TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()
        }
        // The first attempt goes to a failing delete endpoint, the second to a stopped backend.
        backend.failing += "user/receipt/delete"
        failed("the failed delete")
        backend.stop()
        failed("the delete without network")
        // Neither attempt removed a profile.
        assertEquals(count, own().size)
    }
}
