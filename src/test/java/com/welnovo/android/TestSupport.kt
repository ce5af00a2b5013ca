package com.welnovo.android

import android.Manifest
import android.os.Looper
import com.welnovo.android.config.CipherConversion
import com.welnovo.android.config.Center
import com.welnovo.android.config.GlobalVariable
import com.welnovo.android.database.CMAssetBundle
import com.welnovo.android.database.DatabaseAdapter
import com.welnovo.backend.Backend
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What the tests share: a fresh replacement backend for each test on one loopback port (the app's
 * base URL is read once), the permissions a user grants at the first start, and bounded waits.
 */
object TestSupport {
    private var port = 0
    private var current: Backend? = null

    fun backend(): Backend {
        current?.stop()
        val backend = Backend().start(port)
        port = backend.port
        System.setProperty("welnovo.baseUrl", backend.baseUrl)
        current = backend
        return backend
    }

    fun grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.INTERNET,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    /** The state after a first start: permissions granted and the database copied from assets. */
    fun installed() {
        grantPermissions()
        CMAssetBundle.copyAssetFile(GlobalVariable.DATABASE_NAME, false, RuntimeEnvironment.getApplication())
    }

    /** Stores a login row as a successful login does (the password as the login sent it). */
    fun loggedIn(backend: Backend, username: String) {
        val user = backend.users.first { it.username == username }
        val adapter = DatabaseAdapter(RuntimeEnvironment.getApplication())
        adapter.userloginSave(user.id, user.username, CipherConversion.encrypt(user.password), user.role, user.name, user.address, user.phone)
        adapter.disConnection()
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
