/*
 * Central helper object whose companion holds process-wide state and the helpers around it. One
 * part is cached notification counts, set by setNotification and read by cash, cart, order,
 * payment and getNotification. Another is a rate table whose values setRate overwrites and the
 * getRate helpers parse. A third is the permitted menu list that setMenu rebuilds and
 * checkPermission searches. The other helpers store settings, login rows and recent items through
 * a DatabaseAdapter opened inside each call, queue API calls with callback objects, format numbers
 * and baht amounts, and build dialogs, spotlight overlays and date/time pickers.
 */
package com.welnovo.android.config

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.bumptech.glide.Glide
import com.google.firebase.iid.FirebaseInstanceId
import com.welnovo.android.R
import com.welnovo.android.apisend.SendPasswordCheck
import com.welnovo.android.apisend.SendToken
import com.welnovo.android.database.DatabaseAdapter
import com.welnovo.android.database.Recent
import com.welnovo.android.database.SettingDatabase
import com.welnovo.android.database.UserLogin
import com.welnovo.android.models.MenuItem
import com.welnovo.android.models.NotificationBean
import com.welnovo.android.models.NotificationItem
import com.welnovo.android.models.ResourceData
import com.welnovo.android.models.ResponseStringListBean
import com.welnovo.android.models.Setting
import com.welnovo.android.models.SettingItem
import com.welnovo.android.models.User
import com.welnovo.android.network.ApiInterface

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

import kotlin.math.floor
import kotlin.math.pow

