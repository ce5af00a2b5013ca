/*
 * Gives the Robolectric tests a controlled world and ways to wait on it. The world is a fresh
 * replacement backend on one fixed port, a database in its first-start state, a stored login and
 * the Thai texts. The waits watch everything that can still change the screen: Anko's background
 * executor (reached by reflection), the OkHttp dispatcher behind the app's Retrofit once it
 * exists, and the main looper. waitUntil is the core loop, and answered, started and row are built
 * on it. heldBack and answersWaiting control when background answers reach the main thread. The
 * remaining helpers find rows, dialogs, texts and started screens the way a user would see them.
 */
package com.welnovo.android

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welnovo.android.config.CipherConversion
import com.welnovo.android.config.Center
import com.welnovo.android.config.GlobalVariable
import com.welnovo.android.config.LANGUAGE
import com.welnovo.android.database.CMAssetBundle
import com.welnovo.android.database.DatabaseAdapter
import com.welnovo.android.network.ApiInterface
import com.welnovo.backend.Backend
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import retrofit2.Retrofit
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * What the tests share: a fresh replacement backend for each test on one loopback port (the app's
 * base URL is read once), the permissions a user grants at the first start, and bounded waits.
 */
object TestSupport {
    /**
     * Zero only until the first backend starts; after that it keeps that backend's port so every
     * later backend reuses it.
     */
    private var port = 0
    /**
     * The backend of the running test, stopped when the next test asks for its own.
     */
    private var current: Backend? = null

    fun backend(): Backend {
        // Stopped first so its port is free for the new backend on the same port.
        current?.stop()
        val backend = Backend().start(port)
        port = backend.port
        // The system property holds the base URL, which stays the same from the second backend on
        // because the port is reused.
        System.setProperty("welnovo.baseUrl", backend.baseUrl)
        current = backend
        return backend
    }

