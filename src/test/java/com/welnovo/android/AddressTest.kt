/*
 * Drives the address-book screen under Robolectric against the Backend that TestSupport supplies,
 * and reads and edits that backend's state directly. Each test logs in and opens AddressActivity
 * with a bare intent. It waits for the adapter to fill, then compares rows with
 * backend.state.addresses filtered to user "1", which the tests treat as the logged-in account.
 * Row lookups scroll the RecyclerView first, because a view holder exists only for a laid-out
 * position. The cases cover picking a row as the activity's result, deleting only after the dialog
 * is confirmed, and the single empty row when the user has no addresses.
 */
package com.welnovo.android

import android.app.Activity
import android.content.Intent
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.welnovo.android.config.Center
import com.welnovo.android.models.UserShipping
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

/** The address book the payment screen opens: list, delete after a confirm, pick. */
@RunWith(RobolectricTestRunner::class)
class AddressTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Reassigned in setUp before every test, so each test reads and changes the backend built for
     * it.
     */
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = TestSupport.backend()
        TestSupport.installed()
        // The backend rows this login should see are the ones the tests select with user == "1".
        TestSupport.loggedIn(backend, "somchai")
        TestSupport.thaiTexts()
    }


    /** AddressActivity as PaymentCreateActivity starts it: no extras. */
    private fun book(): AddressActivity =
        Robolectric.buildActivity(AddressActivity::class.java, Intent(context, AddressActivity::class.java)).setup().visible().get()

    /**
     * Returns the view holder at an adapter position. It asks the list to scroll there on every
     * poll, because findViewHolderForAdapterPosition gives null for rows that are not laid out,
     * and the !! relies on the wait having seen a holder.
     */
    private fun row(screen: AddressActivity, position: Int): RecyclerView.ViewHolder {
        val list = screen.findViewById<RecyclerView>(R.id.mRecyclerView)
        TestSupport.waitUntil("row $position") { list.scrollToPosition(position); list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!
    }

    /**
     * The adapter's data is nullable and may be null before the first load, so orEmpty yields an
     * empty list. The !! on each entry fails the test if the adapter holds a null row.
     */
    private fun names(screen: AddressActivity) =
        (screen.findViewById<RecyclerView>(R.id.mRecyclerView).adapter as AddressActivity.AddressAdapter).data.orEmpty().map { it!!.name }

    @Test
    fun listsTheUsersAddressesAndPicksOne() {
        val screen = book()
        val own = backend.state.addresses.filter { it.user == "1" }
        // Waiting on the count alone is enough to know the load finished. The next line then
        // checks the exact names and their order.
        TestSupport.waitUntil("the addresses") { names(screen).size == own.size }
        assertEquals(own.map { it.name }, names(screen))
        val first = row(screen, 0) as AddressActivity.AddressHolder
        assertEquals(own[0].phone, first.tel.text.toString())
        // Only the end of the shipping text is compared, so any prefix the holder puts before the
        // shipping-type label does not matter.
        assertTrue(first.shipping.text.toString().endsWith("รถบริษัทส่งถึงที่ (กรุงเทพฯ และปริมณฑล)"))

        (row(screen, 1) as AddressActivity.AddressHolder).card.performClick()
        // A tap on a row's card ends the screen at once with RESULT_OK. The chosen UserShipping
        // travels as the "selectItem" parcelable extra, and its id, address and shipping type must
        // match the second backend row.
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val picked = shadowOf(screen).resultIntent.getParcelableExtra<UserShipping>("selectItem")!!
        assertEquals(own[1].id, picked.id)
        assertEquals(own[1].address, picked.address)
        assertEquals(own[1].shipping_type_id, picked.shipping_type_id)
    }

    @Test
    fun deletesAnAddressOnlyAfterTheConfirm() {
        val screen = book()
        val own = backend.state.addresses.filter { it.user == "1" }
        TestSupport.waitUntil("the addresses") { names(screen).size == own.size }

        // Cancelled: nothing is deleted.
        (row(screen, 0) as AddressActivity.AddressHolder).delete.performClick()
        // The open dialog is found by the id of a button inside it. Tapping cancel must leave the
        // backend unchanged.
        TestSupport.dialog(R.id.mCancel)!!.findViewById<Button>(R.id.mCancel).performClick()
        assertEquals(own.size, backend.state.addresses.count { it.user == "1" })
        // After a cancel, the row's delete button must still be enabled, so the same row can be
        // deleted on the next try.
        assertTrue((row(screen, 0) as AddressActivity.AddressHolder).delete.isEnabled)

        (row(screen, 0) as AddressActivity.AddressHolder).delete.performClick()
        // Only the confirm button sends the delete. The list then reloads one row shorter, without
        // the first address, and the screen stays open because deleting is not a pick.
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        TestSupport.waitUntil("the list without it") { names(screen).size == own.size - 1 }
        assertFalse(backend.state.addresses.any { it.id == own[0].id })
        assertEquals(own.drop(1).map { it.name }, names(screen))
        assertFalse(screen.isFinishing)
    }

    @Test
    fun anEmptyBookShowsTheEmptyRow() {
        // The addresses are removed before the screen opens, so its first load already returns
        // nothing.
        backend.state.addresses.removeIf { it.user == "1" }
        val screen = book()
        // A non-null but empty data list marks the finished load. Waiting on a size could not tell
        // an empty result from a load that has not arrived.
        TestSupport.waitUntil("the empty row") { (screen.findViewById<RecyclerView>(R.id.mRecyclerView).adapter as AddressActivity.AddressAdapter).data != null }
        // With no addresses, position 0 holds an EmptyHolder whose text is the "no_data" resource.
        assertEquals(Center.getResource(context, "no_data"), (row(screen, 0) as com.welnovo.android.holder.EmptyHolder).text.text.toString())
    }
}