class Center {
    companion object {
        /**
         * Last counts bean given to setNotification; while it is null every reader below returns
         * "" or 0.
         */
        private var notificationBean: NotificationBean? = null
        var lang = LANGUAGE.th
        /**
         * Rate items rebuilt from scratch by each setRate call; setRate returns this same list
         * object.
         */
        private var _rate = mutableListOf<SettingItem>()
        /**
         * Catalog of the four known rate keys, each starting with value "0". setRate writes server
         * values into these items in place, so the getRate helpers always read the latest value
         * received.
         */
        private var mRate = mapOf(
            "rate_order" to SettingItem("rate_order", R.drawable.shopping_order, "rate_order", "0"),
            "rate_alipay" to SettingItem("rate_alipay", R.drawable.alipay, "rate_alipay", "0"),
            "exchange_rate" to SettingItem("exchange_rate", R.drawable.alipay, "exchange_rate", "0"),
            "rate_transfer" to SettingItem("rate_transfer",R.drawable.yuan, "rate_transfer", "0")
        )

        /**
         * Parses the stored value of this key, falling back to 0.0 when it is missing or not
         * numeric (e.g. "abc" gives 0.0). The three getters below work the same way for their own
         * keys.
         */
        fun getRateTransfer():Double{
            return mRate["rate_transfer"]?.value?.toDoubleOrNull() ?: 0.0
        }

        fun getExchangeRate():Double{
            return mRate["exchange_rate"]?.value?.toDoubleOrNull() ?: 0.0
        }

        fun getRateOrder():Double{
            return mRate["rate_order"]?.value?.toDoubleOrNull() ?: 0.0
        }

        fun getRateAlipay():Double{
            return mRate["rate_alipay"]?.value?.toDoubleOrNull() ?: 0.0
        }

        /**
         * Menu items allowed by the last setMenu call, in sorted order; empty until setMenu runs.
         */
        private var _menu = mutableListOf<MenuItem>()

        /**
         * Catalog of every menu key the app knows. A server resource becomes a menu item only when
         * its name matches a key here, and the number given here is copied into that item.
         */
        private var mMenu = mapOf(
            // order menu item
            "line_notify" to MenuItem(0, R.drawable.line_logo, "line_notify"),
            "order" to MenuItem(1, R.drawable.shopping_order, "order"),
            "payment" to MenuItem(2, R.drawable.transit, "payment"),
            "export" to MenuItem(3, R.drawable.trolley, "export"),
            "tracking" to MenuItem(4, R.drawable.tracking, "tracking"),
            "refill" to MenuItem(5, R.drawable.moneybox, "refill"),
            "transfer" to MenuItem(6, R.drawable.yuan, "transfer"),
            "alipay" to MenuItem(7, R.drawable.alipay, "alipay"),
            "lost_package" to MenuItem(8, R.drawable.cart_clear, "lost_package"),
            "taobao" to MenuItem(9, R.drawable.cash_in_hand, "taobao"),
            "balance" to MenuItem(10, R.drawable.bank, "balance"),
            "point" to MenuItem(11, R.drawable.medal, "point"),
            "goodsconfirm" to MenuItem(12, R.drawable.search_folder, "goodsconfirm"),
            "notice" to MenuItem(13, R.drawable.commercial, "notice"),
            "mall" to MenuItem(14, R.drawable.shopping_bag, "mall"),
            "map" to MenuItem(98, R.drawable.map, "map"),
            "instruction" to MenuItem(99, R.drawable.instructions, "instruction")
        )

        /**
         * Formats with grouping separators and a fixed number of decimals in the default locale,
         * e.g. 1234.5 with digits 2 gives "1,234.50".
         */
        fun Double.format(digits:Int): String {
            return String.format("%,.${digits}f", this)
        }


        /**
         * Same pattern for BigDecimal; %f formats the BigDecimal directly, without first turning
         * it into a Double.
         */
        fun BigDecimal.format(digits:Int): String {
            return String.format("%,.${digits}f", this)
        }

        /**
         * True only when the last setMenu kept an item with this name, so it returns false before
         * setMenu has run and for catalog entries marked isComing.
         */
        fun checkPermission(key: String): Boolean {
            return _menu.any { it.name == key }
        }

        /**
         * Sends the stored user id and password for checking; with no stored login both are sent
         * as empty strings. The reply is handled later, off this call, by CheckPasswordCallback,
         * which receives fail first and callback second.
         */
        fun checkPassword(context: Context, callback: (() -> Unit)?, fail: (() -> Unit)?) {
            val userlogin = getLogin(context)
            var userid: String = userlogin?.userid ?: ""
            var password: String = userlogin?.password ?: ""
            val sendPasswordCheck = SendPasswordCheck(
                userid,
                password
            )
            ApiInterface.Factory.getClient().getPasswordCheck(data = sendPasswordCheck)
                .enqueue(
                    CheckPasswordCallback(fail, callback)
                )
        }

        /**
         * Below Honeycomb only the older text ClipboardManager exists; from Honeycomb on, the text
         * is wrapped in a plain-text ClipData labelled "Copied Text".
         */
        fun copyText(context: Context, text: String?) {
            val sdk = Build.VERSION.SDK_INT
            if (sdk < Build.VERSION_CODES.HONEYCOMB) {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.text.ClipboardManager
                clipboard.setText(text)
            } else {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                val clip = android.content.ClipData
                    .newPlainText("Copied Text", text)
                clipboard.setPrimaryClip(clip)
            }
        }

        /**
         * Shows a small "Copy Success" dialog with a transparent window background and closes it
         * on its own.
         */
        fun showDialogCopy(activity: FragmentActivity, context: Context) {
            val copyDialog = LayoutInflater.from(context).inflate(R.layout.dialog_copy, null, false)
            val dialog = Dialog(activity)
            dialog.setContentView(copyDialog)
            dialog.findViewById<TextView>(R.id.cc1).text = "Copy Success"
            dialog.findViewById<ImageView>(R.id.oc1).setImageResource(R.drawable.easy_filled)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()
            // A non-daemon Timer named "autoClose" runs once after 500 ms on the timer's own
            // thread and dismisses the dialog.
            Timer("autoClose", false).schedule(object : TimerTask() {
                override fun run() {
                    dialog.dismiss()
                }
            }, 500)
        }


        /**
         * Returns the text of the first clip item, or "" when there is no primary clip or it has
         * no text.
         */
        fun getCopyText(context: Context): String {
            val sdk = Build.VERSION.SDK_INT
            if (sdk < Build.VERSION_CODES.HONEYCOMB) {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.text.ClipboardManager
                return clipboard.text.toString()
            } else {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                return clipboard.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
            }
        }

        /**
         * Decides whether resources should be downloaded again, using a stored timestamp of minute
         * precision. With no timestamp it stores the current time and returns true. Otherwise it
         * returns true and stores a new timestamp only when more hours than the limit have passed.
         * Example with the default limit: 5 hours gives true and a new stamp, while 3 hours gives
         * false and leaves the stamp as it is.
         */
        fun isLoadResource(context: Context): Boolean {
            val cDate = Calendar.getInstance()
            val dbAdapter = DatabaseAdapter(context)
            val lastLoad = dbAdapter.getSetting("load_resource_date")
            if(lastLoad == null){
                val time = SimpleDateFormat("dd/MM/yyyy HH:mm").format(cDate.time)
                dbAdapter.saveSetting(SettingDatabase(key = "load_resource_date", value = time))
                dbAdapter.disConnection()
                return true
            } else {
                val oldDate = SimpleDateFormat("dd/MM/yyyy HH:mm").parse(lastLoad.value)
                val diff = cDate.time.time - oldDate.time
                // Milliseconds divided by 3,600,000 give fractional hours, e.g. 9,000,000 ms is
                // 2.5 hours.
                val hours = diff.toDouble() / 3600000
                // The limit comes from the resource table; an empty or non-numeric value falls
                // back to 4 hours.
                val limit = getResource(context, "load_resource_limit").toDoubleOrNull() ?: 4.0
                // Strictly greater, so an elapsed time equal to the limit still returns false.
                var valueResult = hours > limit

                if(valueResult) {
                    val time = SimpleDateFormat("dd/MM/yyyy HH:mm").format(cDate.time)
                    dbAdapter.saveSetting(SettingDatabase(key = "load_resource_date", value = time))
                }
                dbAdapter.disConnection()
                return valueResult

            }
        }

        /**
         * True while no "first_time" row exists; only the presence of the row counts, never its
         * value.
         */
        fun isFirstTimeApp(context: Context): Boolean {
            val dbAdapter = DatabaseAdapter(context)
            val value = dbAdapter.getSetting("first_time")
            dbAdapter.disConnection()
            return value == null
        }

        /**
         * Writes the "first_time" row that makes isFirstTimeApp return false from then on.
         */
        fun saveFirstTimeApp(context: Context) {
            val dbAdapter = DatabaseAdapter(context)
            dbAdapter.saveSetting(SettingDatabase(key = "first_time", value = "1"))
        }

        /**
         * Same presence check as isFirstTimeApp, for the flag written by
         * saveFirstCreateNotificationChannel.
         */
        fun isFirstCreateNotificationChannel(context: Context): Boolean {
            val dbAdapter = DatabaseAdapter(context)
            val value = dbAdapter.getSetting("first_create_notification_channel")
            dbAdapter.disConnection()
            return value == null
        }

        /**
         * Only a stored "1" means never show; a stored "0" or no row gives false.
         */
        fun getNeverShowInstructionFirst(context: Context): Boolean {
            val dbAdapter = DatabaseAdapter(context)
            val value = dbAdapter.getSetting("never_show_instruction_first")
            dbAdapter.disConnection()
            return value != null && value.value == "1"
        }

        /**
         * In-memory flag that showInstruction's OK button sets before dismissing; nothing in this
         * object sets it back to false, so it lasts for the life of the process.
         */
        var isShowInstructionAlready = false
        /**
         * Stores "1" or "0" so that getNeverShowInstructionFirst can tell an explicit false from a
         * missing row.
         */
        fun saveNeverShowInstructionFirst(context: Context, isNeverShow: Boolean) {
            val dbAdapter = DatabaseAdapter(context)
            dbAdapter.saveSetting(SettingDatabase(key = "never_show_instruction_first", value = if (isNeverShow) "1" else "0"))

        }

        fun saveFirstCreateNotificationChannel(context: Context) {
            val dbAdapter = DatabaseAdapter(context)
            dbAdapter.saveSetting(SettingDatabase(key = "first_create_notification_channel", value = "1"))
        }

        /**
         * True until saveFirstTimeAccount has written the "first_time_account" row.
         */
        fun isFirstTimeAccount(context: Context): Boolean {
            val dbAdapter = DatabaseAdapter(context)
            val value = dbAdapter.getSetting("first_time_account")
            dbAdapter.disConnection()
            return value == null
        }

        fun saveFirstTimeAccount(context: Context) {
            val dbAdapter = DatabaseAdapter(context)
            dbAdapter.saveSetting(SettingDatabase(key = "first_time_account", value = "1"))
        }

        /**
         * Reads the current Firebase token, using "" when it has none, and passes it on to the
         * three-argument overload.
         */
        fun saveToken(context: Context, action: String) {
            if (FirebaseInstanceId.getInstance() != null) {
                val pref = FirebaseInstanceId.getInstance()
                val token: String = pref.token ?: ""
                saveToken(context, action, token)
            }
        }

        /**
         * Uses "0" as the user id when no login is stored; the request is queued and its reply
         * goes to SaveTokenCallback.
         */
        fun saveToken(context: Context, action: String, token: String) {
            val id = getUserIdLogin(context) ?: "0"
            val sendToken = SendToken(
                id,
                action,
                token
            )
            ApiInterface.Factory.getClient().saveToken(data = sendToken).enqueue(SaveTokenCallback())
        }

        /**
         * Stores the enum's toString form under "lang".
         */
        fun saveLang(context: Context, lang: LANGUAGE) {
            val settingDb = SettingDatabase(key = "lang", value = lang.toString())
            val dbAdapter = DatabaseAdapter(context)
            dbAdapter.saveSetting(settingDb)
            dbAdapter.disConnection()
        }

        /**
         * Returns the raw "lang" row, or null if saveLang has never run; the caller turns it back
         * into a LANGUAGE.
         */
        fun getLang(context: Context): SettingDatabase? {
            val dbAdapter = DatabaseAdapter(context)
            val value =  dbAdapter.getSetting("lang")
            dbAdapter.disConnection()
            return value
        }

        /**
         * Replaces the whole cached bean; every count reader below reads from it.
         */
        fun setNotification(data: NotificationBean) {
            notificationBean = data
        }

        /**
         * Members of NotificationItem, found by reflection once when the companion is initialised
         * and reused by every getNotification call.
         */
        private val propertyNotificationItem = NotificationItem::class.members
        /**
         * Looks up a member of NotificationItem by name and calls it on the cached bean's obj. The
         * result is parsed as an Int and returned only when it is positive. For example, an order
         * value of "3" returns "3", while "0", a non-numeric value or an unknown name all return
         * "", which lets callers hide an empty badge.
         */
        fun getNotification(name: String): String {
            if (notificationBean == null) return ""
            var returnValue = ""
            val isCan = propertyNotificationItem.firstOrNull { c -> c.name == name } != null
            if (isCan) {
                val property = propertyNotificationItem.firstOrNull { c -> c.name == name }
                // A null result turns into the text "null" here, which toIntOrNull maps to 0.
                val value = property?.call(notificationBean?.obj).toString().toIntOrNull() ?: 0
                if (value > 0) {
                    returnValue = value.toString()
                }
            }
            return returnValue
        }

        /**
         * Badge total of orders plus payments; the cart count is not included.
         */
        fun badgeAll(): Int {
            return order() + payment()
        }



        /**
         * A non-numeric string is stored as given. A numeric one is stored in grouped two-decimal
         * form, e.g. "1234.5" becomes "1,234.50". Nothing happens when no bean or obj is cached.
         */
        fun setCash(cash: String) {
            if (cash.toDoubleOrNull() == null) {
                notificationBean?.let {
                    it.obj?.cash = cash
                }
            } else {
                notificationBean?.let {
                    it.obj?.cash = (cash.toDoubleOrNull() ?: 0.0).format(2)
                }
            }
        }

        /**
         * Returns the cached cash text as stored by setCash or the bean, or "" when there is none.
         */
        fun cash(): String {
            return notificationBean?.obj?.cash ?: ""
        }

        /**
         * This and the two readers below parse their count, giving 0 when it is missing or not
         * numeric.
         */
        fun cart(): Int {
            return notificationBean?.obj?.cart?.toIntOrNull() ?: 0
        }
        fun order(): Int {
            return notificationBean?.obj?.order?.toIntOrNull() ?: 0
        }

        fun payment(): Int {
            return notificationBean?.obj?.payment?.toIntOrNull() ?: 0
        }

        /**
         * Multiplies the three sizes and the amount, divides by 1,000,000 and cuts to four
         * decimals. Example: 100 × 100 × 100 with amount 3 gives 1,000,000 / 1,000,000 × 3 = 3.0.
         */
        fun calCubic(w: Double, l: Double, h: Double, amount: Int): Double {
            return decimal(((((w * l * h) / 1000000) * amount)), 4)
        }

        fun adjustUrlImage(url: String?): String? {
            var newUrl = url
            newUrl?.let {
                if (it.contains("//") && !it.contains("http")) {
                    newUrl = "http:"  + it
                }
            }
            return newUrl
        }

        /**
         * Rebuilds the permitted menu from server resources. It keeps only names found in mMenu
         * whose catalog entry is not marked isComing. Each item takes its number, image and name
         * from the catalog and its label from the resource. The same _menu object is returned, so
         * a later call changes the list the caller already holds.
         */
        fun setMenu(resources: List<ResourceData>): List<MenuItem> {
            _menu.clear()
            resources.forEach {
                val mMenuItem = mMenu.get(it.name)
                if (mMenuItem != null && mMenuItem.isComing != true) {
                    _menu.add(MenuItem(mMenuItem.no, mMenuItem.image, mMenuItem.name, it.resource, mMenuItem.isComing))
                }
            }
            // Lists of size 0 or 1 are already in order, so sorting is skipped for them.
            if (_menu.size > 1) {
                _menu.sortWith(MenuSortComparator())
            }
            return _menu
        }

        /**
         * For each server setting whose key is in mRate, the catalog value is overwritten even
         * when the resource label is null. Only settings that have a label are added to the
         * returned _rate list, which keeps the catalog image and takes the server value and label.
         */
        fun setRate(resources: List<Setting>): List<SettingItem> {
            _rate.clear()
            resources.forEach {
                val setting = mRate.get(it.key)
                setting?.value =  it.value
                if (setting != null && it.resource != null) {
                    _rate.add(
                        SettingItem(
                            key = setting.key,
                            value = it.value,
                            name = it.resource,
                            image = setting.image!!
                        )
                    )
                }
            }
            return _rate
        }

        /**
         * Truncates toward negative infinity rather than rounding. For example, 1.23456 with 2
         * places gives floor(123.456) / 100 = 1.23, and -1.231 gives floor(-123.1) / 100 = -1.24.
         */
        fun decimal(num: Double, places: Int): Double {
            val multiplier = 10.0.pow(places.toDouble())
            return floor(num * multiplier) / multiplier
        }

        /**
         * Returns the stored text for this resource key, or "" when there is no row, so callers
         * must treat "" as not found.
         */
        fun getResource(_context: Context, name: String): String {
            val dbAdapter = DatabaseAdapter(_context)
            val value =  dbAdapter.resourceQuery(name)
            dbAdapter.disConnection()
            return value?.resource ?: ""
        }

        /**
         * Saves one recent entry, then closes the adapter.
         */
        fun saveRecent(_context: Context, data: Recent) {
            val dbAdapter = DatabaseAdapter(_context)
            dbAdapter.saveRecent(data)
            dbAdapter.disConnection()
        }

        /**
         * Returns the adapter's list of recent entries, read before the connection is closed.
         */
        fun getRecent(_context: Context): ArrayList<Recent> {
            val dbAdapter = DatabaseAdapter(_context)
            val value =  dbAdapter.getRecent()
            dbAdapter.disConnection()
            return value
        }

        /**
         * Puts the baht sign and a space before text that is already formatted.
         */
        fun baht(value: String): String {
            return "฿ ${value}"
        }

        /**
         * Formats the number with grouping and two decimals first, e.g. 1500.0 gives "฿ 1,500.00".
         */
        fun baht(value: Double): String {
            return "฿ ${value.format(2)}"
        }

        fun format(value: Double): String  {
            return value.format(2)
        }

        fun formatWithDigit(value: Double, digits: Int): String {
            return value.format(digits)
        }

        fun formatWithDigit(value: BigDecimal, digits: Int): String {
            return value.format(digits)
        }

        /**
         * Sends the token with action "0" before deleting the login row. saveToken reads the user
         * id at once, before the request is queued, so it still finds the stored id; after the
         * delete it would send "0".
         */
        fun clearLogin(_context: Context) {
            val pref = FirebaseInstanceId.getInstance()
            val token: String = pref.token ?: ""
            saveToken(_context, "0", token)
            val dbAdapter = DatabaseAdapter(_context)
            dbAdapter.userloginDelete()
            dbAdapter.disConnection()
        }

        /**
         * Stores the user's fields in one login row; the getUserlogin result is not used.
         */
        fun saveLogin(_context: Context, user: User) {
            val dbAdapter = DatabaseAdapter(_context)
            dbAdapter.userloginSave(user.id, user.username, user.password, user.role, user.name, user.address, user.phone)
            dbAdapter.getUserlogin()
            dbAdapter.disConnection()
        }

        fun getLogin(_context: Context): UserLogin? {
            val dbAdapter = DatabaseAdapter(_context)
            val value =  dbAdapter.getUserlogin()
            dbAdapter.disConnection()
            return value
        }

        @Throws(Exception::class)
        fun saveLogin(_context: Context, user: UserLogin) {
            val dbAdapter = DatabaseAdapter(_context)
            var decrypt = CipherConversion.decrypt(user.password)
            dbAdapter.userloginSave(user.userid, decrypt, user.password, user.role, user.name, user.address, user.phone)
            dbAdapter.disConnection()
        }

        /**
         * Returns "0" when the database file cannot be opened; otherwise it returns whatever the
         * adapter gives, which callers still default to "0" when it is null.
         */
        fun getUserIdLogin(_context: Context): String? {
            var value: String?
            try {
                val dbAdapter = DatabaseAdapter(_context)
                value =  dbAdapter.getUserIdLogin()
                dbAdapter.disConnection()
            } catch (e: SQLiteCantOpenDatabaseException) {
                value = "0"
            }

            return value
        }

        /**
         * Maps a status code to a badge background; "2" and "3" share the success shape, and any
         * other code gets the inverse shape.
         */
        fun getStatus(status: String): Int {
            return when (status) {
                "0" -> R.drawable.shape_status_danger
                "1" -> R.drawable.shape_status_info
                "2" -> R.drawable.shape_status_success
                "3" -> R.drawable.shape_status_success
                else -> R.drawable.shape_status_inverse
            }
        }

        /**
         * Colour version of getStatus, with the same codes and the same fallback.
         */
        fun getStatusColor(status: String): Int {
            return when (status) {
                "0" -> R.color.colorStatusDander
                "1" -> R.color.colorStatusInfo
                "2" -> R.color.colorStatusSuccess
                "3" -> R.color.colorStatusSuccess
                else -> R.color.colorStatusInverse
            }
        }

        /**
         * Order statuses use their own mapping: compared with getStatus, "0" and "1" are swapped,
         * and "-1" is listed on its own.
         */
        fun getStatusOrder(status: String): Int {
            return when (status) {
                "0" -> R.drawable.shape_status_info
                "1" -> R.drawable.shape_status_danger
                "2" -> R.drawable.shape_status_success
                "3" -> R.drawable.shape_status_success
                "-1" -> R.drawable.shape_status_inverse
                else -> R.color.colorStatusInverse
            }
        }

        /**
         * "1" and "0" pick the two shipping icons; any other value gets the neutral status shape.
         */
        fun getShipping(ship: String): Int {
            return if (ship =="1") {
                R.drawable.shape_ship
            } else if (ship == "0"){
                R.drawable.shape_car
            } else {
                R.drawable.shape_status_inverse
            }
        }

        /**
         * Returns the localized label for the shipping mode from the resource table, or "" for any
         * other code.
         */
        fun getShipping(context: Context, ship: String): String {
            return if (ship =="1") {
                Center.getResource(context, "ship")
            } else if (ship == "0"){
                Center.getResource(context, "car")
            } else {
                ""
            }
        }

        /**
         * Checks the name for each bank substring in a fixed order and takes the first match. The
         * "alipay" check is case-sensitive, and null or no match gives the placeholder image.
         */
        fun getImageBank(bankName: String?): Int {
            return if (bankName != null && bankName.contains("กสิกร")) {
                R.drawable.kbank
            } else if (bankName != null && bankName.contains("ไทยพาณิชย์")) {
                R.drawable.scb
            } else if (bankName != null && bankName.contains("กรุงเทพ")) {
                R.drawable.bbl
            } else if (bankName != null && bankName.contains("alipay")) {
                R.drawable.alipay
            } else {
                R.drawable.placeholder_image
            }
        }

        /**
         * Builds the instruction dialog with texts from the resource table. The checkbox shows the
         * stored never-show flag and saves it again on every toggle. afterClose runs only when the
         * dialog closes without OK having been pressed since the process started.
         */
        fun showInstruction(activity: Activity, callback: () -> Unit, afterClose: (() -> Unit)? = null) {
            val instructionDialog = Dialog(activity)
            instructionDialog.setContentView(R.layout.dialog_instruction)
            instructionDialog.findViewById<TextView>(R.id.mTitle).text = Center.getResource(activity.applicationContext, "instruction_order_title")

            instructionDialog.findViewById<Button>(R.id.mOk).text = Center.getResource(activity.applicationContext, "instruction_order_ok")
            instructionDialog.findViewById<Button>(R.id.mClose).text = Center.getResource(activity.applicationContext, "instruction_order_close")

            instructionDialog.findViewById<CheckBox>(R.id.mChkShow).text = Center.getResource(activity.applicationContext, "instruction_nevershow")
            instructionDialog.findViewById<CheckBox>(R.id.mChkShow).isChecked = getNeverShowInstructionFirst(activity.applicationContext)
            instructionDialog.findViewById<CheckBox>(R.id.mChkShow).setOnCheckedChangeListener { _, isChecked ->
                saveNeverShowInstructionFirst(activity, isChecked)
            }

            // The flag is set before dismiss() because dismiss fires the OnDismissListener below
            // at once; in the other order, pressing OK would also run afterClose.
            instructionDialog.findViewById<Button>(R.id.mOk).setOnClickListener {
                isShowInstructionAlready = true
                instructionDialog.dismiss()
                callback.invoke()
            }
            instructionDialog.findViewById<Button>(R.id.mClose).setOnClickListener { instructionDialog.dismiss() }
            instructionDialog.setOnDismissListener {
                if (!isShowInstructionAlready) {
                    afterClose?.invoke()
                }
            }

            // Width and height are set to wrap content and applied after the dialog is shown, when
            // its window has its final attributes.
            val lp = WindowManager.LayoutParams()
            if (instructionDialog.window != null) {
                lp.copyFrom(instructionDialog.window?.attributes)
                lp.width = WindowManager.LayoutParams.WRAP_CONTENT
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT
                instructionDialog.show()
                instructionDialog.window?.attributes = lp
            }

            instructionDialog.show()
        }

        /**
         * Shows an intro banner from the first entry of data.obj, sized to the screen width minus
         * 36 dp. For example, with a width of 1080 px and density 2.0 the image is 1080 - 72 =
         * 1008 px wide.
         */
        fun showIntro(activity: Activity, data: ResponseStringListBean) {
            val bannerDialog = Dialog(activity)
            bannerDialog.setContentView(R.layout.dialog_intro)

            val displayMetrics =  DisplayMetrics();
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics);

            var margin = 36
            bannerDialog.findViewById<ImageView>(R.id.mImgIntro).layoutParams.width = (displayMetrics.widthPixels - (displayMetrics.density * margin)).toInt()
            Glide.with(activity.applicationContext).load(data.obj[0]).into(bannerDialog.findViewById<ImageView>(R.id.mImgIntro))

            bannerDialog.findViewById<ImageView>(R.id.mCloseIntro).setOnClickListener { bannerDialog.dismiss() }
            // The image opens the first URL in a browser only when the URL list is not empty;
            // otherwise tapping it does nothing.
            if ((data.url?.size ?: 0) > 0) {
                bannerDialog.findViewById<ImageView>(R.id.mImgIntro).setOnClickListener {
                    val browserIntent = Intent(Intent.ACTION_VIEW)
                    browserIntent.data = Uri.parse(data.url?.get(0));
                    activity.startActivity(browserIntent)
                }
            }
            val lp = WindowManager.LayoutParams()
            if (bannerDialog.window != null) {
                bannerDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                lp.copyFrom(bannerDialog.window?.attributes)
                lp.width = WindowManager.LayoutParams.WRAP_CONTENT
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT
                bannerDialog.show()
                bannerDialog.window?.attributes = lp
            }

            bannerDialog.show()
        }