    fun grantPermissions() {
        // Robolectric starts with these permissions denied, so screens that check them would act
        // as on a first start without this grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.INTERNET,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    /** The state after a first start: permissions granted and the database copied from assets. */
    fun installed() {
        grantPermissions()
        // Needs the permissions granted on the line above.
        CMAssetBundle.copyAssetFile(GlobalVariable.DATABASE_NAME, false, RuntimeEnvironment.getApplication())
    }

    /** The app's texts in Thai, loaded from the backend as the app loads them at its start. */
    fun thaiTexts() {
        Center.lang = LANGUAGE.th
        var loaded = false
        // The callback runs on the main thread, so the flag only turns true while waitUntil idles
        // the looper.
        Center.loadResource(RuntimeEnvironment.getApplication()) { loaded = true }
        waitUntil("the texts") { loaded }
    }

    /** Stores a login row as a successful login does (the password as the login sent it). */
    fun loggedIn(backend: Backend, username: String) {
        // first throws if the backend has no user with that name, so a misspelled name fails the
        // test at once.
        val user = backend.users.first { it.username == username }
        val adapter = DatabaseAdapter(RuntimeEnvironment.getApplication())
        // The password is stored through CipherConversion.encrypt, as the app's own login stores
        // it.
        adapter.userloginSave(user.id, user.username, CipherConversion.encrypt(user.password), user.role, user.name, user.address, user.phone)
        // Closes the adapter's connection so the screens under test open their own.
        adapter.disConnection()
    }

    /**
     * Reads the static executor field (get(null)) of Anko's BackgroundExecutor, which runs every
     * doAsync block. It is read lazily so the class is loaded only when a wait first needs it.
     */
    private val tasks by lazy {
        Class.forName("org.jetbrains.anko.BackgroundExecutor").getDeclaredField("executor").apply { isAccessible = true }.get(null) as ThreadPoolExecutor
    }

    /** The field holding the app's Retrofit, set at its first request. */
    private val retrofitField by lazy { ApiInterface.Factory::class.java.getDeclaredField("retrofit").apply { isAccessible = true } }

    /**
     * Null until the app's first request creates its Retrofit. After that it gives the OkHttp
     * dispatcher that queues and runs the app's calls.
     */
    private fun requests() = (retrofitField.get(null) as Retrofit?)?.let { (it.callFactory() as OkHttpClient).dispatcher() }

    /** The app's background tasks (doAsync) or requests still run, or their answers wait for the main thread. */
    private fun busy(): Boolean {
        // Read once, so both the null check and the counts use the same dispatcher.
        val requests = requests()
        // Busy if any one source is pending: an executor task running, a task queued, main-thread
        // work waiting, or an HTTP call running or queued.
        return tasks.activeCount > 0 || tasks.queue.isNotEmpty() || !shadowOf(Looper.getMainLooper()).isIdle ||
            (requests != null && requests.runningCallsCount() + requests.queuedCallsCount() > 0)
    }

    /**
     * Runs the main looper until the app is quiet (its background tasks and requests done, their answers run)
     * and the condition holds, for at most ten seconds: the state read then is the one the screen settles in,
     * whatever order the answers came in.
     */
    fun waitUntil(what: String, condition: () -> Boolean) {
        // Example: with three checks of about 5 ms each, a state that goes quiet at once returns
        // after about 15 ms. A condition that never holds fails with the given text after 10 s.
        val end = System.currentTimeMillis() + 10_000
        // Quiet on three checks in a row: a task just taken from the queue is briefly neither queued nor active.
        var quiet = 0
        while (true) {
            // Runs the posted answers before busy() looks, so an answer that starts a new request
            // or task is counted as busy in the same round.
            shadowOf(Looper.getMainLooper()).idle()
            // Any busy check resets the count. Example: busy, quiet, quiet, busy, quiet, quiet,
            // quiet returns only on the seventh check.
            quiet = if (busy()) 0 else quiet + 1
            // The condition is read only after three quiet checks, so it sees the screen once the
            // last answer has run.
            if (quiet >= 3 && condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(5)
        }
    }

    /** Waits until the app's background tasks and requests have all finished and their answers have run. */
    fun answered(what: String) = waitUntil(what) { true }

    /**
     * Waits, without running the main thread, until the app's background tasks and requests are done, for at most ten
     * seconds: their answers then wait for the main thread (a screen can be closed before they run).
     */
    fun answersWaiting() {
        // Same quiet rule as waitUntil, but the main looper is neither idled nor checked, so
        // answers posted there stay pending.
        val end = System.currentTimeMillis() + 10_000
        var quiet = 0
        while (quiet < 3) {
            val requests = requests()
            quiet = if (tasks.activeCount > 0 || tasks.queue.isNotEmpty() ||
                (requests != null && requests.runningCallsCount() + requests.queuedCallsCount() > 0)) 0 else quiet + 1
            // The deadline is checked on every round, including the last one before the loop ends.
            check(System.currentTimeMillis() < end) { "timed out waiting for the answers" }
            Thread.sleep(5)
        }
    }

    /**
     * Runs the action (a screen's start, a tab's opening) with the app's background tasks held back, so that none runs
     * while the main thread lays the screen out, then lets them run and waits for them; the screen is then laid out
     * again with what their answers changed.
     */
    fun <T : Activity> heldBack(action: () -> T): T {
        // Opened once after the action, freeing every blocker together.
        val release = CountDownLatch(1)
        // Reaches zero only when all corePoolSize blockers are running at the same time, each on
        // its own worker thread.
        val holding = CountDownLatch(tasks.corePoolSize)
        // Each blocker reports that it is running, then waits on release. Tasks the app submits
        // meanwhile queue behind them.
        repeat(tasks.corePoolSize) { tasks.submit { holding.countDown(); release.await() } }
        // Fails the test instead of running the action while a worker thread is still free.
        check(holding.await(10, TimeUnit.SECONDS)) { "background tasks not held" }
        val screen = try {
            action()
        } finally {
            // In finally, so a failing action does not leave the pool's threads blocked for later
            // tests.
            release.countDown()
        }
        // Also runs the answers the held tasks post to the main thread.
        answered("the background tasks")
        // Asks for a new layout pass so views changed by the answers are measured again. The 50 ms
        // idle on the next line lets that pass run.
        screen.window.decorView.requestLayout()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        return screen
    }

    /** Lets the screens' background jobs post their last work (dialog dismissals, menu refreshes) within the test. */
    fun settle() {
        // About 30 rounds, at least 300 ms of sleep in all, with main-thread work run between the
        // rounds.
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Waits until the activity starts the given screen, and returns the intent it used. */
    fun started(activity: Activity, screen: Class<out Activity>): Intent {
        // Holds the match across rounds of the wait, because each nextStartedActivity call removes
        // the intent it returns from the queue.
        var intent: Intent? = null
        waitUntil("${screen.simpleName} to start") {
            // Starts of other screens are taken from the queue and dropped while searching.
            val next = shadowOf(activity).nextStartedActivity
            // A later start of the same screen replaces the match, so the last one found is
            // returned.
            if (next?.component?.className == screen.name) intent = next
            intent != null
        }
        return intent!!
    }

    /** Saves a PNG of the screen under the "screens.dir" folder and prints its visible texts. */
    fun show(activity: Activity, name: String) {
        val root = activity.window.decorView
        // Never below 1 px, since Bitmap.createBitmap rejects a zero width or height, as a screen
        // not laid out yet has.
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Without the property the images go to target/screens. The folder is created when
        // missing.
        val dir = File(System.getProperty("screens.dir") ?: "target/screens").apply { mkdirs() }
        File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name (${File(dir, "$name.png")})")
        texts(root).forEach { println("   $it") }
    }

    /**
     * Walks the view tree depth first in child order. An invisible or gone view hides its whole
     * subtree. Buttons and edit boxes count as TextViews, and blank texts are dropped.
     */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The laid-out row of a list at that position (scrolled to), as the user sees and taps it. */
    fun row(list: RecyclerView, position: Int): View {
        // Scrolls first so the adapter binds that position, since a RecyclerView holds holders
        // only for rows it has laid out.
        list.scrollToPosition(position)
        var row: View? = null
        // The row seen while waiting: the last idle may lay the list out again. A list whose layout
        // pass has not come yet is laid out here at its own size.
        waitUntil("row $position") {
            // Read on every round, so the value kept is the one from the last layout.
            row = list.findViewHolderForAdapterPosition(position)?.itemView
            if (row == null) {
                list.scrollToPosition(position)
                // Measured EXACTLY at its current width and height, so the forced pass keeps the
                // list's size.
                list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
                list.layout(list.left, list.top, list.right, list.bottom)
            }
            row != null
        }
        return row!!
    }

    /** The entries that a list's adapter holds (its data), the null loading row included. */
    fun entries(list: RecyclerView): List<*> = list.adapter!!.let { it.javaClass.getMethod("getData").invoke(it) as List<*> }

    /**
     * Scrolls the list to its last row while its next page cannot come (the backend stopped or the path failing), and
     * checks that the list keeps just its rows, with no loading row left, and that the page counter is back on page 1.
     */
    fun failedNextPage(list: RecyclerView, rows: Int, page: () -> Int) {
        // Asking for the last row scrolls there, which starts the request for the next page.
        row(list, rows - 1)
        answered("the failed page")
        assertEquals(rows, entries(list).size)
        // The loading row is a null entry, so no null entry means no spinner row is left.
        assertTrue(entries(list).none { it == null })
        assertEquals(1, page())
    }

    /** Waits for the message of a request that failed ("Error call service") and checks that the button works again. */
    fun failed(button: View, what: String = "the failure") {
        // Waits for any message first, so a wrong text fails the assertion below instead of timing
        // out.
        waitUntil(what) { shownMessage() != null }
        assertEquals(what, "Error call service", shownMessage())
        assertTrue(what, button.isEnabled)
    }

    /** The list laid out tall enough (6000 px) for all its rows to be bound at once. */
    fun laidOut(recycler: RecyclerView): RecyclerView {
        // measure(0, 0) passes UNSPECIFIED specs. The layout then gives 1000×6000 px, enough
        // height that every row is bound.
        recycler.measure(0, 0); recycler.layout(0, 0, 1000, 6000)
        return recycler
    }

    /** A pull to refresh: the spinner shows and the layout's listener runs; it stops when the load is done. */
    fun pull(swipe: SwipeRefreshLayout) {
        // The listener is private, and setting isRefreshing from code does not notify it, so it is
        // read by reflection and called here as a user's pull would.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        // Shows the spinner first, as a real pull does before the listener runs, so the test can
        // see the load turn it off.
        swipe.isRefreshing = true
        (field.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** The latest dialog on screen that holds the view (R.id.mMessage: a message, R.id.mConfirm: a confirmation). */
    fun dialog(id: Int): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }

    /** The text of the message dialog on screen (Center.showMessage), if one is showing. */
    fun shownMessage(): String? = dialog(R.id.mMessage)?.findViewById<TextView>(R.id.mMessage)?.text?.toString()

    /** What the activity starts for a result when the action runs (earlier starts are dropped). */
    fun startedForResult(activity: Activity, action: () -> Unit): ShadowActivity.IntentForResult {
        // Empties the queue of earlier starts, so the value returned comes from the action or is
        // null.
        while (shadowOf(activity).nextStartedActivityForResult != null) continue
        action()
        // Null when the action starts nothing for a result.
        return shadowOf(activity).nextStartedActivityForResult
    }
}

