/*
 * Shows the signed-in user's shopping cart as a list grouped by shop, with checkboxes, per-line
 * amounts and running totals in yuan and baht. The `load` method fetches the cart, stores it in
 * `item`, rebuilds the parallel selection state in `checkboxList` and then attaches a new
 * `CartAdapter`. That adapter flattens shop headers and their lines into one list of positions.
 * Row edits write into the shared `Cart` objects and `checkboxList`, then call `setCountItem` to
 * redo the totals. Deletes, amount changes and craft/QC switches go to the server through
 * `ApiInterface`, and deletes reload the whole cart afterwards.
 */
package com.welnovo.android

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.welnovo.android.apisend.SendCart
import com.welnovo.android.apisend.SendIdAndUser
import com.welnovo.android.apisend.SendListIdAndUser
import com.welnovo.android.apisend.SendProduct
import com.welnovo.android.apisend.Sendcraftqc
import com.welnovo.android.config.Center
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.extensions.BottomSheetDialogCustom
import com.welnovo.android.holder.EmptyHolder
import com.welnovo.android.models.Cart
import com.welnovo.android.models.CartBean
import com.welnovo.android.models.HeaderShop
import com.welnovo.android.models.NotificationBean
import com.welnovo.android.models.Product
import com.welnovo.android.models.ProductBean
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.network.ApiInterface
import dmax.dialog.SpotsDialog
import java.net.URISyntaxException
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.max
import kotlinx.android.synthetic.main.activity_cart.*
import kotlinx.android.synthetic.main.list_cart.view.*
import kotlinx.android.synthetic.main.list_cart_detail_header.view.*
import me.leolin.shortcutbadger.ShortcutBadger
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Also acts as the `ModalCartAdd` listener, so that sheet can call `afterSave` and `onClose` back
 * on this screen.
 */
class CartActivity : AppCompatActivityCustom(), ModalCartAdd.ModalCartAddListener {

    /**
     * Edit mode. When true, bound rows show their edit and delete buttons. The toolbar text `ca2`
     * flips it and redraws the adapter.
     */
    var isEdit = false
    /**
     * The last cart body loaded successfully. `setCountItem`, the row totals and
     * `initCheckBoxList` all read `obj`, `header` and `rate_order` from it.
     */
    var item: CartBean? = null
    /**
     * Centre of the circular reveal. `unRevealActivity` reuses it so the closing circle shrinks
     * back to the same point.
     */
    private var revealX: Int = 0
    private var revealY: Int = 0
    var page: Int = 1
    var search = ""
    var product: Product? = null
    /**
     * Currency labels for yuan and baht. They are set in `setupView`, which `onCreate` calls
     * before `setCountItem`. Reading either label earlier throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var yuan: String
    private lateinit var baht: String
    var send = SendCart()
    /**
     * Created only inside `load` after a successful response. Every other user checks
     * `isInitialized` first.
     */
    lateinit var mCartAdapter: CartAdapter
    /**
     * Busy spinner. `loadProduct` shows it and `onItemsLoadComplete` dismisses it.
     */
    var progressDialog: android.app.AlertDialog? = null
    /**
     * Selection state per shop, in the same shop order as `item.header`. `initCheckBoxList`
     * discards it and rebuilds it on every load.
     */
    var checkboxList = arrayListOf<CartHeader>()
    /**
     * Shipping mode code. It starts at "0", and the "0" row of the shipping sheet sets it back to
     * "0".
     */
    var ship = "0"

    companion object {
        /**
         * Intent keys for the reveal. `onCreate` reads Y as the reveal centre. X is only checked
         * for presence.
         */
        const val EXTRA_CIRCULAR_REVEAL_X = "EXTRA_CIRCULAR_REVEAL_X"
        const val EXTRA_CIRCULAR_REVEAL_Y = "EXTRA_CIRCULAR_REVEAL_Y"
    }