        /**
         * Centred message dialog; onDismiss runs only from the OK button, not when the dialog
         * closes by back or outside touch.
         */
        fun showMessage(activity: Activity, message: String, onDismiss: (() -> Unit)? = null ) {
            val messageDialog = Dialog(activity)
            messageDialog.setContentView(R.layout.dialog_info)

            messageDialog.findViewById<TextView>(R.id.mMessage).text = message
            messageDialog.findViewById<TextView>(R.id.mMessage).gravity = Gravity.CENTER

            messageDialog.findViewById<Button>(R.id.mOk).setOnClickListener {
                messageDialog.dismiss()
                onDismiss?.invoke()
            }

            messageDialog.show()
        }

        /**
         * Start-aligned message dialog stretched to full width; callback runs only from the OK
         * button.
         */
        fun showHowto(activity: Activity, message: String, callback: (() -> Unit)? = null ) {
            val messageDialog = Dialog(activity)
            messageDialog.setContentView(R.layout.dialog_info)

            messageDialog.findViewById<TextView>(R.id.mMessage).text = message

            messageDialog.findViewById<TextView>(R.id.mMessage).gravity = Gravity.START

            messageDialog.findViewById<Button>(R.id.mOk).setOnClickListener {
                messageDialog.dismiss()
                callback?.invoke()
            }

            val lp = WindowManager.LayoutParams()
            if (messageDialog.window != null) {
                lp.copyFrom(messageDialog.window?.attributes)
                lp.width = WindowManager.LayoutParams.MATCH_PARENT
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT
                messageDialog.show()
                messageDialog.window?.attributes = lp
            }

            messageDialog.show()
        }

