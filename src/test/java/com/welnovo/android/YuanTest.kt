/*
 * Runs the yuan withdrawal screen against the test backend, with somchai logged in and the Thai
 * texts set. A withdrawal goes from the bottom action to the server's check, then to the confirm
 * dialog and the saved message. Unlike a transfer, the confirm dialog appears only after the check
 * answers. The tests compare the CNY and THB ledger balances and the last exchange record before
 * and after. An amount above the balance is stopped by the check with the server's message, and
 * nothing is recorded.
 */
package com.welnovo.android

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.welnovo.android.config.Center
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
import org.robolectric.Shadows.shadowOf
import java.math.BigDecimal

/** Yuan withdrawal: the yuan balance and rate, and yuan changed into baht after the server's check. */
@RunWith(RobolectricTestRunner::class)
class YuanTest {
    /**
     * Robolectric's application, used for the explicit intent and the currency texts.
     */
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        // A fresh backend per test, so the exchange counts and balances start from the same seed.
        backend = TestSupport.backend()
        TestSupport.installed()
        TestSupport.loggedIn(backend, "somchai")
        TestSupport.thaiTexts()
    }

    /**
     * Returns the screen only once the rate text is filled, which needs the yuan balance and rate
     * loaded.
     */
    private fun screen(): YuanWithdrawActivity {
        val screen = Robolectric.buildActivity(YuanWithdrawActivity::class.java, Intent(context, YuanWithdrawActivity::class.java)).setup().visible().get()
        TestSupport.waitUntil("the yuan balance and rate") { screen.findViewById<TextView>(R.id.mRateValue).text.isNotEmpty() }
        return screen
    }

    @Test
    fun withdrawYuanIntoBaht() {
        // Both balances are read before the screen opens, as the baselines for the ledger checks
        // at the end.
        val yuan = backend.state.ledger.balance("1", Currency.CNY)
        val baht = backend.state.ledger.balance("1", Currency.THB)
        val screen = screen()
        val cn = Center.getResource(context, "cn_currency")
        assertEquals("$cn ${Center.format(yuan.toDouble())}", screen.findViewById<TextView>(R.id.mYuanValue).text.toString())
        // The amount field starts with the whole yuan balance written as a Double string. For
        // example, a balance of 120.50 would read 120.5, not 120.50.
        assertEquals(yuan.toDouble().toString(), screen.findViewById<EditText>(R.id.mAmountValue).text.toString())
        // The withdrawal uses its own rate, 4.90 baht per yuan, not the transfer rate of 5.25.
        assertEquals("$cn 1 = 4.90 ${Center.getResource(context, "thai_currency")}", screen.findViewById<TextView>(R.id.mRateValue).text.toString())

        screen.findViewById<EditText>(R.id.mAmountValue).setText("10")
        screen.findViewById<Button>(R.id.mBottomAction).performClick()
        // The confirm dialog comes only after the server's check answers, so it is waited for.
        TestSupport.waitUntil("the server's check") { TestSupport.dialog(R.id.mConfirm) != null }
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
        TestSupport.waitUntil("the saved message") { TestSupport.dialog(R.id.mMessage) != null }
        assertEquals(backend.state.messages["th"]!!["yuan_saved"], TestSupport.dialog(R.id.mMessage)!!.findViewById<TextView>(R.id.mMessage).text.toString())
        // The done withdrawal cannot be sent again from behind its message.
        assertFalse(screen.findViewById<Button>(R.id.mBottomAction).isEnabled)
        TestSupport.dialog(R.id.mOk)!!.findViewById<Button>(R.id.mOk).performClick()
        assertTrue(screen.isFinishing)
        // RESULT_OK lets the opening screen know the withdrawal went through.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)

        assertEquals(yuan - BigDecimal("10.00"), backend.state.ledger.balance("1", Currency.CNY))
        // 10 yuan at 4.90 gives 49.00 baht. The CNY balance loses 10.00 and the THB balance gains
        // 49.00.
        assertEquals(baht + BigDecimal("49.00"), backend.state.ledger.balance("1", Currency.THB))
        // The exchange is recorded with kind "yuan", the yuan amount and the baht it bought.
        assertEquals(listOf("yuan", "10.00", "49.00"), backend.state.exchanges.last().let { listOf(it.kind, it.amount, it.baht) })
    }

    @Test
    fun moreYuanThanTheBalanceIsRefusedByTheCheck() {
        val count = backend.state.exchanges.size
        val screen = screen()
        screen.findViewById<EditText>(R.id.mAmountValue).setText("999999")
        screen.findViewById<Button>(R.id.mBottomAction).performClick()
        // The refusal comes from the server's check, so no confirm dialog appears and the message
        // is waited for.
        TestSupport.waitUntil("the server's refusal") { TestSupport.dialog(R.id.mMessage) != null }
        assertEquals(backend.state.messages["th"]!!["balance_not_enough"], TestSupport.dialog(R.id.mMessage)!!.findViewById<TextView>(R.id.mMessage).text.toString())
        // The exchange count is unchanged and the screen stays open.
        assertEquals(count, backend.state.exchanges.size)
        assertFalse(screen.isFinishing)
    }
}
