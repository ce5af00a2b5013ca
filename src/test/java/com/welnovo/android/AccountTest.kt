/*
 * Drives the sign-in and account screens in Robolectric against an in-process Backend that is
 * rebuilt before each test. Each test checks both the screens and the backend's own records, such
 * as users, ledger, tokens and outbox. Activities are built with screen, views are clicked, and
 * TestSupport.waitUntil lets asynchronous server answers arrive before the asserts run. Flows
 * across screens are joined by hand: the started intent is taken from the shadow activity, a new
 * activity is built from it, and results are passed back with receiveResult. Failures are caused
 * by adding paths to backend.failing or by stopping the backend.
 */
package com.welnovo.android

import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.hanks.passcodeview.PasscodeView
import com.welnovo.android.config.Center
import com.welnovo.android.config.CipherConversion
import com.welnovo.android.config.LANGUAGE
import com.welnovo.android.enums.PasscodeGoto
import com.welnovo.android.models.Dashboard
import com.welnovo.backend.Backend
import com.welnovo.backend.BackendCipher
import com.welnovo.backend.Currency
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Sign-in and account screens against the replacement backend (login itself is in StartTest). */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * The application context. Center reads and writes its stored login, language and first-visit
     * flag through it, so the tests see the app's own stored state.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Assigned anew in setUp, so no user, token or mail carries over from one test to the next.
     */
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        // Runs before every test and before any activity is built, so each screen starts against
        // this test's backend and state.
        backend = TestSupport.backend()
        TestSupport.installed()
        TestSupport.thaiTexts()
    }

    @After
    fun settle() = TestSupport.settle()

    /**
     * A Thai message from the backend's own table. The !! make a missing language or key fail the
     * test instead of comparing against null.
     */
    private fun th(key: String) = backend.state.messages["th"]!![key]!!
    /**
     * Looked up again on every call, so asserts after an edit see the backend's current record. It
     * throws once the user has been removed.
     */
    private fun somchai() = backend.users.first { it.username == "somchai" }

    /**
     * The most recently shown dialog; used where the dialog appears at once on the click.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Waits for the confirm dialog and accepts it. */
    private fun confirm() {
        // The dialog is found by its confirm button id, so while waiting any dialog without that
        // button is ignored.
        TestSupport.waitUntil("the confirm dialog") { TestSupport.dialog(R.id.mConfirm) != null }
        TestSupport.dialog(R.id.mConfirm)!!.findViewById<Button>(R.id.mConfirm).performClick()
    }

    /** Waits for the message dialog with the given text and returns it. */
    private fun message(text: String): Dialog {
        // The wait compares the text itself, so a message dialog with other text does not end it.
        TestSupport.waitUntil("the message \"$text\"") { TestSupport.shownMessage() == text }
        return TestSupport.dialog(R.id.mMessage)!!
    }

    /**
     * setup takes the activity through create, start and resume. The default intent carries no
     * extras.
     */
    private fun <T : Activity> screen(type: Class<T>, intent: Intent = Intent(context, type)): T =
        Robolectric.buildActivity(type, intent).setup().visible().get()

    /**
     * Returns the login screen so callers can check which activity it started or which message it
     * showed.
     */
    private fun logIn(username: String, password: String): MainActivity {
        val login = screen(MainActivity::class.java)
        login.findViewById<EditText>(R.id.mUsername).setText(username)
        login.findViewById<EditText>(R.id.mPassword).setText(password)
        login.findViewById<Button>(R.id.mLogin).performClick()
        return login
    }

    /**
     * Searches depth-first, so buttons come back in layout order; views that are neither groups
     * nor buttons add nothing.
     */
    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Each digit presses the first button whose label is that digit, so "246810" makes six clicks.
     * A digit with no key throws.
     */
    private fun typePin(passcode: PasscodeActivity, digits: String) {
        val keys = buttons(passcode.findViewById(R.id.passcodeView))
        digits.forEach { d -> keys.first { it.text == d.toString() }.performClick() }
    }

    /** Selects the account tab until it is taken (the menu refuses it while the home page's progress shows). */
    private fun showDashboard(menu: MenuActivity) {
        // The home page's menu, rates and today's lots come first: their answers expect the page still shown.
        TestSupport.waitUntil("the home page") {
            // When both shimmer placeholders are gone and the lot text is non-empty, the home
            // page's loads have answered.
            listOf(R.id.mMenuShimmerViewContainer, R.id.mRateShimmerViewContainer).all { menu.findViewById<View>(it)?.visibility == View.GONE } &&
                menu.findViewById<TextView>(R.id.txt_lot)?.text?.isNotEmpty() == true
        }
        val navigation = menu.findViewById<BottomNavigationView>(R.id.navigation)
        TestSupport.waitUntil("the dashboard") {
            // The tab is selected again on each poll until the menu takes it. The wait ends once
            // dh1 shows "WN0001".
            if (navigation.selectedItemId != R.id.navigation_account) navigation.selectedItemId = R.id.navigation_account
            menu.findViewById<TextView>(R.id.dh1)?.text?.toString() == "WN0001"
        }
    }

    /** The account tab of the home screen, with its dashboard loaded. */
    private fun account(): Pair<MenuActivity, AccountFragment> {
        // The login is stored before the menu is built, so the menu starts already signed in as
        // somchai.
        TestSupport.loggedIn(backend, "somchai")
        val menu = screen(MenuActivity::class.java)
        showDashboard(menu)
        // Throws if the menu holds no AccountFragment, so a dashboard that never attached fails
        // here.
        val fragment = menu.supportFragmentManager.fragments.filterIsInstance<AccountFragment>().first()
        return menu to fragment
    }

    @Test
    fun loginScreenOpensRegisterAndLostPasswordAndShowsThePassword() {
        val login = screen(MainActivity::class.java)
        login.findViewById<TextView>(R.id.mRegister).performClick()
        val register = shadowOf(login).nextStartedActivityForResult
        assertEquals(RegisterActivity::class.java.name, register.intent.component!!.className)
        // The register screen is started for a result under request code 99.
        assertEquals(99, register.requestCode)
        login.findViewById<TextView>(R.id.mForgotPassword).performClick()
        assertEquals(LostpasswordActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)

        val password = login.findViewById<EditText>(R.id.mPassword)
        val eye = login.findViewById<ImageView>(R.id.mShowPassword)
        // The first click masks the password and the second shows it again, so the eye switches
        // between the two transformation methods.
        eye.performClick()
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
        eye.performClick()
        assertTrue(password.transformationMethod is HideReturnsTransformationMethod)
    }

    @Test
    fun registerWithTheConditionsAcceptedThenLogIn() {
        val register = screen(RegisterActivity::class.java)
        val types = register.findViewById<RadioGroup>(R.id.mUserTypeGroup)
        TestSupport.waitUntil("the user types") { types.childCount > 0 }
        // Only types with is_show "1" and is_delete "0" become radio buttons, in the backend's
        // order.
        assertEquals(backend.state.userTypes.filter { it.is_show == "1" && it.is_delete == "0" }.map { it.name },
            (0 until types.childCount).map { (types.getChildAt(it) as RadioButton).text.toString() })

        // The conditions screen shows the agreement and ticks the box on accept.
        register.findViewById<TextView>(R.id.texcon).performClick()
        // The conditions screen is started for a result. Robolectric does not deliver its answer
        // to register by itself, so the code below passes it on with receiveResult.
        val toConditions = shadowOf(register).nextStartedActivityForResult
        assertEquals(RegisterActivity.START_ACTIVITY_REQUEST_CODE, toConditions.requestCode)
        val conditions = screen(ConditionActivity::class.java, toConditions.intent)
        assertEquals(backend.state.resources["th"]!!["agreement_value"],
            shadowOf(conditions.findViewById<WebView>(R.id.mWebview)).lastLoadDataWithBaseURL.data)
        conditions.findViewById<Button>(R.id.mAccept).performClick()
        assertTrue(conditions.isFinishing)
        shadowOf(register).receiveResult(toConditions.intent, shadowOf(conditions).resultCode, shadowOf(conditions).resultIntent)
        assertTrue(register.findViewById<CheckBox>(R.id.checkBoxre).isChecked)

        // Each field's hint names what the submit sends from it; the WeChat id is plain text, the passwords masked.
        val fields = listOf(Triple(R.id.re1, R.string.hint_username, "malee"), Triple(R.id.re2, R.string.hint_email, "malee@mail.example"),
            Triple(R.id.re3, R.string.hint_name, "มาลี ศรีสุข"), Triple(R.id.re4, R.string.hint_address, "12 ถนนพระราม 4"),
            Triple(R.id.re5, R.string.hint_phone, "0810000001"), Triple(R.id.re6, R.string.hint_phone2, "0810000002"),
            Triple(R.id.re7, R.string.hint_line_id, "malee.line"), Triple(R.id.re8, R.string.hint_wechat_id, "malee.wx"),
            Triple(R.id.re9, R.string.hint_password, "malee2025"), Triple(R.id.re10, R.string.hint_password_again, "malee2025"))
        // Each destructured triple holds a view id, a hint string id and the text to type.
        fields.forEach { (id, hint, text) ->
            val field = register.findViewById<EditText>(id)
            assertEquals(context.getString(hint), field.hint.toString())
            field.setText(text)
        }
        assertEquals(listOf(false, true, true), listOf(R.id.re8, R.id.re9, R.id.re10)
            .map { register.findViewById<EditText>(it).transformationMethod is PasswordTransformationMethod })
        // The first radio button's type is the one compared with malee.type below.
        types.getChildAt(0).performClick()
        register.findViewById<Button>(R.id.mbregister).performClick()
        // The submit shows a confirm dialog, then the server's register_ok message; OK closes the
        // screen with RESULT_OK.
        confirm()
        message(th("register_ok")).findViewById<Button>(R.id.mOk).performClick()
        assertTrue(register.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(register).resultCode)
        val malee = backend.users.first { it.username == "malee" }
        // dropLast(1) drops the repeated password, so the first nine typed values line up with the
        // nine stored fields.
        assertEquals(fields.map { it.third }.dropLast(1), listOf(malee.username, malee.email, malee.name, malee.address, malee.phone,
            malee.phone2, malee.lineid, malee.wechatid, malee.password))
        assertEquals(backend.state.userTypes.first { it.name == (types.getChildAt(0) as RadioButton).text }.id, malee.type)

        val login = logIn("malee", "malee2025")
        TestSupport.started(login, MenuActivity::class.java)
        // The login stores the new user's id, which Center returns.
        assertEquals(malee.id, Center.getUserIdLogin(context))
    }

    @Test
    fun registerFormMistakesAreListedAndNothingIsSent() {
        val register = screen(RegisterActivity::class.java)
        register.findViewById<EditText>(R.id.re1).setText("malee1")
        register.findViewById<EditText>(R.id.re2).setText("not-an-email")
        register.findViewById<EditText>(R.id.re9).setText("short")
        register.findViewById<EditText>(R.id.re10).setText("short")
        // The user count is taken before the submit, to show afterwards that no user was added.
        val before = backend.users.size
        register.findViewById<Button>(R.id.mbregister).performClick()
        val lines = dialog().findViewById<TextView>(R.id.mMessage).text.split("\n")
        assertEquals(4, lines.size) // short password, username letters, e-mail, conditions not accepted
        // With no confirm button, the form's own message was shown in place of the confirm step,
        // so nothing went to the server.
        assertFalse(dialog().findViewById<View>(R.id.mConfirm) != null)
        assertEquals(before, backend.users.size)
    }

    @Test
    fun aRegistrationTheServerFailsCanBeSentAgain() {
        // Adding the path to backend.failing makes the register call fail. TestSupport.failed then
        // checks the register button after that failure.
        backend.failing += "register/android"
        val register = screen(RegisterActivity::class.java)
        listOf(R.id.re1 to "malee", R.id.re2 to "malee@mail.example", R.id.re9 to "malee2025", R.id.re10 to "malee2025")
            .forEach { (id, text) -> register.findViewById<EditText>(id).setText(text) }
        // The box is ticked directly instead of going through the conditions screen.
        register.findViewById<CheckBox>(R.id.checkBoxre).isChecked = true
        register.findViewById<Button>(R.id.mbregister).performClick()
        confirm()
        TestSupport.failed(register.findViewById(R.id.mbregister))
    }

    @Test
    fun lostPasswordMailsANewOneAndShowsTheConfirmation() {
        val login = screen(MainActivity::class.java)
        login.findViewById<TextView>(R.id.mForgotPassword).performClick()
        // Built from the intent the login screen started.
        val lost = screen(LostpasswordActivity::class.java, shadowOf(login).nextStartedActivity)

        // An unknown name gets the server's message and changes nothing.
        lost.findViewById<EditText>(R.id.textlp1).setText("nobody")
        lost.findViewById<Button>(R.id.mSave).performClick()
        confirm()
        message(th("user_unknown")).findViewById<Button>(R.id.mOk).performClick()
        assertTrue(backend.state.outbox.isEmpty())

        lost.findViewById<EditText>(R.id.textlp1).setText("somchai")
        lost.findViewById<Button>(R.id.mSave).performClick()
        confirm()
        // TestSupport.started returns the intent the lost-password screen started; the completion
        // screen is built from it below.
        val toDone = TestSupport.started(lost, ResetcompletedActivity::class.java)
        assertEquals(Activity.RESULT_OK, shadowOf(lost).resultCode)
        // single fails unless exactly one mail was sent. Its password is the user's new stored
        // password and also appears in the mail text.
        val mail = backend.state.outbox.single()
        assertEquals(somchai().password, mail.password)
        assertTrue(mail.text.contains(mail.password))
        val done = screen(ResetcompletedActivity::class.java, toDone)
        assertEquals(Center.getResource(context, "success_reset_password"), done.findViewById<TextView>(R.id.cp2).text.toString())
        done.findViewById<ImageView>(R.id.close2).performClick()
        assertTrue(done.isFinishing)

        // The old password is refused, the mailed one logs in.
        logIn("somchai", "somchai123")
        message(th("login_wrong_password"))
        TestSupport.started(logIn("somchai", mail.password), MenuActivity::class.java)
    }

    @Test
    fun dashboardShowsCodesBalancesAndCopiesTheCodes() {
        val (menu, _) = account()
        assertEquals("WNS0001", menu.findViewById<TextView>(R.id.dh2).text.toString())
        assertEquals(somchai().name, menu.findViewById<TextView>(R.id.dh9).text.toString())
        val ledger = backend.state.ledger
        // Each balance line is the currency label, a space and Center.format of the ledger balance
        // of user "1", which is somchai's id. Points use the backend's own money format instead.
        assertEquals(Center.getResource(context, "thai_currency") + " " + Center.format(ledger.balance("1", Currency.THB).toDouble()),
            menu.findViewById<TextView>(R.id.dh3).text.toString())
        assertEquals(Center.getResource(context, "cn_currency") + " " + Center.format(ledger.balance("1", Currency.CNY).toDouble()),
            menu.findViewById<TextView>(R.id.dh4).text.toString())
        assertEquals(backend.state.money(ledger.balance("1", Currency.POINT)), menu.findViewById<TextView>(R.id.dh5).text.toString())

        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // row_code_car copies WN0001 and row_code_ship copies WNS0001; each click replaces the
        // clip.
        menu.findViewById<RelativeLayout>(R.id.row_code_car).performClick()
        assertEquals("WN0001", clipboard.primaryClip!!.getItemAt(0).text.toString())
        menu.findViewById<RelativeLayout>(R.id.row_code_ship).performClick()
        assertEquals("WNS0001", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun accountRowsOpenTheirScreensAndSettings() {
        val (menu, _) = account()
        // Returns what the row started. Every row here must start for a result, and
        // nextStartedActivityForResult also removes that entry from the shadow's queue.
        fun opens(id: Int): org.robolectric.shadows.ShadowActivity.IntentForResult {
            menu.findViewById<View>(id).performClick()
            val started = shadowOf(menu).nextStartedActivityForResult
            // Coming back frees the fragment's one-screen-at-a-time guard.
            shadowOf(menu).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
            return started
        }
        val toPasscode = opens(R.id.editpassword)
        assertEquals(PasscodeActivity::class.java.name, toPasscode.intent.component!!.className)
        // The passcode screen learns why it was opened from the parcelable "type" extra.
        assertEquals(PasscodeGoto.ChangePassword, toPasscode.intent.getParcelableExtra<PasscodeGoto>("type"))
        val toEdit = opens(R.id.edituser)
        assertEquals(EdituserActivity::class.java.name, toEdit.intent.component!!.className)
        // The edit screen receives the dashboard as the parcelable "product" extra, checked here
        // by its code.
        assertEquals("WN0001", toEdit.intent.getParcelableExtra<Dashboard>("product")!!.code)
        val toLanguage = opens(R.id.rowTranslat)
        assertEquals(LanguageActivity::class.java.name, toLanguage.intent.component!!.className)
        val agreement = screen(AgreementActivity::class.java, opens(R.id.agree).intent)
        assertEquals(backend.state.resources["th"]!!["agreement_value"],
            shadowOf(agreement.findViewById<WebView>(R.id.mWebview)).lastLoadDataWithBaseURL.data)
        assertEquals(RecentActivity::class.java.name, opens(R.id.recent).intent.component!!.className)
        assertEquals(ContactActivity::class.java.name, opens(R.id.contact).intent.component!!.className)

        val settings = opens(R.id.noti_row)
        // The notification row opens the system settings page for this package.
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.intent.action)
        assertEquals(context.packageName, settings.intent.getStringExtra(android.provider.Settings.EXTRA_APP_PACKAGE))

        // The channel help lists the app's channels.
        menu.findViewById<TextView>(R.id.noti_txt).performClick()
        assertTrue(dialog().findViewById<TextView>(R.id.mMessage).text.startsWith("เปิดการแจ้งเตือน"))

        // No vendor auto-start screen on this device: the row stays hidden.
        assertEquals(View.GONE, menu.findViewById<View>(R.id.auto_row).visibility)
    }

    @Test
    fun theFirstVisitToursTheNotificationRowOnce() {
        // The first-visit flag is set before the tour and has been cleared by the time the tour
        // shows.
        assertTrue(Center.isFirstTimeAccount(context))
        val (menu, _) = account()
        // The tour counts as showing while a custom_text view with the notification help text is
        // in the window.
        fun touring() = menu.window.decorView.findViewById<TextView>(R.id.custom_text)?.text?.startsWith("เปิดการแจ้งเตือน \n") == true
        // The tour starts once the page is scrolled to its bottom, where the notification row is.
        val scroll = menu.findViewById<androidx.core.widget.NestedScrollView>(R.id.mScroll)
        // The child's height minus the scroll view's height is the largest offset, which brings
        // the bottom into view; for example, 2400 and 1800 give 600.
        scroll.scrollTo(0, scroll.getChildAt(0).measuredHeight - scroll.measuredHeight)
        // Each poll moves the main looper clock forward by 100 ms, so the tour's delayed posts and
        // animations get to run.
        TestSupport.waitUntil("the tour") { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); touring() }
        assertFalse(Center.isFirstTimeAccount(context))
        // Closing the tour removes the text, which the next wait checks for.
        menu.window.decorView.findViewById<Button>(R.id.close_spotlight).performClick()
        TestSupport.waitUntil("the tour's end") { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); !touring() }
    }

    @Test
    fun aVendorPhoneOpensItsAutoStartSettings() {
        // Set before account() builds the menu, so the account rows are set up with this
        // manufacturer.
        org.robolectric.shadows.ShadowBuild.setManufacturer("Xiaomi")
        val vendor = android.content.ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        // Registering the vendor component lets it resolve, so the auto-start row is shown.
        shadowOf(context.packageManager).addActivityIfNotPresent(vendor)
        val (menu, _) = account()
        val row = menu.findViewById<View>(R.id.auto_row)
        assertEquals(View.VISIBLE, row.visibility)
        row.performClick()
        assertEquals(vendor, shadowOf(menu).nextStartedActivityForResult.intent.component)
    }

    @Test
    fun logOutWithdrawsTheTokenAndClearsTheLogin() {
        val login = logIn("somchai", "somchai123")
        val toMenu = TestSupport.started(login, MenuActivity::class.java)
        // Logging in registers a token for user "1"; logging out must remove it.
        assertTrue(backend.state.tokens.any { it.user == "1" })
        val menu = screen(MenuActivity::class.java, toMenu)
        showDashboard(menu)

        menu.findViewById<Button>(R.id.mdhout).performClick()
        // The token is removed asynchronously, so the test waits on the backend's list.
        TestSupport.waitUntil("the token to be withdrawn") { backend.state.tokens.none { it.user == "1" } }
        assertNull(Center.getLogin(context))
        assertEquals(MainActivity::class.java.name, shadowOf(menu).nextStartedActivity.component!!.className)
        assertTrue(menu.isFinishing)
    }

    @Test
    fun editProfileLoadsAndSavesTheProfile() {
        val (menu, _) = account()
        menu.findViewById<View>(R.id.edituser).performClick()
        val edit = screen(EdituserActivity::class.java, shadowOf(menu).nextStartedActivity)
        // Waiting on the name field makes sure the profile answer has filled the form before the
        // other fields are read.
        TestSupport.waitUntil("the profile") { edit.findViewById<EditText>(R.id.edit1).text.toString() == somchai().name }
        assertEquals(somchai().email, edit.findViewById<EditText>(R.id.edit2).text.toString())
        assertEquals(somchai().phone2, edit.findViewById<EditText>(R.id.edit4).text.toString())
        assertEquals("WN0001", edit.findViewById<TextView>(R.id.edit6).text.toString())

        // A malformed e-mail gets the server's message and saves nothing.
        edit.findViewById<EditText>(R.id.edit2).setText("somchai-at-mail")
        edit.findViewById<Button>(R.id.meditSave).performClick()
        confirm()
        message(th("email_invalid")).findViewById<Button>(R.id.mOk).performClick()
        // The stored e-mail is still the original one.
        assertEquals("somchai@mail.example", somchai().email)

        edit.findViewById<EditText>(R.id.edit1).setText("สมชาย ใจงาม")
        edit.findViewById<EditText>(R.id.edit2).setText("somchai.j@mail.example")
        edit.findViewById<EditText>(R.id.edit5).setText("1 ถนนสีลม กรุงเทพฯ 10500")
        edit.findViewById<Button>(R.id.meditSave).performClick()
        confirm()
        message(th("profile_saved")).findViewById<Button>(R.id.mOk).performClick()
        assertTrue(edit.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        assertEquals("สมชาย ใจงาม", somchai().name)
        assertEquals("somchai.j@mail.example", somchai().email)
        assertEquals("1 ถนนสีลม กรุงเทพฯ 10500", somchai().address)
        // phone was not edited, so the save keeps it unchanged.
        assertEquals("0812345678", somchai().phone)
    }

    @Test
    fun changePasswordThroughANewPinThenLogInWithTheNewPassword() {
        val (menu, _) = account()
        menu.findViewById<View>(R.id.editpassword).performClick()
        val passcode = screen(PasscodeActivity::class.java, shadowOf(menu).nextStartedActivity)
        // No PIN stored yet: a new one is typed twice and saved.
        val pad = passcode.findViewById<PasscodeView>(R.id.passcodeView)
        // The pad reaches set mode only after the PIN lookup has answered, so this wait also
        // covers that lookup.
        TestSupport.waitUntil("the new-PIN pad") { pad.passcodeType == PasscodeView.PasscodeViewType.TYPE_SET_PASSCODE }
        assertEquals(Center.getResource(context, "enter_new_pin_message"), passcode.findViewById<TextView>(R.id.message).text.toString())
        typePin(passcode, "246810")
        // The second entry confirms the first; the screen then opens the password form.
        typePin(passcode, "246810")
        val toEdit = TestSupport.started(passcode, EditpasswordActivity::class.java)
        // The stored PIN is encrypted, and BackendCipher.decrypt recovers the six digits that were
        // typed.
        assertEquals("246810", BackendCipher.decrypt(somchai().pin!!))

        val edit = screen(EditpasswordActivity::class.java, toEdit)
        assertEquals("somchai", edit.findViewById<TextView>(R.id.user1).text.toString())
        // An empty password only shows the form's message.
        edit.findViewById<Button>(R.id.msavepass).performClick()
        // No confirm dialog follows, and the stored password stays the same.
        assertEquals("กรุณากรอก", dialog().findViewById<TextView>(R.id.mMessage).text.toString())
        assertEquals("somchai123", somchai().password)

        edit.findViewById<EditText>(R.id.pass1).setText("newsecret9")
        edit.findViewById<Button>(R.id.msavepass).performClick()
        confirm()
        message(th("password_changed")).findViewById<Button>(R.id.mOk).performClick()
        // A changed password clears the stored login and returns to the login screen.
        assertNull(Center.getLogin(context))
        TestSupport.started(edit, MainActivity::class.java)
        assertEquals("newsecret9", somchai().password)

        logIn("somchai", "somchai123")
        message(th("login_wrong_password"))
        TestSupport.started(logIn("somchai", "newsecret9"), MenuActivity::class.java)
    }

    @Test
    fun aRefusedOrUnsentPasswordChangeCanBeSavedAgain() {
        TestSupport.loggedIn(backend, "somchai")
        val edit = screen(EditpasswordActivity::class.java)
        val save = edit.findViewById<Button>(R.id.msavepass)
        // "short" passes the form, but the server refuses it with password_too_short, and save
        // stays enabled afterwards.
        edit.findViewById<EditText>(R.id.pass1).setText("short")
        save.performClick()
        confirm()
        message(th("password_too_short"))
        assertTrue(save.isEnabled)

        // With the backend stopped, the next save cannot reach the server, and the password on
        // record stays unchanged.
        backend.stop()
        save.performClick()
        confirm()
        TestSupport.failed(save)
        assertEquals("somchai123", somchai().password)
    }

    @Test
    fun aPinScreenWhoseUserLookupFailsOffersNoNewPin() {
        TestSupport.loggedIn(backend, "somchai")
        // Removing the user makes the PIN lookup answer user_unknown. The pad then stays in check
        // mode instead of offering a new PIN.
        backend.users.remove(somchai())
        val passcode = screen(PasscodeActivity::class.java)
        message(th("user_unknown"))
        assertEquals(PasscodeView.PasscodeViewType.TYPE_CHECK_PASSCODE, passcode.findViewById<PasscodeView>(R.id.passcodeView).passcodeType)

        // With no backend the call fails, and the screen shows its fixed "Error call service"
        // text.
        backend.stop()
        screen(PasscodeActivity::class.java)
        message("Error call service")
    }

    @Test
    fun aNewPinThatCannotBeSavedSaysSo() {
        TestSupport.loggedIn(backend, "somchai")
        val passcode = screen(PasscodeActivity::class.java)
        val pad = passcode.findViewById<PasscodeView>(R.id.passcodeView)
        TestSupport.waitUntil("the new-PIN pad") { pad.passcodeType == PasscodeView.PasscodeViewType.TYPE_SET_PASSCODE }
        // The backend is stopped only after the pad has reached set mode, so the lookup succeeded
        // and only the save fails.
        backend.stop()
        typePin(passcode, "246810")
        typePin(passcode, "246810")
        message("Error call service")
        assertFalse(passcode.isFinishing)
    }

    @Test
    fun aStoredPinIsCheckedBeforeThePaymentGoesOn() {
        // The backend holds the PIN in encrypted form.
        somchai().pin = BackendCipher.encrypt("135790")
        TestSupport.loggedIn(backend, "somchai")
        // The cast selects the Parcelable overload of putExtra, matching how these tests read the
        // "type" extra back with getParcelableExtra.
        val intent = Intent(context, PasscodeActivity::class.java).putExtra("type", PasscodeGoto.Payment as android.os.Parcelable)
        val passcode = screen(PasscodeActivity::class.java, intent)
        val pad = passcode.findViewById<PasscodeView>(R.id.passcodeView)
        // The pad holds the decrypted PIN once the lookup answers, so typed digits are compared
        // against "135790".
        TestSupport.waitUntil("the PIN check") { pad.localPasscode == "135790" }
        // A wrong PIN leaves the screen open; the right one finishes it with RESULT_OK.
        typePin(passcode, "111111")
        assertFalse(passcode.isFinishing)
        typePin(passcode, "135790")
        assertTrue(passcode.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(passcode).resultCode)
    }

    @Test
    fun languageSwitchIsStoredAndReloadsTheTexts() {
        val (menu, _) = account()
        menu.findViewById<View>(R.id.rowTranslat).performClick()
        val toLanguage = shadowOf(menu).nextStartedActivity
        val language = screen(LanguageActivity::class.java, toLanguage)
        // mRow2 picks Chinese and mRow1 Thai, as the stored language values confirm.
        language.findViewById<RelativeLayout>(R.id.mRow2).performClick()
        language.findViewById<Button>(R.id.mSave).performClick()
        // The texts and the result are awaited separately, because both follow asynchronous loads.
        TestSupport.waitUntil("the Chinese texts") { Center.getResource(context, "logout") == backend.state.resources["cn"]!!["logout"] }
        TestSupport.waitUntil("the result") { shadowOf(language).resultCode == Activity.RESULT_OK }
        assertEquals("cn", Center.getLang(context)!!.value)
        assertEquals(LANGUAGE.cn, Center.lang)

        // Back on the account tab the labels are rebuilt in Chinese.
        shadowOf(menu).receiveResult(toLanguage, shadowOf(language).resultCode, shadowOf(language).resultIntent)
        assertEquals(backend.state.resources["cn"]!!["logout"], menu.findViewById<Button>(R.id.mdhout).text.toString())

        // Switching back to Thai reloads the Thai texts the same way.
        language.findViewById<RelativeLayout>(R.id.mRow1).performClick()
        language.findViewById<Button>(R.id.mSave).performClick()
        TestSupport.waitUntil("the Thai texts") { Center.getResource(context, "logout") == backend.state.resources["th"]!!["logout"] }
        assertEquals("th", Center.getLang(context)!!.value)
    }

    @Test
    fun contactListsThePhonesAndDialsOne() {
        val (menu, _) = account()
        menu.findViewById<View>(R.id.contact).performClick()
        val contact = screen(ContactActivity::class.java, shadowOf(menu).nextStartedActivity)
        // num1 shows the China phone number and num2 the Thai one, both from the resources.
        assertEquals(backend.state.resources["th"]!!["cn_tel_value"], contact.findViewById<TextView>(R.id.num1).text.toString())
        assertEquals(backend.state.resources["th"]!!["th_tel_value"], contact.findViewById<TextView>(R.id.num2).text.toString())

        // con2 lists one number; tapping it opens the dialer with that number instead of placing a
        // call.
        contact.findViewById<LinearLayout>(R.id.con2).performClick()
        val numbers = dialog().findViewById<LinearLayout>(R.id.mLayoutContact)
        assertEquals(1, numbers.childCount)
        numbers.getChildAt(0).performClick()
        val dial = shadowOf(contact).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:" + backend.state.resources["th"]!!["th_tel_value"], dial.data.toString())
    }

    @Test
    fun homeAddressCardCopiesTheCarOrSeaShippingAddress() {
        TestSupport.loggedIn(backend, "somchai")
        val menu = screen(MenuActivity::class.java)
        // Waiting until the card exists lets the menu finish building its home page.
        TestSupport.waitUntil("the home page") { menu.findViewById<CardView>(R.id.cardAddress) != null }
        menu.findViewById<CardView>(R.id.cardAddress).performClick()
        val address = Center.getResource(context, "cn_address_value")
        val tel = Center.getResource(context, "cn_tel_value")
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val choose = dialog()
        choose.findViewById<Button>(R.id.mAddressCar).performClick()
        // The car button copies "username address Tel.phone"; the sea button adds (SEA) right
        // after the username.
        assertEquals("somchai $address Tel.$tel", clipboard.primaryClip!!.getItemAt(0).text.toString())
        choose.findViewById<Button>(R.id.mAddressSea).performClick()
        assertEquals("somchai(SEA) $address Tel.$tel", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun lineNotifyConnectsAndDisconnects() {
        TestSupport.loggedIn(backend, "somchai")
        val line = screen(LineNotifyActivity::class.java)
        val action = line.findViewById<Button>(R.id.mBottomAction)
        // The action's label is the first sign that the link state has loaded.
        TestSupport.waitUntil("the link state") { action.text == "เชื่อมต่อ" }
        assertEquals("ยังไม่ได้เชื่อมต่อ", line.findViewById<TextView>(R.id.mMessage).text.toString())

        action.performClick()
        val browser = shadowOf(line).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The browser opens the server's page, which links the account.
        val page = java.net.URL(browser.data.toString()).readText()
        assertTrue(page.isNotEmpty())
        assertNotNull(somchai().line_uid)
        // loadUrl makes the screen ask the server again, and the server now reports the link.
        line.loadUrl()
        TestSupport.waitUntil("the linked state") { line.findViewById<TextView>(R.id.mMessage).text == "เชื่อมต่อแล้ว" }

        action.performClick()
        // Disconnecting needs the confirm step; the backend then clears line_uid.
        confirm()
        TestSupport.waitUntil("the unlinked state") { line.findViewById<TextView>(R.id.mMessage).text == "ยังไม่ได้เชื่อมต่อ" }
        assertNull(somchai().line_uid)
    }

    @Test
    fun lineNotifyCannotConnectWithoutTheServersPage() {
        TestSupport.loggedIn(backend, "somchai")
        backend.failing += "line/url"
        val line = screen(LineNotifyActivity::class.java)
        // After the page request has been answered with a failure, the action stays disabled,
        // since there is no page to open.
        TestSupport.answered("the link's page")
        assertFalse(line.findViewById<Button>(R.id.mBottomAction).isEnabled)
    }
}