        /**
         * Cancel only closes the dialog; confirm closes it and then runs callback. Button texts
         * come from the resource table.
         */
        fun confirm(
            activity: Activity,
            message: String,
            callback: () -> Unit
        ) {
            val confirmDialog = Dialog(activity)
            confirmDialog.setContentView(R.layout.dialog_confirm)

            val cancelText = Center.getResource(activity, "cancel")
            val okText = Center.getResource(activity, "ok")
            confirmDialog.findViewById<Button>(R.id.mCancel).text = cancelText
            confirmDialog.findViewById<Button>(R.id.mConfirm).text = okText

            confirmDialog.findViewById<TextView>(R.id.mMessageConfirm).text = message
            confirmDialog.findViewById<Button>(R.id.mCancel).setOnClickListener { confirmDialog.dismiss() }
            confirmDialog.findViewById<Button>(R.id.mConfirm).setOnClickListener {
                confirmDialog.dismiss()
                callback.invoke()
            }
            confirmDialog.show()
        }

        /**
         * Same as the basic confirm, but the caller sets the confirm button text.
         */
        fun confirm(
            activity: Activity,
            message: String,
            confirmText: String,
            callback: () -> Unit
        ) {
            val confirmDialog = Dialog(activity)
            confirmDialog.setContentView(R.layout.dialog_confirm)

            // an empty message falls back to the "approve_question_desc" resource
            val confirmMessage = message.ifEmpty {
                Center.getResource(activity, "approve_question_desc")
            }
            val cancelText = Center.getResource(activity, "cancel")
            confirmDialog.findViewById<TextView>(R.id.mMessageConfirm).text = confirmMessage
            confirmDialog.findViewById<Button>(R.id.mCancel).text = cancelText
            confirmDialog.findViewById<Button>(R.id.mConfirm).text = confirmText

            confirmDialog.findViewById<Button>(R.id.mCancel).setOnClickListener { confirmDialog.dismiss() }
            confirmDialog.findViewById<Button>(R.id.mConfirm).setOnClickListener {
                confirmDialog.dismiss()
                callback.invoke()
            }
            confirmDialog.show()
        }