    /**
     * Builds the view, then wires the events, then starts the first cart load and shows the empty
     * totals. The reveal setup runs only on a fresh start (no saved state) when both reveal extras
     * are present.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val intent = getIntent()
        if (savedInstanceState == null &&
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP &&
            intent.hasExtra(EXTRA_CIRCULAR_REVEAL_X) &&
            intent.hasExtra(EXTRA_CIRCULAR_REVEAL_Y)
        ) {
            // The root stays hidden until the first layout pass, so the circular reveal can grow
            // from nothing.
            findViewById<RelativeLayout>(R.id.rootLayout).visibility = View.INVISIBLE
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)

            // the reveal always starts near the right edge of the screen
            revealX = (displayMetrics.widthPixels - displayMetrics.density * 8).toInt()
            revealY = intent.getIntExtra(EXTRA_CIRCULAR_REVEAL_Y, 0)

            // Width and height are zero before layout, and `revealActivity` needs them for its
            // radius. The listener therefore waits for the first global layout, then removes
            // itself so the reveal runs only once.
            val viewTreeObserver = findViewById<RelativeLayout>(R.id.rootLayout).viewTreeObserver
            if (viewTreeObserver.isAlive) {
                viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        revealActivity(revealX, revealY)
                        findViewById<RelativeLayout>(R.id.rootLayout).viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
            }
        } else {
            // No reveal requested, restored state, or pre-Lollipop: the content is shown at once.
            findViewById<RelativeLayout>(R.id.rootLayout).visibility = View.VISIBLE
        }

        progressDialog = SpotsDialog.Builder().setContext(this)
            .setTheme(R.style.DialogCustom)
            .build()

        // Opens a fixed external profile link with `ACTION_VIEW`, using request code 99.
        addline.setOnClickListener {
            val uri = Uri.parse("http://line.me/ti/p/@example-shop")
            try {
                startActivityForResult(Intent(Intent.ACTION_VIEW, uri), 99)
            } catch (e: URISyntaxException) {
                e.printStackTrace()
            }
        }

        // `setupView` must come before `refreshItems` and `setCountItem` because they use the
        // currency labels it sets.
        setupView()
        setEvents()
        refreshItems()
        setCountItem()
    }


    /**
     * Grows a circle from (x, y) to 1.1 times the larger side of the root. That covers the layout
     * corners from the reveal point. Example: 1080×1920 gives a radius of 2112 px.
     */
    private fun revealActivity(x: Int, y: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val finalRadius = max(findViewById<RelativeLayout>(R.id.rootLayout).getWidth(), findViewById<RelativeLayout>(R.id.rootLayout).getHeight()) * 1.1

            // create the animator for this view (the start radius is zero)
            val circularReveal = ViewAnimationUtils.createCircularReveal(
                findViewById<RelativeLayout>(R.id.rootLayout),
                x,
                y,
                0f,
                finalRadius.toFloat()
            )
            // The reveal lasts 400 ms. The accelerate interpolator starts it slowly and speeds it
            // up towards the end.
            circularReveal.duration = 400
            circularReveal.interpolator = AccelerateInterpolator()

            // make the view visible and start the animation
            findViewById<RelativeLayout>(R.id.rootLayout).visibility = View.VISIBLE
            circularReveal.start()
        } else {
            finish()
        }
    }

    /**
     * Runs the reveal backwards from the same centre, shrinking to radius 0. Only when the
     * animation ends does it hide the root and go back. On versions without circular reveal it
     * finishes the screen directly.
     */
    private fun unRevealActivity() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            finish()
        } else {
            val finalRadius = max(findViewById<RelativeLayout>(R.id.rootLayout).getWidth(), findViewById<RelativeLayout>(R.id.rootLayout).getHeight()) * 1.1

            // create the animation (the final radius is zero)
            val circularReveal = ViewAnimationUtils.createCircularReveal(
                findViewById<RelativeLayout>(R.id.rootLayout),
                revealX,
                revealY,
                finalRadius.toFloat(),
                0f
            )

            circularReveal.duration = 400

            // make the view invisible when the animation is done
            circularReveal.addListener(object : AnimatorListenerAdapter() {
                // `onBackPressed` is called from the end listener, so the screen closes only after
                // the circle has fully collapsed.
                override fun onAnimationEnd(animation: Animator) {
                    findViewById<RelativeLayout>(R.id.rootLayout).visibility = View.INVISIBLE
                    this@CartActivity.onBackPressed()
                }
            })

            // start the animation
            circularReveal.start()
        }

    }

    /**
     * Returns `RESULT_OK` with the intent that started this screen. It does not finish the
     * activity.
     */
    fun sendDataBackToPreviousActivity() {
        setResult(Activity.RESULT_OK, getIntent())
    }

    /**
     * Fetches the user's notifications; an empty user id is sent when none is stored. On a good,
     * non-error body it saves them in `Center`, sets the launcher badge to `Center.badgeAll()` and
     * invalidates the options menu. That rebuilds the menu through `onCreateOptionsMenu`. Network
     * failures are ignored.
     */
    internal fun loadNotification() {
        val userId = this.applicationContext.let { it1 -> Center.getUserIdLogin(it1) }

        val api = ApiInterface.getClient()
        val call = api.getNotification(userId ?: "")
        call.enqueue(object : Callback<NotificationBean> {
            override fun onResponse(call: Call<NotificationBean>, response: Response<NotificationBean>) {
                val body = response.body()
                if (body != null && response.isSuccessful) {
                    if (body.isError) {
                        Center.showMessage(this@CartActivity, body.message)
                    } else {
                        Center.setNotification(body)
                        val cnt = Center.badgeAll()
                        ShortcutBadger.applyCount(this@CartActivity, cnt)
                        invalidateOptionsMenu()
                    }
                }
            }

            override fun onFailure(call: Call<NotificationBean>, t: Throwable) {

            }
        })
    }

    /**
     * Returns true as soon as any line in any shop is selected. Otherwise it shows a fixed message
     * and returns false. An empty `checkboxList` counts as nothing selected.
     */
    fun chkSave(): Boolean {
        var chk = false
        val messageArray = arrayListOf<String>()
        for (f in checkboxList) {
            if (f.list.any { it.is_select }) {
                chk = true
                break
            }
        }
        if (!chk) {
            messageArray.add("กรุณาเลือกสินค้าที่ต้องการสั่งซื้อ")
        }
        val message = messageArray.joinToString("\n")
        if (messageArray.size > 0) {
            Center.showMessage(this, message)
        }
        return chk
    }

    /**
     * Asks the server for the product behind `url` and shows the spinner first. The
     * `doAsync`/`uiThread` pair posts the `show()` call to the main thread. `LoadProductCallback`
     * then gets both the success and failure callbacks.
     */
    fun loadProduct(
        url: String,
        callback: () -> Unit,
        onfail: () -> Unit
    ) {

        doAsync {
            uiThread { progressDialog?.show() }
        }

        val send = SendProduct(url)

        val api = ApiInterface.getClient()
        val call = api.getProduct(data = send)

        // The loaded product is stored in product before callback runs.
        call.enqueue(LoadProductCallback(this, onfail, callback))
    }

    /**
     * Uploads one cart line with its current fields, for example after an amount change. Null
     * fields become "0" for `user`, `id`, `amount` and the craft/QC flags, and "" for the text
     * fields. Error bodies are shown to the user; network failures are dropped silently.
     */
    fun saveAmount(cart: Cart) {
        val send = SendCart(
            cart.user ?: "0",
            cart.id ?: "0",
            cart.url ?: "",
            cart.is_craft ?: "0",
            cart.is_qc ?: "0",
            cart.product_name ?: "",
            cart.shop_name ?: "",
            cart.main_image ?: "",
            cart.price ?: "",
            cart.color ?: "",
            cart.amount ?: "0",
            cart.remark ?: "",
            cart.size ?: "",
            null
        )

        val api = ApiInterface.getClient()
        val call = api.saveCart(data = send)
        call.enqueue(object : Callback<ResponseBean> {
            override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                val body = response.body()
                if (body?.isError == true) {
                    Center.showMessage(this@CartActivity, body.message)
                }
            }

            override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
            }
        })
    }


    /**
     * Sends a shop header's craft and QC flags with the signed-in user id, or "0" when none is
     * stored. Only error bodies are reported.
     */
    fun saveCraftQc(cart: HeaderShop) {

        val userId = this.applicationContext.let { it1 -> Center.getUserIdLogin(it1) }

        val send = Sendcraftqc(
            userId ?: "0",
            cart.id,
            cart.is_craft,
            cart.is_qc
        )

        val api = ApiInterface.getClient()
        val call = api.saveCraftqc(data = send)
        call.enqueue(object : Callback<ResponseBean> {
            override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                val body = response.body()
                if (body?.isError == true) {
                    Center.showMessage(this@CartActivity, body.message)
                }
            }

            override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
            }
        })
    }

    /**
     * Selection flag of one cart line. `index` is the line's running position across all shops,
     * and `id` matches `Cart.id` in `item.obj`.
     */
    class CartItem(
        var is_select: Boolean = false,
        val index: Int = 0,
        val id: String
    )

    /**
     * Selection flag of one shop plus its lines. The lines are in the same order as that shop's
     * lines in the adapter.
     */
    class CartHeader(
        val shop_name: String = "",
        var is_select: Boolean = false,
        val list: ArrayList<CartItem> = arrayListOf()
    )

    /**
     * Wires the select-all box and the bulk delete button. Checkout goes to
     * `CartActivitySaveListener`.
     */
    private fun setEvents() {
        /**
         * Select-all copies the box's state onto every shop and every line. Then it recomputes the
         * totals and redraws the rows, if the adapter has been built yet.
         */
        findViewById<CheckBox>(R.id.cackBox).setOnClickListener {
            for ((i, f) in checkboxList.withIndex()) {
                f.is_select = cackBox.isChecked
                for (f2 in checkboxList[i].list) {
                    f2.is_select = cackBox.isChecked
                }
            }
            setCountItem()
            if (::mCartAdapter.isInitialized) mCartAdapter.notifyDataSetChanged()
        }

        /**
         * Bulk delete. It collects the ids of selected lines with their totals and asks for
         * confirmation, then deletes them in one request. With nothing selected and a loaded cart,
         * no dialog appears.
         */
        mDelete.setOnClickListener {

            val cartBean = this@CartActivity.item

            val arr = arrayListOf<String>()

            // The dialog shows today's date as day-month-year. It is only shown in the text, not
            // sent.
            val sdf = SimpleDateFormat("dd-MM-yyyy")
            val currentDate = sdf.format(Date())
            var totalBaht = 0.0
            var totalYuan = 0.0

            // Sums the selected carts in yuan (totalYuan) and baht (totalBaht, using rate_order). If
            // obj is null, nothing is summed and the empty-cart alert shows instead.
            if (cartBean?.obj != null) {
                // A missing or non-numeric rate counts as 0, which makes every baht total 0.
                val rate_order = cartBean.rate_order?.toDoubleOrNull() ?: 0.0
                for (f in checkboxList) {
                    for (f2 in f.list) {
                        if (f2.is_select) {

                            arr.add(f2.id)

                            // A selected id with no matching `Cart` adds 0 to both totals but is
                            // still sent for deletion.
                            val obj = cartBean.obj.firstOrNull { c -> c.id == f2.id }
                            val price = obj?.price?.toDoubleOrNull() ?: 0.0
                            val amount = obj?.amount?.toDoubleOrNull() ?: 0.0

                            totalYuan += (price * amount)
                            totalBaht += (price * rate_order * amount)
                        }
                    }
                }
            } else {

                alert("ไม่มีรายการในตะกร้าสินค้า").show()

            }

            // The confirm dialog shows the line count and both totals rounded to 2 places.
            if (arr.size > 0) {

                val cnt = arr.count()
                val text =
                    "ยืนยันการลบคำสั่งซื้อนี้\n\nจำนวน ${cnt} รายการ\nวันที่ $currentDate\nรวม ${yuan} ${Center.decimal(
                        totalYuan,
                        2
                    )}\n${baht} ${Center.decimal(totalBaht, 2)}"

                alert(text) {
                    negativeButton(Center.getResource(applicationContext, "cancel")) {}
                    positiveButton(Center.getResource(applicationContext, "confirm")) {

                        // The selected ids go as a list with the user id.
                        val send = SendListIdAndUser(arr, Center.getUserIdLogin(applicationContext) ?: "")

                        val api = ApiInterface.getClient()
                        val call = api.deletesCart(send)
                        call.enqueue(object : Callback<ResponseBean> {
                            override fun onResponse(
                                call: Call<ResponseBean>,
                                response: Response<ResponseBean>
                            ) {
                                val body = response.body()

                                if (body?.isError == true) {
                                    Center.showMessage(this@CartActivity, body.message)
                                }

                                // The cart reloads after any server response, whether it reports
                                // an error or not. The list then matches what the server kept.
                                refreshItems()

                            }

                            override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                                Center.showMessage(this@CartActivity, t.toString())
                            }
                        })
                    }
                }.show()

            }

        }

        // Checks the selected lines out as an order after a confirm.
        mtgSave.setOnClickListener(CartActivitySaveListener(this))
    }

    /**
     * Recomputes the footer from `checkboxList` and `item`: yuan total, baht total, selected count
     * and select-all state. Example: one selected line with price "10", amount "3" and rate_order
     * "5" gives yuan 30.00, baht 150.00 and "(1)".
     */
    internal fun setCountItem() {
        mTotal.text = checkboxList.count().toString()

        val cartBean = item
        var totalYuan = 0.0
        var totalBaht = 0.0
        var count = 0
        val rate_order = cartBean?.rate_order?.toDoubleOrNull() ?: 0.0
        for (f in checkboxList) {
            f.list.forEach {
                if (it.is_select) {
                    // `item` is non-null whenever a line is selected, because `checkboxList` is
                    // only filled from a loaded `item`.
                    val obj: Cart? = item!!.obj.firstOrNull { c -> c.id == it.id }
                    if (obj != null) {

                        // Non-numeric price or amount counts as 0. The line still raises the
                        // count.
                        val price = obj.price.toDoubleOrNull() ?: 0.0
                        val amount = obj.amount.toDoubleOrNull() ?: 0.0
                        totalBaht += (price * rate_order * amount)

                        totalYuan += (price * amount)

                        count++
                    }
                }
            }
        }

        mTotal.text = yuan + " " + Center.decimal(totalYuan, 2)
        mTotal1.text = baht + " " + Center.decimal(totalBaht, 2)
        ck.text = "(" + count + ")"

        // "select all" is ticked only when every cart item is selected
        cackBox.isChecked = item?.obj?.size == count
    }

    /**
     * Fills fixed labels and icons from `Center` resources. It loads the two currency labels and
     * wires the edit toggle and the shipping sheet. `onCreate` calls it before the first load.
     */
    fun setupView() {
        this.cak2.text = this.item?.rate_order

        this.click1.setImageResource(R.drawable.right_arrow)

        this.ca2.text = Center.getResource(this.applicationContext, "edit")

        this.catex.text = Center.getResource(this.applicationContext, "car")

        this.mtcShip.setImageResource(R.drawable.delivery_truck)
        this.tc5.text = Center.getResource(this.applicationContext, "ship_type")

        this.yuan = Center.getResource(this.applicationContext, "cn_currency")

        this.baht = Center.getResource(this.applicationContext, "thai_currency")

        this.mtgSave.text = Center.getResource(this.applicationContext, "confirm_order_last")
        this.mDelete.text = Center.getResource(this.applicationContext, "delete")

        // Toggles edit mode, switches the label between "edit" and "done", and redraws the rows so
        // edit/delete buttons appear or hide.
        ca2.setOnClickListener {
            isEdit = !isEdit
            if (isEdit) {
                ca2.text = Center.getResource(applicationContext, "done")

            } else {
                ca2.text = Center.getResource(applicationContext, "edit")
            }

            if (::mCartAdapter.isInitialized) mCartAdapter.notifyDataSetChanged()
        }

        mmtt1.setOnClickListener {
            // The sheet's rows set the mode that checkout sends, with its icon and label.
            val view = layoutInflater.inflate(R.layout.bottom_tracking_payment, null, false)
            // A new bottom sheet is built on each tap. Its close and row listeners all dismiss
            // this same sheet instance.
            val bottome = BottomSheetDialogCustom(this)
            view.findViewById<ImageView>(R.id.rcar).setImageResource(R.drawable.delivery_truck)
            view.findViewById<ImageView>(R.id.rShip).setImageResource(R.drawable.ship)
            view.findViewById<ImageView>(R.id.close).setImageResource(R.drawable.ic_close)
            view.findViewById<ImageView>(R.id.close).setOnClickListener(CartActivityDismissListener(bottome))
            view.findViewById<View>(R.id.nm1).setOnClickListener(CartActivityShipListener(CartActivitySetupView2(this), bottome))
            // Picks shipping mode "0". It resets the icon and the label from `Center.getShipping`
            // and stores the code in `ship`.
            view.findViewById<View>(R.id.nm2).setOnClickListener {
                mtcShip.setImageResource(R.drawable.delivery_truck)
                catex.text = Center.getShipping(applicationContext, "0")
                ship = "0"
                bottome.dismiss()
            }
            bottome.setContentView(view)
            bottome.show()
        }
    }

    /**
     * Reloads the cart, then hides the spinner and recounts once the request has finished.
     */
    fun refreshItems() {
        load {
            onItemsLoadComplete()
        }
    }

    /**
     * `doAsync`/`uiThread` makes sure the dismiss and the view updates run on the main thread.
     */
    fun onItemsLoadComplete() {
        doAsync {
            uiThread {
                progressDialog?.dismiss()
                setCountItem()
            }
        }
    }

    /**
     * Rebuilds the selection state from `item`, one `CartHeader` per header and one `CartItem` per
     * line whose `shop_name` matches. Every flag starts unselected. `index` runs across shops: two
     * lines in shop A and one in B get 0, 1, 2.
     */
    fun initCheckBoxList() {
        checkboxList.clear()
        var index = 0
        // A null `item` or header list gives size 0 and leaves the list empty.
        val size = item?.header?.size ?: 0
        for (i in 0 until size) {
            val shop = item!!.header[i]
            checkboxList.add(CartHeader(shop.shop_name))
            val list = item!!.obj.filter { it.shop_name == shop.shop_name }
            for (j in list.indices) {
                checkboxList[i].list.add(CartItem(index = index, id = list[j].id))
                index++
            }
        }
    }

    /**
     * Inflates the cart menu. Close runs the un-reveal animation and cash opens `BalanceActivity`.
     * The cash title shows the baht label with `Center.cash()`, and `invalidateOptionsMenu`
     * refreshes it.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_cart, menu)

        val mClose = menu.findItem(R.id.action_close)
        val mCash = menu.findItem(R.id.action_cash)
        mClose.setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                unRevealActivity()
                return true
            }
        })
        mCash.setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                val intent =
                    Intent(this@CartActivity, BalanceActivity::class.java)
                startActivityForResult(intent, 99)
                return true
            }
        })
        mCash.title =
            Center.getResource(this.applicationContext, "thai_currency") + " " + Center.cash()

        return true
    }

    /**
     * Called by `ModalCartAdd` after a save. It reloads the cart and opens `OrderActivity` on page
     * 0 with request code 99.
     */
    override fun afterSave() {

        refreshItems()

        val intent =
            Intent(this.applicationContext, OrderActivity::class.java)
        intent.putExtra("page", 0)
        startActivityForResult(intent, 99)
    }

    override fun onClose() {}

    /**
     * Watches one row's amount field. Each change writes the text into the row's `Cart`, redoes
     * that row's totals, uploads the line and recomputes the footer.
     */
    inner class AmountTextWatcher(position: Int, private var holder: CartHolder, private var data: Cart?) :
        TextWatcher {

        private var mPos = position

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        /**
         * Runs on every character typed, so each keystroke sends a `saveAmount` request.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            // An `is Int?` check passes when the tag is an Int or null. The bind code always sets
            // an Int tag before adding this watcher.
            if (holder.ckbox.tag is Int?) {

                val rate_order = item?.rate_order?.toDoubleOrNull() ?: 0.0

                val data = this.data
                // `data` is the same `Cart` object held in `item.obj`, so `setCountItem` sees the
                // new amount. Example: price "12.5", amount "4" and rate 5 give yuan 50.00 and
                // baht 250.00.
                data?.amount = s.toString()

                holder.yuan.text =
                    yuan + " " + Center.decimal(
                        (data?.price?.toDoubleOrNull()
                            ?: 0.0) * (data?.amount?.toDoubleOrNull()
                            ?: 0.0), 2
                    )

                holder.baht.text =
                    Center.decimal(
                        ((data?.price?.toDoubleOrNull()
                            ?: 0.0) * rate_order) * (data?.amount?.toDoubleOrNull()
                            ?: 0.0), 2
                    ).toString()
                holder.baht.text =
                    " " + baht + " " + Center.decimal(
                        ((data?.price?.toDoubleOrNull()
                            ?: 0.0) * rate_order) * (data?.amount?.toDoubleOrNull()
                            ?: 0.0), 2
                    ).toString()

                if (data != null) {
                    saveAmount(data)
                }
            }
            setCountItem()
        }

        override fun afterTextChanged(s: Editable) {
        }
    }

    /**
     * Flattens `data` into one list: each header row is followed by that shop's lines, matched by
     * `shop_name`. A single empty row is shown when there are no lines.
     */
    inner class CartAdapter(var data: CartBean?, val context: Context) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * View type codes returned by `getItemViewType` and switched on in `onCreateViewHolder`.
         */
        private var VIEW_SECTION = 0
        private val VIEW_ORDER = 1
        private val VIEW_EMPTY = -1

        /**
         * Gives helper listeners outside this class access to the owning activity.
         */
        val activity: CartActivity get() = this@CartActivity

        /**
         * Binds by holder type. Line rows get their amount, totals, images and listeners. Header
         * rows get numbering, switches and shop select. The empty row gets fixed placeholder
         * content.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            this.data?.let {

                if (holder is CartHolder) {

                    // Returns (line index within its shop, the `Cart`, shop index). These pick the
                    // matching `CartItem` out of `checkboxList`.
                    val itemDetail = this.getDataOrder(position)

                    val pos = itemDetail.first

                    val data = itemDetail.second

                    val shopIndex = itemDetail.third

                    if (data != null) {
                        holder.name.text = data.product_name
                        // Clears the click listener left by the recycled row. The final one is set
                        // near the end of this bind.
                        holder.ckbox.setOnClickListener { }
                        holder.ckbox.isChecked =
                            checkboxList[shopIndex ?: 0].list[pos ?: 0].is_select
                        holder.ckbox.tag =
                            checkboxList[shopIndex ?: 0].list[pos ?: 0].index
                        // The old watcher comes off before `setText`. Otherwise, showing the
                        // stored amount would fire it, re-upload the line and write into the
                        // previous row's `Cart`.
                        holder.amount.removeTextChangedListener(holder.amountTextWatcher)
                        holder.amount.setText(data.amount)

                        holder.buttonedit.visibility =
                            if (isEdit) {
                                View.VISIBLE
                            } else {
                                View.INVISIBLE
                            }
                        holder.buttondelete.visibility =
                            if (isEdit) {
                                View.VISIBLE
                            } else {
                                View.INVISIBLE
                            }

                        // Loads the product of this line, then opens it in the ModalCartAdd sheet.
                        holder.productImage.setOnClickListener(CartEditClickListener(this, holder, data))

                        holder.buttonedit.setOnClickListener(CartEditClickListener(this, holder, data))

                        // A selected line cannot be deleted here: only an informational alert
                        // appears. An unselected line is deleted by id after confirmation.
                        holder.buttondelete.setOnClickListener {

                            if (holder.ckbox.isChecked() == true) {
                                alert("ยกเลิกรายการค้าที่เลือก") {
                                    negativeButton(Center.getResource(applicationContext, "cancel")) {}
                                }.show()
                            } else {

                                alert("ยืนยันการลบรายการค้า") {
                                    negativeButton(Center.getResource(applicationContext, "cancel")) {}
                                    positiveButton(Center.getResource(applicationContext, "confirm")) {

                                        val send = SendIdAndUser(
                                            data.id, Center.getUserIdLogin(applicationContext) ?: ""
                                        )

                                        val api = ApiInterface.getClient()
                                        val call = api.deleteCart(data = send)
                                        call.enqueue(object : Callback<ResponseBean> {
                                            override fun onResponse(
                                                call: Call<ResponseBean>,
                                                response: Response<ResponseBean>
                                            ) {
                                                // Reloads after any response, success or error.
                                                refreshItems()
                                            }

                                            override fun onFailure(
                                                call: Call<ResponseBean>,
                                                t: Throwable
                                            ) {
                                                Center.showMessage(this@CartActivity, t.toString())
                                            }
                                        })
                                    }
                                }.show()

                            }

                        }

                        holder.size.text = data.size
                        holder.yuan.text =
                            yuan + " " + Center.decimal(
                                (data.price.toDoubleOrNull()
                                    ?: 0.0) * (data.amount.toDoubleOrNull()
                                    ?: 0.0), 2
                            )
                        // A non-empty upload file shows the label and a thumbnail. Tapping the
                        // thumbnail opens the full image in a dialog. Otherwise both views are
                        // hidden.
                        data.upload_file.let {
                            if ((it ?: "") != "") {
                                holder.attachment_label.text =
                                    Center.getResource(applicationContext, "attachment")
                                holder.attachment_label.visibility = View.VISIBLE
                                holder.attachment.visibility = View.VISIBLE

                                holder.attachment.setOnClickListener {
                                    val image = ImageView(this@CartActivity)
                                    Glide.with(applicationContext)
                                        .load(Center.adjustUrlImage(data.path_upload_file))
                                        .into(image)
                                    AlertDialog.Builder(this@CartActivity)
                                        .setView(image)
                                        .setNegativeButton(Center.getResource(applicationContext, "close"), null)
                                        .show()
                                }

                                Glide.with(applicationContext)
                                    .load(Center.adjustUrlImage(data.path_upload_file))
                                    .into(holder.attachment)

                            } else {
                                holder.attachment_label.visibility = View.GONE
                                holder.attachment.visibility = View.GONE
                            }
                        }
                        // The remark is shown, prefixed with the "remark" label, only when it is
                        // not empty.
                        data.remark.let {
                            if ((it ?: "") != "") {
                                holder.remark.visibility = View.VISIBLE
                                holder.remark.text = Center.getResource(
                                    applicationContext,
                                    "remark"
                                ) + ": " + data.remark
                            } else {
                                holder.remark.visibility = View.GONE
                            }
                        }
                        // size and color hold either plain text or an image url
                        if (data.size.contains("//")) {
                            holder.size.text = Center.getResource(
                                applicationContext,
                                "size"
                            )
                            holder.size_img.visibility = View.VISIBLE
                            holder.size_img.setOnClickListener {
                                val image = ImageView(this@CartActivity)
                                Glide.with(applicationContext)
                                    .load(Center.adjustUrlImage(data.size))
                                    .into(image)
                                AlertDialog.Builder(this@CartActivity)
                                    .setView(image)
                                    .setNegativeButton(Center.getResource(applicationContext, "close"), null)
                                    .show()
                            }
                            Glide.with(applicationContext)
                                .load(Center.adjustUrlImage(data.size))
                                .into(holder.size_img)
                        } else if (data.size != "") {
                            holder.size_img.visibility = View.GONE
                            val size = Center.getResource(
                                applicationContext,
                                "size"
                            ) + " " + data.size
                            holder.size.text = size
                        } else {
                            holder.size_img.visibility = View.GONE
                            holder.size.text = ""
                        }

                        if (data.color.contains("//")) {
                            holder.color.text = Center.getResource(
                                applicationContext,
                                "color"
                            )
                            holder.color_img.visibility = View.VISIBLE
                            holder.color_img.setOnClickListener {
                                val image = ImageView(this@CartActivity)
                                Glide.with(applicationContext)
                                    .load(Center.adjustUrlImage(data.color))
                                    .into(image)
                                AlertDialog.Builder(this@CartActivity)
                                    .setView(image)
                                    .setNegativeButton(Center.getResource(applicationContext, "close"), null)
                                    .show()
                            }
                            Glide.with(applicationContext)
                                .load(Center.adjustUrlImage(data.color))
                                .into(holder.color_img)
                        } else if (data.color != "") {
                            holder.color_img.visibility = View.GONE
                            holder.color.text = Center.getResource(
                                applicationContext,
                                "color"
                            ) + " " + data.color
                        } else {
                            holder.color_img.visibility = View.GONE
                            holder.color.text = ""
                        }
                        // The placeholder goes in first so a recycled row does not keep the
                        // previous line's image.
                        holder.imc.setImageResource(R.drawable.placeholder_image)
                        if (data.main_image.contains("//")) {
                            // Example: a value starting with "//" becomes "http:" plus that value.
                            // Values without "//" keep the placeholder.
                            val img = if (!data.main_image.contains("http")) "http:" + data.main_image
                            else data.main_image

                            Glide.with(applicationContext)
                                .load(img)
                                .into(holder.imc)
                        }

                        val price = data.price.toDoubleOrNull() ?: 0.0
                        // A missing rate gives a baht total of 0.
                        val rate_order =
                            item?.rate_order?.toDoubleOrNull()
                                ?: 0.0
                        val total = price * rate_order
                        holder.baht.text =
                            ((data.amount.toDoubleOrNull()
                                ?: 0.0) * total).let { Center.decimal(it, 2) }
                                .toString()
                        holder.baht.text =
                            " " + baht + " " + Center.decimal(
                                total * (data.amount.toDoubleOrNull()
                                    ?: 0.0), 2
                            ).toString()

                        // A new watcher bound to this position's holder and `Cart` replaces the
                        // one removed above.
                        holder.amountTextWatcher = AmountTextWatcher(position, holder, data)
                        holder.amount.addTextChangedListener(holder.amountTextWatcher)

                        // The Done action clears focus. Returning false lets the default IME
                        // handling run as well.
                        holder.amount.setOnEditorActionListener { _, actionId, _ ->
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                holder.amount.clearFocus()
                            }
                            false
                        }

                        // changing the text lets AmountTextWatcher recalculate and save
                        holder.delete.setOnClickListener {
                            // Minus never goes below 1. With amount "1" it gives 0, which is not
                            // above 0, so the text stays unchanged.
                            val amount = (data.amount.toIntOrNull() ?: 0) - 1
                            if (amount > 0) {
                                holder.amount.setText(amount.toString())
                            }
                        }

                        holder.plus.setOnClickListener {
                            // A non-numeric amount counts as 0, so plus makes it 1.
                            val amount = (data.amount.toIntOrNull() ?: 0) + 1
                            holder.amount.setText(amount.toString())
                        }

                        holder.ckbox.setOnClickListener {
                            // shopIndex and pos fall back to 0 when null. The shop's box is ticked
                            // only when every item in that shop is selected.
                            val header = checkboxList[shopIndex ?: 0]
                            header.list[pos ?: 0].is_select = holder.ckbox.isChecked
                            header.is_select = header.list.all { c -> c.is_select }
                            setCountItem()
                            notifyDataSetChanged()
                        }

                    }

                } else if (holder is CartHeaderHolder) {

                    // Returns (shop index, header) for a header position.
                    val itemDetail = this.getDataHeader(position)

                    val pos = itemDetail.first

                    val shop = itemDetail.second

                    if (pos != null && shop != null) {
                        // Numbered from 1. Example: shop index 0 shows "1. name(id)".
                        holder.name.text =
                            ((pos?.plus(1)).toString()) + ". " + shop.shop_name + "(" + shop.id + ")"
                        // `setChecked` fires `OnCheckedChangeListener`. The recycled row's
                        // listeners are cleared first so setting the stored state does not save or
                        // toggle the previous shop.
                        holder.ckname.setOnCheckedChangeListener { _, _ -> }
                        holder.cqc.setOnCheckedChangeListener { _, _ -> }
                        holder.ccrarf.setOnCheckedChangeListener { _, _ -> }
                        holder.ckname.isChecked = checkboxList[pos].is_select
                        holder.ccrarf.isChecked = shop.is_craft == "1"
                        holder.cqc.isChecked = shop.is_qc == "1"
                        holder.tcrarf.text = Center.getResource(
                            applicationContext,
                            "craft"
                        )
                        holder.tqc.text = Center.getResource(
                            applicationContext,
                            "qc"
                        )
                        // The new state is written into the header before it is saved.
                        holder.cqc.setOnCheckedChangeListener(QcSaveCheckedListener(this, shop))
                        holder.ccrarf.setOnCheckedChangeListener(CraftSaveCheckedListener(this, shop))

                        // Shop select copies the new state onto every line of that shop, then
                        // redraws and recounts.
                        holder.ckname.setOnCheckedChangeListener { _, isChecked ->
                            checkboxList[pos].is_select = isChecked
                            for (o in checkboxList[pos].list) {
                                o.is_select = isChecked
                            }
                            notifyDataSetChanged()
                            setCountItem()
                        }
                    }
                } else if (holder is EmptyHolder) {
                    holder.layout.setBackgroundResource(R.color.colorSubWhite)
                    holder.image.setImageResource(R.drawable.empty_order)
                    holder.text.text = Center.getResource(applicationContext, "no_data")
                    holder.action.visibility = View.GONE
                }
            }
        }


        // maps a flat adapter position to (item index in shop, cart, shop index)
        fun getDataOrder(position: Int): Triple<Int?, Cart?, Int?> {

            var i = -1

            // Destructuring `(v)` takes the index from the outer `withIndex`, so `v` is the shop
            // index.
            for ((v) in (data?.header?.withIndex() ?: listOf()).withIndex()) {

                val h = data!!.header!![v]

                val filterlist = data!!.obj!!.filter { f -> f.shop_name == h.shop_name }

                i++

                if (i == position) {
                    return Triple(null, null, null)
                }

                for ((pos, child) in filterlist.withIndex()) {
                    i++
                    if (i == position) {
                        return Triple(pos, child, v)
                    }
                }
            }

            return Triple(null, null, null)

        }

        /**
         * Uses the same walk as `getDataOrder`: header positions are sections, positions inside a
         * shop are lines, and anything past them is the empty view.
         */
        override fun getItemViewType(position: Int): Int {

            var i = -1

            for ((v) in (data?.header?.withIndex() ?: listOf()).withIndex()) {

                val h = data!!.header!![v]

                val filterlist = data!!.obj!!.filter { f -> f.shop_name == h.shop_name }

                i++

                if (i == position) {
                    return VIEW_SECTION
                }

                for (child in filterlist) {
                    i++
                    if (i == position) {
                        return VIEW_ORDER
                    }
                }
            }

            return VIEW_EMPTY

        }


        /**
         * Any type other than section or line, including -1, gets the empty layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            return if (viewType == VIEW_SECTION) {
                val v = LayoutInflater.from(parent.context).inflate(
                    R.layout.list_cart_detail_header,
                    parent,
                    false
                )
                CartHeaderHolder(v)
            } else if (viewType == VIEW_ORDER) {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.list_cart, parent, false)
                CartHolder(v)
            }
            else{
                val v = LayoutInflater.from(parent.context).inflate(
                    R.layout.list_empty,
                    parent,
                    false
                )
                EmptyHolder(v)
            }

        }


        /**
         * The reverse case of `getDataOrder`: it gives a result only for header positions. Line
         * positions and positions past the end give (null, null).
         */
        private fun getDataHeader(position: Int): Pair<Int?, HeaderShop?> {

            var i = -1

            for ((v) in (data?.header?.withIndex() ?: listOf()).withIndex()) {

                val h = data!!.header!![v]

                val filterlist = data!!.obj!!.filter { f -> f.shop_name == h.shop_name }

                i++

                if (i == position) {
                    return Pair(v, data!!.header!![v])
                }

                for (child in filterlist) {
                    i++
                    if (i == position) {
                        return Pair(null, null)
                    }
                }
            }

            return Pair(null, null)

        }

        /**
         * Counts lines plus headers. Example: 3 lines in 2 shops give 5 rows. With no lines, it
         * gives 1 row for the empty view.
         */
        override fun getItemCount(): Int {

            val i = data?.obj?.count() ?: 0

            // one row for the empty view
            if (i == 0) {
                return 1
            }

            return (this.data?.obj?.count() ?: 0) + (this.data?.header?.count() ?: 0)

        }
    }

    /**
     * Fetches the cart for the stored user id, or an empty id when none is stored. `doAsync` only
     * queues the request, and the response arrives through the callback.
     */
    fun load(
        callback: () -> Unit
    ) {

        doAsync {
            val userId = Center.getUserIdLogin(applicationContext)
            val api = ApiInterface.getClient()
            val call = api.getCart(user = userId ?: "")
            call.enqueue(object : Callback<CartBean> {
                override fun onResponse(call: Call<CartBean>, response: Response<CartBean>) {
                    val body = response.body()
                    if (body != null && response.isSuccessful) {
                        // The order matters: `item` first, then `checkboxList` rebuilt from it,
                        // then a new adapter. Binding reads `checkboxList` by the indexes the
                        // adapter computes from the same `item`.
                        item = body
                        initCheckBoxList()
                        mCartAdapter = CartAdapter(item, this@CartActivity)
                        recyclerView.layoutManager = LinearLayoutManager(this@CartActivity)
                        recyclerView.adapter = mCartAdapter
                    }
                    // `callback` runs on success, on an unusable response and on failure, so the
                    // spinner is dismissed in every case. On an unusable response the previous
                    // `item` and adapter stay.
                    callback()
                }

                override fun onFailure(call: Call<CartBean>, t: Throwable) {
                    callback()
                }
            })
        }

    }

    /**
     * Caches the views of one cart line row.
     */
    class CartHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val name = itemView.cak7
        val yuan = itemView.mcTotalYuan
        val amount = itemView.mAmountTxt
        /**
         * Starts as a no-op, so the first bind can remove "the current watcher" before any real
         * one exists.
         */
        var amountTextWatcher: TextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        }
        val baht = itemView.mcTotalBaht
        val ckbox = itemView.cackBox1
        val imc = itemView.ckAttachment
        val color = itemView.mColor
        val size = itemView.msize
        val size_img = itemView.mSizeImg
        val color_img = itemView.mColorImg
        val remark = itemView.mRemarkItem
        val delete = itemView.mMinusAmount
        val plus = itemView.mAddAmount
        val buttonedit = itemView.edit
        val buttondelete = itemView.delete
        val productImage = itemView.imgb
        val attachment = itemView.mAttachment
        val attachment_label = itemView.mAttachmentLabel
        val edit = itemView.ca2
    }

    /**
     * Caches the views of one shop header row: name, shop select box, the craft and QC switches,
     * and their labels.
     */
    class CartHeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val name = itemView.mShopName
        val ckname = itemView.ckname
        val ccrarf = itemView.mSwitchCraft
        val cqc = itemView.mSwitchQc
        val tcrarf = itemView.mCraft
        val tqc = itemView.mQc
    }

}
