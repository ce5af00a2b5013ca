/*
 * Hosts the main screen: a bottom navigation that swaps a home fragment and an account fragment
 * into one container, and an app bar whose cart badge and cash title are rebuilt from Center
 * whenever the options menu is invalidated. onCreate creates the notification channel once,
 * fetches notifications to set the launcher badge, registers a receiver for "LOAD_CASH" and
 * schedules the foreground service by alarm. Three things trigger the menu rebuild: a successful
 * notification response, a LOAD_CASH broadcast, and an OK result from a started activity. The
 * isRegistered flag is shared across lifecycle callbacks so the receiver is never registered or
 * unregistered twice in a row.
 */
package com.welnovo.android

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.welnovo.android.config.Center
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.firebase.NotificationUtils
import com.welnovo.android.models.NotificationBean
import com.welnovo.android.network.ApiInterface
import com.welnovo.android.service.ForegroundService

import me.leolin.shortcutbadger.ShortcutBadger

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Suppress("DEPRECATION")
class MenuActivity : AppCompatActivityCustom() {

    private var mMenuFragment: MenuFragment? = null
    /**
     * Creates the fragment on first use and returns the same instance afterwards, so switching
     * tabs replaces the container with a fragment that keeps its state.
     */
    private fun getMenuFragment(): MenuFragment {
        if (mMenuFragment == null) {
            mMenuFragment = MenuFragment()
        }

        return mMenuFragment!!
    }

    private var mAccountFragment: AccountFragment? = null
    private fun getAccountFragment(): AccountFragment {
        if (mAccountFragment == null) {
            mAccountFragment = AccountFragment()
        }
        return mAccountFragment!!
    }

    /**
     * Tracks whether broadcastReceiver is currently registered. Every register and unregister call
     * checks and flips it, because unregistering a receiver that is not registered throws.
     */
    var isRegistered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        welcome()
        loadNotification()

        val filter = IntentFilter()
        filter.addAction("LOAD_CASH")
        registerReceiver(broadcastReceiver, filter)
        isRegistered = true

        val intent = Intent(this, ForegroundService::class.java)
        // Request code 1 with FLAG_CANCEL_CURRENT means each onCreate replaces the previous
        // pending intent rather than adding a second one.
        val pendingIntent = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        val alarm = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Repeats the foreground service roughly every minute
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, 0L, 60000L, pendingIntent)
        val navView: BottomNavigationView = findViewById(R.id.navigation)
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        // Selecting the item fires the listener set on the line above, which loads the home
        // fragment. The listener must therefore be set first.
        navView.selectedItemId = R.id.navigation_home
    }

    /**
     * Unregisters the receiver only if it is still registered, using the same guard as onStop,
     * then delegates to the base class.
     */
    override fun onDismiss() {
        if (isRegistered) {
            unregisterReceiver(broadcastReceiver)
            isRegistered = false
        }
        super.onDismiss()
    }

    override fun onStart() {
        super.onStart()
        if (!isRegistered) {
            registerReceiver(broadcastReceiver, IntentFilter("LOAD_CASH"))
            isRegistered = true
        }
    }

    override fun onStop() {
        if (isRegistered) {
            unregisterReceiver(broadcastReceiver)
            isRegistered = false
        }
        super.onStop()
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase)

        val configuration = Configuration(newBase?.resources?.configuration)
        // Any scale above 1.0 becomes exactly 1.1. For example, 1.3 and 1.05 both become 1.1,
        // while 0.9 is left as it is.
        if (configuration.fontScale > 1.0f) configuration.fontScale = 1.1f
        applyOverrideConfiguration(configuration)
    }



    private fun welcome() {
        val context = applicationContext
        if (Center.isFirstCreateNotificationChannel(context)) {
            val notificationUtils = NotificationUtils(context)
            Center.saveFirstCreateNotificationChannel(context)
            notificationUtils.createDefaultNotificationChannel()
        }
    }

    private fun loadNotification() {
        // When no user is logged in, the request is still sent, with an empty id.
        val userIdLogin = Center.getUserIdLogin(applicationContext) ?: ""
        val loadCall = ApiInterface.getClient().getNotification(userIdLogin)
        loadCall.enqueue(object : Callback<NotificationBean> {
            override fun onResponse(call: Call<NotificationBean>, response: Response<NotificationBean>) {
                val body = response.body()
                // A body flagged isError is shown as a message. Otherwise the notifications are
                // stored, the badge total is applied to the launcher icon and the menu is rebuilt.
                // Failed requests change nothing.
                if (body != null && response.isSuccessful) {
                    if (body.isError) {
                        Center.showMessage(this@MenuActivity, body.message)
                    } else {
                        Center.setNotification(body)
                        val badgeCount = Center.badgeAll()
                        ShortcutBadger.applyCount(this@MenuActivity, badgeCount)
                        invalidateOptionsMenu()
                    }
                }
            }
            override fun onFailure(call: Call<NotificationBean>, t: Throwable) {}
        })
    }

    /**
     * Runs again after every invalidateOptionsMenu call, so the cash title and cart badge always
     * reflect Center's current values.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_appbar, menu)

        val menuItem = menu.findItem(R.id.action_cart)
        val menuCash = menu.findItem(R.id.action_cash)
        val actionButton = menuItem.actionView.findViewById<Button>(R.id.action_button)
        val cartBadge = menuItem.actionView.findViewById<TextView>(R.id.cart_badge)

        menuItem.actionView.setOnClickListener {
            presentActivity(it)
        }

        menuCash.setOnMenuItemClickListener {
            val intent = Intent(this@MenuActivity, BalanceActivity::class.java)
            // The result comes back through onActivityResult, which rebuilds the menu so a changed
            // balance appears in the title.
            startActivityForResult(intent, 99)
            return@setOnMenuItemClickListener true
        }

        actionButton.setOnClickListener {
            presentActivity(it)
        }

        menuCash.title = Center.getResource(applicationContext,"thai_currency") + " " + Center.cash()

        // A cart count of 0 hides the badge entirely. For example, a count of 3 shows "3".
        if(Center.cart() == 0){
            cartBadge.text = ""
            cartBadge.visibility = View.GONE
        } else {
            cartBadge.text = Center.cart().toString()
            cartBadge.visibility = View.VISIBLE
        }

        // Hides the cart action when the "order" permission is missing.
        menuItem.isVisible = Center.checkPermission("order")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.action_cart) {
            presentActivity(item.actionView)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any RESULT_OK, whatever the request code, triggers a menu rebuild.
        if (resultCode == Activity.RESULT_OK) {
            invalidateOptionsMenu()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun setFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.mContent, fragment)
        transaction.commit()
    }

    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            // Returning false while either fragment's progress dialog is showing keeps the current
            // tab selected. These checks also create both fragments if they do not exist yet.
            if (getMenuFragment().progressDialog?.isShowing == true || getAccountFragment().progressDialog?.isShowing == true) {
                return false
            }
            when (item.itemId) {
                R.id.navigation_home -> {
                    findViewById<Toolbar>(R.id.toolbar).title = "VR CARGO"
                    setFragment(getMenuFragment())
                    return true
                }
                R.id.navigation_account -> {
                    findViewById<Toolbar>(R.id.toolbar).title = "Account"
                    setFragment(getAccountFragment())
                    return true
                }
            }
            // Unknown item ids are rejected, so the selection does not change.
            return false
        }
    }

    /**
     * A "LOAD_CASH" broadcast makes onCreateOptionsMenu run again, which rereads the cash and cart
     * values.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.i("START_SEREVICE", "invalidateOptionsMenu")
            invalidateOptionsMenu()
        }
    }

}