        /**
         * Confirm dialog with a fixed question text. dismiss is wired both to the cancel button
         * and to the dialog's OnDismissListener, which fires whenever the dialog closes, including
         * right after the confirm button.
         */
        fun confirm(
            activity: Activity,
            callback: () -> Unit,
            dismiss: () -> Unit
        ) {
            val confirmDialog = Dialog(activity)
            confirmDialog.setContentView(R.layout.dialog_confirm)

            val confirmMessage = Center.getResource(activity, "approve_question_desc")
            val cancelText = Center.getResource(activity, "cancel")
            val okText = Center.getResource(activity, "ok")
            confirmDialog.findViewById<Button>(R.id.mCancel).text = cancelText
            confirmDialog.findViewById<Button>(R.id.mConfirm).text = okText
            confirmDialog.findViewById<TextView>(R.id.mMessageConfirm).text = confirmMessage
            confirmDialog.findViewById<Button>(R.id.mCancel).setOnClickListener {
                confirmDialog.dismiss()
                dismiss.invoke()
            }
            confirmDialog.findViewById<Button>(R.id.mConfirm).setOnClickListener {
                confirmDialog.dismiss()
                callback.invoke()
            }
            confirmDialog.setOnDismissListener {
                dismiss.invoke()
            }
            confirmDialog.show()
        }

