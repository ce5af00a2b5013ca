/*
 * Walks the app's start in Robolectric from the MainEmptyActivity launcher to the MainActivity
 * login and on to MenuActivity. No activity follows another by itself: each next screen is built
 * from the intent the previous one started, taken with TestSupport.started. Every test creates the
 * backend first so that the screens talk to it, then checks both the screen and the backend's
 * state. The tests cover a successful start, a launcher that cannot reach the server, a login
 * without runtime permissions, and a wrong password.
 */
package com.welnovo.android

import android.widget.Button
import android.widget.EditText
import com.welnovo.android.config.Center
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start as the app runs here: the launcher against the replacement backend, through login with
 * a seeded user to the home page. README's start command runs this class; it saves a PNG of each
 * screen it reaches and prints their texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    /**
     * Permissions are granted before anything runs, because a login without them asks for them
     * instead of going on. The login is built from the very intent the launcher started, so
     * whatever that intent carries reaches MainActivity, and the launcher must already be
     * finishing.
     */
    private fun loginScreen(): MainActivity {
        TestSupport.grantPermissions()
        val launcher = Robolectric.buildActivity(MainEmptyActivity::class.java).setup().get()
        val toLogin = TestSupport.started(launcher, MainActivity::class.java)
        assertTrue(launcher.isFinishing)
        return Robolectric.buildActivity(MainActivity::class.java, toLogin).setup().visible().get()
    }

    /**
     * Both fields are filled before the click, since the click is what sends them.
     */
    private fun logIn(login: MainActivity, username: String, password: String) {
        login.findViewById<EditText>(R.id.mUsername).setText(username)
        login.findViewById<EditText>(R.id.mPassword).setText(password)
        login.findViewById<Button>(R.id.mLogin).performClick()
    }

    @Test
    fun launchLogInAndReachTheHomePage() {
        val backend = TestSupport.backend()
        val login = loginScreen()
        TestSupport.show(login, "1-login")

        logIn(login, "somchai", "somchai123")
        // The login counts as done only once MenuActivity is started, the stored user id is "1",
        // and the backend holds a token for user "1": the login is kept on both sides.
        val toMenu = TestSupport.started(login, MenuActivity::class.java)
        assertEquals("1", Center.getUserIdLogin(login))
        assertTrue(backend.state.tokens.any { it.user == "1" })

        val menu = Robolectric.buildActivity(MenuActivity::class.java, toMenu).setup().visible().get()
        // The "order" permission is used as the sign that the home page has loaded the user's
        // rights.
        TestSupport.waitUntil("the home page's menu") { Center.checkPermission("order") }
        TestSupport.show(menu, "2-home")

        // The next launch goes straight to the menu with the stored login.
        val again = Robolectric.buildActivity(MainEmptyActivity::class.java).setup().get()
        TestSupport.started(again, MenuActivity::class.java)
    }

    @Test
    fun aStartWithoutTheServerSaysSoAndGoesOnToTheLoginKeepingIt() {
        val backend = TestSupport.backend()
        // A stored login makes the launcher check the password with the server rather than open
        // the login.
        TestSupport.installed()
        TestSupport.loggedIn(backend, "somchai")
        // An error status, then no answer at all.
        backend.failing += "password/check"
        // The same start runs twice, first with the check route failing and then with the backend
        // stopped, and both runs must show the same message.
        for (stop in listOf(false, true)) {
            if (stop) backend.stop()
            val launcher = Robolectric.buildActivity(MainEmptyActivity::class.java).setup().get()
            TestSupport.waitUntil("the message") { TestSupport.shownMessage() == "Error call service" }
            // The launcher waits for the message to be dismissed; only the OK click lets it go on
            // to the login.
            assertFalse(launcher.isFinishing)
            TestSupport.dialog(R.id.mMessage)!!.findViewById<Button>(R.id.mOk).performClick()
            TestSupport.started(launcher, MainActivity::class.java)
            assertTrue(launcher.isFinishing)
            // The stored user id survives both failures.
            assertEquals("1", Center.getUserIdLogin(launcher))
        }
    }

    @Test
    fun aLoginWithoutThePermissionsAsksForThem() {
        TestSupport.backend()
        // No permissions are granted and the login is built directly, without the launcher.
        val login = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        logIn(login, "somchai", "somchai123")
        TestSupport.waitUntil("the permission request") {
            shadowOf(login.application).nextStartedActivity?.component?.className == "com.karumi.dexter.DexterActivity"
        }
        assertFalse(login.isFinishing)
    }

    @Test
    fun wrongPasswordStaysOnLoginWithTheServersMessage() {
        val backend = TestSupport.backend()
        val login = loginScreen()
        logIn(login, "somchai", "not-the-password")
        TestSupport.waitUntil("the server's answer") { TestSupport.dialog(R.id.mMessage) != null }

        val message = TestSupport.shownMessage()
        // The expected text is the server's Thai message for a wrong password.
        assertEquals(backend.state.messages["th"]!!["login_wrong_password"], message)
        assertFalse(login.isFinishing)
        // Neither a started activity nor a stored login may follow a refused password.
        assertNull(shadowOf(login).nextStartedActivity)
        assertNull(Center.getLogin(login))
    }
}
