/*
 * Shows the signed-in user's account screen. It loads dashboard figures from the API, fills the
 * account labels, sends row taps to other activities or to system settings, and runs a first-time
 * guided tour over the notification and auto-start rows. onCreateView sets the static labels,
 * wires the click handlers and arms the tour, then calls load. load stores the response in item,
 * and the click handlers later pass item on as an intent extra. After the user comes back from the
 * language screen or the settings screen, onActivityResult runs setupview again so the translated
 * labels and the notification status are refreshed.
 */
package com.welnovo.android

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.welnovo.android.enums.PasscodeGoto
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.app.NotificationManagerCompat
import androidx.core.widget.NestedScrollView

import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.target.CustomTarget
import com.welnovo.android.config.Center
import com.welnovo.android.database.UserLogin
import com.welnovo.android.extensions.FragmentCustom
import com.welnovo.android.models.Dashboard
import com.welnovo.android.models.DashboardBean
import com.welnovo.android.network.ApiInterface
import com.welnovo.android.shape.RoundedRectangle

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AccountFragment : FragmentCustom() {
    var progressDialog: AlertDialog? = null
    /**
     * Holds the stored login read in onCreateView; the load callback uses its name for the name
     * label and for the initial-letter label.
     */
    var user: UserLogin? = null
    /**
     * Holds the last dashboard object from a successful load; it stays null until then, so taps
     * before the first response pass a null "product" extra.
     */
    var item: Dashboard? = null
    private var yuan: String? = null
    private var baht: String? = null
    var page: Int = 1
    var search: String = ""

    /**
     * Becomes true only when the user closes the tour with a close button on an overlay.
     */
    var isSkip: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only the layout and the static icons are set here; the account values are filled later
        // by the load callback.
        val view = inflater.inflate(R.layout.fragment_account, container, false)
        view.findViewById<ImageView>(R.id.click2).setImageResource(R.drawable.right)
        view.findViewById<ImageView>(R.id.click3).setImageResource(R.drawable.right)
        view.findViewById<ImageView>(R.id.click4).setImageResource(R.drawable.right)
        view.findViewById<ImageView>(R.id.click5).setImageResource(R.drawable.right)
        view.findViewById<ImageView>(R.id.click6).setImageResource(R.drawable.right)
        view.findViewById<ImageView>(R.id.see).setImageResource(R.drawable.icons8_timer)
        view.findViewById<ImageView>(R.id.passcar).setImageResource(R.drawable.delivery_truck)
        view.findViewById<ImageView>(R.id.passboat).setImageResource(R.drawable.ship)
        view.findViewById<ImageView>(R.id.yaun).setImageResource(R.drawable.yuan)
        view.findViewById<ImageView>(R.id.translat).setImageResource(R.drawable.translate)
        view.findViewById<ImageView>(R.id.scor).setImageResource(R.drawable.ruble)
        view.findViewById<ImageView>(R.id.ok).setImageResource(R.drawable.documents)
        view.findViewById<ImageView>(R.id.connec).setImageResource(R.drawable.telephone)
        // These two currency labels are read once here, while the load callback reads the same
        // keys again from Center for its balance text.
        yuan = Center.getResource(activity!!.applicationContext, "cn_currency")
        baht = Center.getResource(activity!!.applicationContext, "thai_currency")
        user = Center.getLogin(activity!!.applicationContext)

        // setupview and setupEvents only need the inflated view, but setSpotlight posts work that
        // reads measured row positions, so the tour waits for layout.
        setupview(view)
        setupEvents(view)
        setSpotlight(view)

        load {
            // Thousands separators are removed before parsing, so "1,234.5" becomes 1234.5 before
            // Center.format. A null balance or one that won't parse shows as 0.0 instead of
            // failing.
            val balance = Center.format(item?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0)
            val balanceCn = Center.format(item?.balance_cn?.replace(",", "")?.toDoubleOrNull() ?: 0.0)
            // getView() is used instead of the local view so that a callback arriving after the
            // fragment lost its view updates nothing.
            getView()?.findViewById<TextView>(R.id.dh1)?.text = item?.code
            getView()?.findViewById<TextView>(R.id.dh2)?.text = item?.code_sea
            getView()?.findViewById<TextView>(R.id.dh9)?.text = user?.name
            // A null name gives the text "null", because toString runs on the null Char?. An empty
            // name makes first() throw.
            getView()?.findViewById<TextView>(R.id.ft)?.text = user?.name?.first().toString()
            getView()?.findViewById<TextView>(R.id.dh3)?.text =
                Center.getResource(activity!!.applicationContext, "thai_currency") + " " + balance
            getView()?.findViewById<TextView>(R.id.dh4)?.text =
                Center.getResource(activity!!.applicationContext, "cn_currency") + " " + balanceCn
            getView()?.findViewById<TextView>(R.id.dh5)?.text = item?.balance_point
            // The dialog is dismissed on the UI thread after the labels are filled. This callback
            // runs on every path of load except the API-error message path.
            doAsync {
                uiThread {
                    progressDialog?.dismiss()
                }
            }
        }
        return view
    }

    /**
     * Each launch handler disables its view, starts the activity, and re-enables the view within
     * the same click. Most launches use request code 99, which onActivityResult ignores.
     */
    private fun setupEvents(view: View?) {
        if (view == null) return
        // A tap on either code row copies the code shown in dh1 or dh2. A copy dialog is shown
        // only while the fragment is attached.
        view.findViewById<RelativeLayout>(R.id.row_code_car).setOnClickListener {
            if (activity != null) {
                Center.copyText(
                    activity!!.applicationContext,
                    view.findViewById<TextView>(R.id.dh1).text.toString()
                )
                Center.showDialogCopy(activity!!, activity!!.applicationContext)
            }
        }
        view.findViewById<RelativeLayout>(R.id.row_code_ship).setOnClickListener {
            if (activity != null) {
                Center.copyText(
                    activity!!.applicationContext,
                    view.findViewById<TextView>(R.id.dh2).text.toString()
                )
                Center.showDialogCopy(activity!!, activity!!.applicationContext)
            }
        }
        view.findViewById<RelativeLayout>(R.id.editpassword).setOnClickListener {
            it.isEnabled = false
            // The passcode screen gets the PasscodeGoto value as a Parcelable "type" extra so it
            // opens in its change-password mode.
            val intent = Intent(activity!!.applicationContext, PasscodeActivity::class.java).putExtra("type", PasscodeGoto.ChangePassword as android.os.Parcelable)
            startActivityForResult(intent, 99)
            it.isEnabled = true
        }
        view.findViewById<CardView>(R.id.edituser).setOnClickListener {
            it.isEnabled = false
            val intent = Intent(activity!!.applicationContext, EdituserActivity::class.java)
            intent.putExtra("product", item)
            startActivityForResult(intent, 99)
            it.isEnabled = true
        }
        view.findViewById<TextView>(R.id.name).setOnClickListener {
            it.isEnabled = false
            val intent = Intent(activity!!.applicationContext, EdituserActivity::class.java)
            intent.putExtra("product", item)
            startActivityForResult(intent, 99)
            it.isEnabled = true
        }
        view.findViewById<RelativeLayout>(R.id.rowTranslat).setOnClickListener {
            it.isEnabled = false
            val intent = Intent(activity!!.applicationContext, LanguageActivity::class.java)
            // This request code lets onActivityResult redraw the translated labels when the
            // language screen returns RESULT_OK.
            startActivityForResult(intent, START_ACTIVITY_LANGUAGE_REQUEST_CODE)
            it.isEnabled = true
        }
        view.findViewById<RelativeLayout>(R.id.agree).setOnClickListener {
            it.isEnabled = false
            val intent = Intent(activity!!.applicationContext, AgreementActivity::class.java)
            intent.putExtra("product", item)
            startActivityForResult(intent, 99)
            it.isEnabled = true
        }
        view.findViewById<RelativeLayout>(R.id.recent).setOnClickListener {
            it.isEnabled = false
            val intent = Intent(activity!!.applicationContext, RecentActivity::class.java)
            intent.putExtra("product", item)
            startActivityForResult(intent, 99)
            it.isEnabled = true
        }
        view.findViewById<RelativeLayout>(R.id.contact).setOnClickListener {
            it.isEnabled = false
            val intent = Intent(activity!!.applicationContext, ContactActivity::class.java)
            intent.putExtra("product", item)
            startActivityForResult(intent, 99)
            it.isEnabled = true
        }
        // Logging out clears the stored login, opens MainActivity and finishes the host activity,
        // so back navigation can't return here.
        view.findViewById<Button>(R.id.mdhout).setOnClickListener {
            it.isEnabled = false
            Center.clearLogin(context!!)
            val intent = Intent(activity!!.applicationContext, MainActivity::class.java)
            startActivityForResult(intent, 99)
            activity!!.finish()
            it.isEnabled = true
        }
        view.findViewById<RelativeLayout>(R.id.noti_row).setOnClickListener {
            it.isEnabled = false
            val intent = Intent()
            // Android 8.0 and later take the package through EXTRA_APP_PACKAGE. Android 5 to 7 use
            // the "app_package" and "app_uid" extras. Older versions fall back to the app details
            // page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity!!.applicationContext.packageName)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                intent.putExtra("app_package", activity!!.applicationContext.packageName)
                intent.putExtra("app_uid", activity!!.applicationContext.applicationInfo.uid)
            } else {
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.data = Uri.parse("package:" + activity!!.applicationContext.packageName)
            }
            // REQUEST_APP_DETAILS makes onActivityResult rerun setupview after the user returns,
            // so the notification status label matches the new settings.
            startActivityForResult(intent, REQUEST_APP_DETAILS)
            it.isEnabled = true
        }
        view.findViewById<TextView>(R.id.noti_txt).setOnClickListener {
            it.isEnabled = false
            // Below Android 8.0 this tap does nothing, because there are no notification channels
            // to list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager = activity!!.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val channels = notificationManager.notificationChannels
                // The channel names are joined with ", " twice: once in the line about turning
                // notifications on, and once in the line about raising their importance.
                var msg = "เปิดการแจ้งเตือน \n" + channels.map {
                    it.name
                }.joinToString(", ")
                msg += "\n\nตั้งค่าระดับความสำคัญของ " + channels.map {
                    it.name
                }.joinToString(", ") + " เป็น \"ฉุกเฉิน\" "
                Center.showMessage(activity!!, msg)
            }
            it.isEnabled = true
        }

        when {
            // The auto-start row is visible only for the manufacturers named in these branches;
            // every other device hides it, and the tour then skips that target.
            Build.MANUFACTURER.equals("xiaomi", ignoreCase = true) -> {
                view.findViewById<RelativeLayout>(R.id.auto_row).visibility = View.VISIBLE
            }
            Build.MANUFACTURER.equals("xiaomi", ignoreCase = true) -> {
                view.findViewById<RelativeLayout>(R.id.auto_row).visibility = View.VISIBLE
            }
            Build.MANUFACTURER.equals("oppo", ignoreCase = true) -> {
                view.findViewById<RelativeLayout>(R.id.auto_row).visibility = View.VISIBLE
            }
            Build.MANUFACTURER.equals("vivo", ignoreCase = true) -> {
                view.findViewById<RelativeLayout>(R.id.auto_row).visibility = View.VISIBLE
            }
            Build.MANUFACTURER.equals("letv", ignoreCase = true) -> {
                view.findViewById<RelativeLayout>(R.id.auto_row).visibility = View.VISIBLE
            }
            Build.MANUFACTURER.equals("honor", ignoreCase = true) -> {
                view.findViewById<RelativeLayout>(R.id.auto_row).visibility = View.VISIBLE
            }
            else -> {
                view.findViewById<RelativeLayout>(R.id.auto_row).visibility = View.GONE
            }
        }
        view.findViewById<TextView>(R.id.auto_txt).text = "Auto Start"

        // The manufacturer check is repeated here to choose the vendor screen. If the intent
        // resolves to no activity, nothing opens, and any exception from the launch is swallowed.
        view.findViewById<RelativeLayout>(R.id.auto_row).setOnClickListener {
            it.isEnabled = false
            try {
                val intent = Intent()
                val manufacturer = Build.MANUFACTURER
                if ("xiaomi".equals(manufacturer, ignoreCase = true)) {
                    intent.component = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
                } else if ("oppo".equals(manufacturer, ignoreCase = true)) {
                    intent.component = ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")
                } else if ("vivo".equals(manufacturer, ignoreCase = true)) {
                    intent.component = ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
                } else if ("letv".equals(manufacturer, ignoreCase = true)) {
                    intent.component = ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity")
                } else if ("honor".equals(manufacturer, ignoreCase = true)) {
                    intent.component = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
                }
                // MATCH_DEFAULT_ONLY limits the check to activities that accept an implicit
                // default launch. A component missing on this device gives an empty list.
                if (activity!!.applicationContext.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size > 0) {
                    startActivityForResult(intent, 99)
                }
            } catch (e: Exception) {

            }
            it.isEnabled = true
        }
    }


    /**
     * Starts two separate background tasks, so showing the progress dialog and checking the
     * password are not ordered against each other. The callback fills the screen from item.
     */
    fun load(callback: () -> Unit) {
        doAsync {
            uiThread {
                progressDialog?.show()
            }
        }
        doAsync {
            // Center.checkPassword gets two lambdas. The first fetches the dashboard, and the
            // second clears the stored login and opens MainActivity.
            Center.checkPassword(activity!!.applicationContext, {
                // If the fragment is already detached, the dialog is only hidden and no request is
                // made, because every later step needs activity.
                if (activity == null) {
                    doAsync {
                        uiThread {
                            progressDialog?.hide()
                        }
                    }
                } else {
                    // A missing stored user id is sent to the API as "0".
                    val userId = Center.getUserIdLogin(activity!!.applicationContext) ?: "0"
                    val request = ApiInterface.Factory.getClient().getDashboard(userId)
                    // The callback also runs on a network failure or an unsuccessful response, so
                    // the labels are redrawn from whatever item held before.
                    request.enqueue(object : Callback<DashboardBean> {
                        override fun onFailure(call: Call<DashboardBean>, t: Throwable) {
                            callback.invoke()
                            Log.e("feed_network", t.message.toString())
                        }

                        override fun onResponse(call: Call<DashboardBean>, response: Response<DashboardBean>) {
                            val feedBeen = response.body()
                            if (feedBeen == null || !response.isSuccessful) {
                                callback.invoke()
                            } else {
                                // When the API reports an error, only its message is shown. item
                                // is not changed, and the callback that dismisses the dialog is
                                // not run on this path.
                                if (feedBeen.isError) {
                                    Center.showMessage(activity!!,feedBeen.message)
                                } else {
                                    item = feedBeen.obj
                                    callback.invoke()
                                }
                            }
                        }
                    })
                }
            }, {
                doAsync {
                    uiThread {
                        progressDialog?.dismiss()
                    }
                }
                // Clearing the login before starting MainActivity and finishing the host sends the
                // user back to the entry screen.
                Center.clearLogin(activity!!.applicationContext)
                val intent = Intent(activity!!.applicationContext, MainActivity::class.java)
                startActivity(intent)
                activity!!.finish()
            })
        }
    }


    /**
     * Sets every translatable label from Center resources, plus the notification status text. It
     * is safe to call again and is rerun from onActivityResult.
     */
    fun setupview(view: View) {
        view.findViewById<TextView>(R.id.das2).text =
            Center.getResource(activity!!.applicationContext, "change_password")
        view.findViewById<TextView>(R.id.das3).text =
            Center.getResource(activity!!.applicationContext, "recent")
        view.findViewById<TextView>(R.id.das4).text =
            Center.getResource(activity!!.applicationContext, "call_send_car")
        view.findViewById<TextView>(R.id.das5).text =
            Center.getResource(activity!!.applicationContext, "call_send_ship")
        view.findViewById<TextView>(R.id.das6).text =
            Center.getResource(activity!!.applicationContext, "your_balance")
        view.findViewById<TextView>(R.id.das7).text =
            Center.getResource(activity!!.applicationContext, "cash_cn")
        view.findViewById<TextView>(R.id.das8).text =
            Center.getResource(activity!!.applicationContext, "point")
        view.findViewById<TextView>(R.id.name).text =
            Center.getResource(activity!!.applicationContext, "employee_edit")
        view.findViewById<TextView>(R.id.das9).text =
            Center.getResource(activity!!.applicationContext, "change_language")
        view.findViewById<TextView>(R.id.das10).text =
            Center.getResource(activity!!.applicationContext, "agreement")
        view.findViewById<TextView>(R.id.das11).text =
            Center.getResource(activity!!.applicationContext, "contact_us")
        view.findViewById<TextView>(R.id.noti_txt).text =
            "การแจ้งเตือน ?"
        view.findViewById<Button>(R.id.mdhout).text =
            Center.getResource(activity!!.applicationContext, "logout")

        // The status label shows one fixed Thai string when every channel is enabled and another
        // when any channel is not.
        if (isNotificationChannelEnabledAll()) {
            view.findViewById<TextView>(R.id.noti_status).text =
                "เปิดการแจ้งเตือนแล้ว"
        } else {
            view.findViewById<TextView>(R.id.noti_status).text =
                "ปิดการแจ้งเตือนแล้ว"
        }
    }

    /**
     * Called once the scroll view has reached its end. The tour is marked as seen before the
     * version check, so devices below Android 8.0 never see it and are not asked again.
     */
    fun startSpotlight(_view: View) {
        if (Build.VERSION.SDK_INT >= 23) {
            // replaces the listener from setSpotlight so the tour is not started again
            _view.findViewById<NestedScrollView>(R.id.mScroll).setOnScrollChangeListener(View.OnScrollChangeListener { v, x, y, oldX, oldY ->
            })
        }

        Center.saveFirstTimeAccount(activity!!.applicationContext)

        // The tour explains notification channels, which exist only from Android 8.0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val targets = ArrayList<CustomTarget>()

        val notificationManager = activity!!.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channels = notificationManager.notificationChannels

        // Same channel text as the noti_txt handler, but with extra line breaks to fit the
        // overlay.
        var msg: String
        msg = "เปิดการแจ้งเตือน \n" + channels.map {
            it.name
        }.joinToString(", ")
        msg += "\n\nตั้งค่าระดับความสำคัญของ \n" + channels.map {
            it.name
        }.joinToString(", ") + "\nเป็น \"ฉุกเฉิน\" "


        val dm = DisplayMetrics()
        val windowManager = activity!!.windowManager

        windowManager.defaultDisplay.getMetrics(dm)
        val layoutInflater = layoutInflater

        val customTarget = Center.getCustomTargetForFragment(layoutInflater, null, _view.findViewById<RelativeLayout>(R.id.noti_row), dm)
        customTarget.findViewById<TextView>(R.id.custom_text).text = msg
        // The overlay text is moved up by 175 dp; on a screen with density 2.0 that is 350 pixels.
        customTarget.findViewById<TextView>(R.id.custom_text).y = customTarget.findViewById<TextView>(R.id.custom_text).y - (dm.density * 175)
        // The rounded rectangle takes the row's measured height and width with a corner value of
        // 25, so these values are valid only after layout.
        targets.add(CustomTarget.Builder(activity!!)
            .setShape(RoundedRectangle(_view.findViewById<RelativeLayout>(R.id.noti_row).height.toFloat(), _view.findViewById<RelativeLayout>(R.id.noti_row).width.toFloat(), 25.0f))
            .setOverlay(customTarget)
            .setPoint(_view.findViewById<RelativeLayout>(R.id.noti_row))
            .build())

        // The Spotlight instance is built before the targets are added so the close-button
        // listeners below can call closeSpotlight on it.
        val spotlight: Spotlight = Spotlight.with(activity!!)
            .setOverlayColor(R.color.background)
            .setDuration(50L)
            .setAnimation(DecelerateInterpolator(2f))

        // A second target for the auto-start row is added only when setupEvents made that row
        // visible for this manufacturer.
        if (_view.findViewById<RelativeLayout>(R.id.auto_row).visibility == View.VISIBLE) {
            val customTarget2 = Center.getCustomTargetForFragment(layoutInflater, null, _view.findViewById<RelativeLayout>(R.id.auto_row), dm)
            customTarget2.findViewById<TextView>(R.id.custom_text).text = Center.getResource(activity!!.applicationContext, "open_auto_start")
            // This text is raised by 100 dp, less than the first target's 175 dp.
            customTarget2.findViewById<TextView>(R.id.custom_text).y = customTarget2.findViewById<TextView>(R.id.custom_text).y - (dm.density * 100)
            targets.add(CustomTarget.Builder(activity!!)
                .setShape(RoundedRectangle(_view.findViewById<RelativeLayout>(R.id.auto_row).height.toFloat(), _view.findViewById<RelativeLayout>(R.id.auto_row).width.toFloat(), 25.0f))
                .setOverlay(customTarget2)
                .setPoint(_view.findViewById<RelativeLayout>(R.id.auto_row))
                .build())

            customTarget2.findViewById<Button>(R.id.close_spotlight).setOnClickListener {
                isSkip = true
                spotlight.closeSpotlight()
            }
        }

        // A touch outside a target also closes the tour, but only the close buttons set isSkip.
        spotlight.setTargets(targets)
            .setClosedOnTouchedOutside(true)
        spotlight.start()

        customTarget.findViewById<Button>(R.id.close_spotlight).setOnClickListener {
            isSkip = true
            spotlight.closeSpotlight()
        }
    }

    /**
     * Does nothing once Center reports the account screen was already seen. Otherwise it waits for
     * layout, scrolls to the notification row, and starts the tour when the scroll view reaches
     * its bottom.
     */
    private fun setSpotlight(_view: View?) {
        if(_view == null){
            return
        }
        if(Center.isFirstTimeAccount(activity!!.applicationContext)) {
            // post delays this until after layout, so the row offsets and measured heights read
            // below are no longer zero.
            _view.post(object : Runnable {
                override fun run() {
                    val notiRow = _view.findViewById<RelativeLayout>(R.id.noti_row)
                    // The row sits two levels inside the scroll content, so its grandparent's top
                    // plus its own top gives its offset in the content.
                    _view.findViewById<NestedScrollView>(R.id.mScroll).smoothScrollTo(0, (notiRow.parent.parent as View).top + notiRow.top)
                    val scroll = _view.findViewById<NestedScrollView>(R.id.mScroll)
                    // The bottom is reached when scrollY equals the content height minus the
                    // viewport height. For example, a 1000 px viewport over 1600 px of content
                    // reaches it at 600. Short content starts the tour at once.
                    if (scroll.scrollY == kotlin.math.abs(scroll.measuredHeight - scroll.getChildAt(0).measuredHeight)) {
                        startSpotlight(_view)
                    }
                    // Scroll listeners on View need API 23, so on older devices only the immediate
                    // check above can start the tour.
                    if (Build.VERSION.SDK_INT >= 23) {
                        _view.findViewById<NestedScrollView>(R.id.mScroll).setOnScrollChangeListener(object : View.OnScrollChangeListener {
                            override fun onScrollChange(
                                v: View?,
                                scrollX: Int,
                                scrollY: Int,
                                oldScrollX: Int,
                                oldScrollY: Int
                            ) {
                                if (v == null) return
                                if (v is NestedScrollView) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        // The first-time flag is checked on each scroll event.
                                        // startSpotlight also swaps in an empty listener, so
                                        // reaching the bottom again doesn't restart the tour.
                                        if (Center.isFirstTimeAccount(activity!!.applicationContext)) {
                                            if (scrollY == kotlin.math.abs(v.measuredHeight - v.getChildAt(0).measuredHeight)) {
                                                startSpotlight(_view)
                                            }
                                        }
                                    }
                                }
                            }
                        })
                    }
                }
            })
        }

    }

    /**
     * On Android 8.0 and later it is true only if no channel has IMPORTANCE_NONE. An app with no
     * channels counts as enabled, and the app-wide switch is not consulted on that branch.
     */
    private fun isNotificationChannelEnabledAll(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = activity!!.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            return notificationManager.notificationChannels.all { it.importance != NotificationManager.IMPORTANCE_NONE }
        } else {
            // Before channels existed, only the app-wide notification switch is checked.
            return NotificationManagerCompat.from(activity!!.applicationContext).areNotificationsEnabled()
        }

    }

    /**
     * On Android 8.0 and later, an empty id or app notifications being off both give false.
     * Otherwise the result is whether the named channel's importance is above IMPORTANCE_NONE.
     */
    fun isNotificationChannelEnabled(channelId: String): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (TextUtils.isEmpty(channelId)) {
                return false
            }
            val notificationManager = activity!!.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (notificationManager.areNotificationsEnabled()) {
                return notificationManager.getNotificationChannel(channelId).importance != NotificationManager.IMPORTANCE_NONE
            }
            false
        } else {
            NotificationManagerCompat.from(activity!!.applicationContext).areNotificationsEnabled()
        }
    }

    /**
     * Only the language and app-details request codes are handled. The language labels are redrawn
     * only on RESULT_OK, while the return from settings always redraws if the view still exists.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == START_ACTIVITY_LANGUAGE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK ) {
                setupview(view!!)
            }
        } else if (requestCode == REQUEST_APP_DETAILS) {
            if (getView() != null) {
                setupview(view!!)
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        /**
         * Both codes differ from the 99 used by the other launches, so those results fall through
         * to super unhandled.
         */
        const val START_ACTIVITY_LANGUAGE_REQUEST_CODE = 0
        const val REQUEST_APP_DETAILS = 1
    }
}