        /**
         * Queues the resource download; LoadResourceCallback receives the context and the optional
         * callback to handle the reply.
         */
        fun loadResource(_context: Context, callback: (() -> Unit)?) {
            val call = ApiInterface.Factory.getClient().getResource()
            call.enqueue(
                LoadResourceCallback(
                    _context,
                    callback
                )
            )
        }

        /**
         * Asks for the cash of the logged-in user, or of id "0" when none is stored;
         * LoadCashCallback runs callback with the reply.
         */
        fun loadCash(context: Context, callback: () -> Unit) {
            val call = ApiInterface.Factory.getClient().getUserCash(getUserIdLogin(context) ?: "0")
            call.enqueue(
                LoadCashCallback(
                    callback
                )
            )
        }

        /**
         * Does nothing when activity or its window is null; otherwise hides the keyboard using the
         * decor view's window token.
         */
        fun hideKeyboard(activity: Activity?) {
            if (activity?.window != null) {
                val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                inputManager.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
            }
        }

        /**
         * Builds an unattached spotlight overlay for a target view. The hint text sits 100 px from
         * the left, above the target when the target's top is in the lower half of the screen and
         * below it otherwise. Example: top 1500, height 200, screen 2000 gives centre 1600, so the
         * text goes at y = 1600 - 200 - 100 = 1300. The close button is placed 108 dp from the
         * right edge and 24 dp from the top.
         */
        fun getCustomTargetForFragment(inflater: LayoutInflater, container: ViewGroup?, view: View, displayMetrics: DisplayMetrics): View {
            val layout = inflater.inflate(R.layout.layout_target, null, false)

            val location = IntArray(2)
            view.getLocationInWindow(location)
            var center = location[1] + view.height / 2f

            layout.findViewById<TextView>(R.id.custom_text).x = 100f

            if (location[1] > (displayMetrics.heightPixels / 2)) {
                layout.findViewById<TextView>(R.id.custom_text).y = center - view.height - 100

            }
            else {
                layout.findViewById<TextView>(R.id.custom_text).y = center + view.height / 2f + 100
            }

            layout.findViewById<Button>(R.id.close_spotlight).x = displayMetrics.widthPixels - (displayMetrics.density * 108)
            layout.findViewById<Button>(R.id.close_spotlight).y = (displayMetrics.density * 24)
            return layout
        }

        /**
         * Same layout as getCustomTargetForFragment, but the overlay is inflated into root. With a
         * root given, inflate returns root itself, so the lookups and the returned view are the
         * root containing the overlay.
         */
        fun getCustomTarget(inflater: LayoutInflater, root: ViewGroup, view: View, displayMetrics: DisplayMetrics): View {
            val layout = inflater.inflate(R.layout.layout_target, root)

            val location = IntArray(2)
            view.getLocationInWindow(location)
            var center = location[1] + view.height / 2f

            layout.findViewById<TextView>(R.id.custom_text).x = 100f

            if (location[1] > (displayMetrics.heightPixels / 2)) {
                layout.findViewById<TextView>(R.id.custom_text).y = center - view.height - 100
            }
            else {
                layout.findViewById<TextView>(R.id.custom_text).y = center + view.height / 2f + 100
            }

            layout.findViewById<Button>(R.id.close_spotlight).x = displayMetrics.widthPixels - (displayMetrics.density * 108)
            layout.findViewById<Button>(R.id.close_spotlight).y = (displayMetrics.density * 24)

            return layout
        }

        /**
         * Installs touch and focus listeners on the field that share one Calendar and one
         * TimeSetListener, so the picker keeps the last chosen time between openings.
         */
        fun getTime(textEdit: EditText, context: Context, activity: Activity?) {
            val c = Calendar.getInstance()

            val timeListener = TimeSetListener(c, textEdit)
            textEdit.setOnTouchListener(TimeFieldTouchListener(context, timeListener, c, activity))
            textEdit.setOnFocusChangeListener(TimeFieldFocusListener(context, timeListener, c, activity))
        }

        /**
         * Date version of getTime: one Calendar and one DateSetListener are shared by the touch
         * and focus listeners.
         */
        fun getDate(textEdit: EditText, context: Context, activity: Activity?) {
            val c = Calendar.getInstance()

            val dateListener = DateSetListener(c, textEdit)
            textEdit.setOnTouchListener(DateFieldTouchListener(context, dateListener, c, activity))

            textEdit.setOnFocusChangeListener(DateFieldFocusListener(context, dateListener, c, activity))
        }
    }
}
