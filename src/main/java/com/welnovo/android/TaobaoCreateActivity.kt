/*
 * Screen for entering a Taobao id, password, remarks and a list of order rows (order text and
 * price), then submitting them to the server through ApiInterface. onCreate fills the labels from
 * getResource and starts loadCash, whose callback runs loadCalculator so the payment totals show
 * the balance and the quoted prices. listOrder is shared by the activity and the adapter: non-null
 * entries are editable rows, and the null entry renders the add-row button. Edits write back into
 * that list and re-run loadCalculator. Saving goes through chkSave and a confirmation dialog, then
 * posts the rows and keeps mSave disabled while the request is pending.
 */
package com.welnovo.android

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welnovo.android.apisend.SendTaobao
import com.welnovo.android.apisend.SendTaobaoCalculator
import com.welnovo.android.config.Center.Companion.confirm
import com.welnovo.android.config.Center.Companion.format
import com.welnovo.android.config.Center.Companion.getLogin
import com.welnovo.android.config.Center.Companion.getResource
import com.welnovo.android.config.Center.Companion.getUserIdLogin
import com.welnovo.android.config.Center.Companion.setCash
import com.welnovo.android.config.Center.Companion.showMessage
import com.welnovo.android.config.CipherConversion
import com.welnovo.android.database.UserLogin
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.models.ResponseStringBean
import com.welnovo.android.models.TaobaoCalculatorBean
import com.welnovo.android.models.TaobaoOrder
import com.welnovo.android.network.ApiInterface
import dmax.dialog.SpotsDialog
import kotlinx.android.synthetic.main.activity_taobao_create.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TaobaoCreateActivity : AppCompatActivityCustom() {
    companion object {
        const val START_ACTIVITY_REQUEST_CODE = 0
    }

    /**
     * Spinner built in onCreate, shown when a save starts and dismissed in both save callbacks.
     */
    var progressDialog: AlertDialog? = null
    private lateinit var mTaobaoCreateAdapter: TaobaoCreateAdapter

    private var user: UserLogin? = null

    /**
     * Starts with one empty row plus a null placeholder that the adapter draws as the add-row
     * item. Counting and submitting always go through filterNotNull so the placeholder is skipped,
     * and inserts go at size-1 so it stays last.
     */
    val listOrder = arrayListOf<TaobaoOrder?>(TaobaoOrder(), null)
    /**
     * Balance from the last good loadCash response; it stays 0.0 until then, or if the server
     * value does not parse, and chkSave compares the quoted total against it.
     */
    private var cash:Double = 0.0
    private var yuan_current = 0.0
    /**
     * Currency label drawn beside each row's price; it is loaded in onCreate before setRecycle so
     * the first bound rows already have it.
     */
    private var yuan = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_taobao_create)

        progressDialog = SpotsDialog.Builder()
                .setContext(this)
                .setTheme(R.style.DialogCustom)
                .build()
        // Read once here for the userid that loadCalculator sends; saving calls getLogin again for
        // the username and password.
        user = getLogin(applicationContext)
        yuan = getResource(applicationContext, "cn_currency")

        // setupViews also starts the cash request, but its callbacks arrive asynchronously, so the
        // recycler and events are set up before any totals are written.
        setupViews()
        setRecycle()
        setupEvent()

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    private fun setRecycle() {
        mTaobaoCreateAdapter = TaobaoCreateAdapter(listOrder, applicationContext)
        mRecyclerView.adapter = mTaobaoCreateAdapter
        mRecyclerView.layoutManager = LinearLayoutManager(applicationContext)
    }
    private fun setupViews() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.title = getResource(applicationContext, "taobao_new")

        mHeader1.text = getResource(applicationContext, "detail")
        mTaobao.text = getResource(applicationContext, "taobao_id")
        mTaobaoValue.hint = getResource(applicationContext, "taobao_id")

        mMessage.text = getResource(applicationContext, "or_send_to_this_taobao")

        mPasswordTaobao.text = getResource(applicationContext, "taobao_password")
        mPasswordTaobaoValue.hint = getResource(applicationContext, "taobao_password")

        mQuote.text = getResource(applicationContext, "remark_for_this_order")
        mQuoteValue.hint = getResource(applicationContext, "remark_for_this_order")

        mHeader2.text = getResource(applicationContext, "payment_thing")
        mWantcash.text = getResource(applicationContext, "total_have_to_paid")
        mCash.text = getResource(applicationContext, "your_balance")
        mYuan.text = getResource(applicationContext, "cash_cn")

        mCash.text = getResource(applicationContext, "your_balance")
        mPaymentType.text = getResource(applicationContext, "payment_typing")
        mPaymentTypeValue.text = getResource(applicationContext, "using_system_cash")

        mRemark.text = getResource(applicationContext, "remark")
        mRemarkValue.hint = getResource(applicationContext, "remark")

        mHeader3.text = getResource(applicationContext, "list_word")

        mTotalYuan.text = getResource(applicationContext, "cn_cash")
        mTotalService.text = getResource(applicationContext, "total_service")
        mTotalBaht.text = getResource(applicationContext, "total_to_paid")

        mSave.text = getResource(applicationContext, "save_button")

        // Chained so totals are requested only after the balance answer arrives; if the cash call
        // fails the totals stay empty until a row edit calls loadCalculator.
        loadCash{
            loadCalculator()
        }
    }

    /**
     * Asks for the logged-in user's balance ("0" when no id is stored). On a network failure it
     * only logs and never calls callback; with a body and a successful status it shows the balance
     * and then calls callback, even when isError is set, in which case the earlier cash value is
     * shown.
     */
    fun loadCash(callback: () -> Unit) {
        ApiInterface.getClient().getUserCash(getUserIdLogin(this) ?: "0")
            .enqueue(object : Callback<ResponseStringBean> {
                override fun onFailure(call: Call<ResponseStringBean>, t: Throwable) {
                    Log.e("feed_network", t.message.toString())
                }

                override fun onResponse(call: Call<ResponseStringBean>, response: Response<ResponseStringBean>) {
                    response.body()?.let {
                        if (response.isSuccessful) {
                            if (it.isError) {
                                showMessage(this@TaobaoCreateActivity, it.message)
                            } else {
                                // For example obj "1250.50" gives cash 1250.5; a non-numeric obj
                                // gives 0.0 while setCash still receives the raw string.
                                cash = it.obj.toDoubleOrNull() ?: 0.0
                                setCash(it.obj)
                            }
                            mCashValue.text = format(cash) + " " + getResource(applicationContext, "thai_currency")
                            callback()
                        }
                    }
                }
            })
    }
    /**
     * Sends the number of real rows and the sum of their prices; a price that does not parse
     * counts as 0. For example prices "100", "" and "25.5" send count "3" and sum "125.5". It runs
     * on every price keystroke, so several requests can be in flight, and whichever response
     * arrives last sets the fields.
     */
    fun loadCalculator() {
        val mSendTaobaoCalculator = SendTaobaoCalculator(
            user?.userid ?: "0",
            listOrder.filterNotNull().size.toString(),
            listOrder.filterNotNull().map { it.price.toDoubleOrNull() ?: 0.0 }.sum().toString()
        )
        ApiInterface.getClient().getTaobaoCalculator(data = mSendTaobaoCalculator)
            .enqueue(object : Callback<TaobaoCalculatorBean> {
                override fun onFailure(call: Call<TaobaoCalculatorBean>, t: Throwable) {
                    Log.e("feed_network", t.message.toString())
                }

                override fun onResponse(call: Call<TaobaoCalculatorBean>, response: Response<TaobaoCalculatorBean>) {
                    response.body()?.let {
                        if (response.isSuccessful) {
                            if (it.isError) {
                                showMessage(this@TaobaoCreateActivity, it.message)
                            } else {
                                // mWantcashValue is what chkSave parses for the balance check, and
                                // mTotalBahtValue is filled from the same price_cn value.
                                mWantcashValue.text = it.obj.price_cn
                                mYuanValue.text = it.obj.cash_cn
                                mTotalYuanValue.text = it.obj.total_order
                                mTotalServiceValue.text = it.obj.price_th
                                mTotalBahtValue.text = it.obj.price_cn
                            }
                        }
                    }
                }
            })
    }

    fun setupEvent() {
        // A save runs only if chkSave passes and the user accepts the confirmation; the request is
        // built inside the confirm callback.
        mSave.setOnClickListener {
            if(chkSave()) {
                confirm(
                    this@TaobaoCreateActivity,
                    getResource(applicationContext, "approve_question_desc")
                ) {
                    // Posts the show call to the UI thread through Anko.
                    doAsync {
                        uiThread {
                            progressDialog?.show() // show
                        }
                    }
                    // Blocks a second submit while this one is pending; it is turned back on when
                    // the request fails, when the server reports isError, or when the body is
                    // null.
                    mSave.isEnabled = false
                    getLogin(applicationContext)?.let {
                        // Order texts and prices come from the same filtered list in the same
                        // order, so index i of one list matches index i of the other. The Taobao
                        // password is passed through CipherConversion.encrypt before sending.
                        val mSendTaobao = SendTaobao(
                            it.username,
                            it.password,
                            mTaobaoValue.text.toString(),
                            CipherConversion.encrypt(mPasswordTaobaoValue.text.toString()),
                            mRemarkValue.text.toString(),
                            mQuoteValue.text.toString(),
                            listOrder.filterNotNull().map { mData -> mData.order },
                            listOrder.filterNotNull().map { mData -> mData.price })
                        ApiInterface.getClient().saveTaobao(data = mSendTaobao)
                                .enqueue(object : Callback<ResponseBean> {
                                    override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                                        mSave.isEnabled = true
                                        doAsync {
                                            uiThread {
                                                progressDialog?.dismiss() // hide
                                            }
                                        }
                                    }

                                    override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                                        doAsync {
                                            uiThread {
                                                progressDialog?.dismiss() // hide
                                            }
                                        }
                                        response.body()?.let {
                                            if (response.isSuccessful) {
                                                if (it.isError) {
                                                    mSave.isEnabled = true
                                                    showMessage(this@TaobaoCreateActivity, it.message)
                                                } else {
                                                    // The screen closes only after the server's message
                                                    // is acknowledged, and RESULT_OK is set before
                                                    // finish so the caller receives it.
                                                    showMessage(this@TaobaoCreateActivity, it.message) {
                                                        sendDataBackToPreviousActivity()
                                                        finish()
                                                    }
                                                }
                                            }
                                        } ?: run {
                                            mSave.isEnabled = true
                                            showMessage(this@TaobaoCreateActivity, "Error call service")
                                        }
                                    }
                                })
                    }
                }
            }
        }
    }

    /**
     * Collects every problem first, shows them together in one dialog joined by newlines, and
     * returns false if any check failed.
     */
    fun chkSave():Boolean { // Validates the order before saving
        // String message list for each fields
        val messages = arrayListOf<String>()
        var res = true

        // The quoted total is the field text with the currency suffix removed; for example cash
        // 500 against "750.00" fails. Text that does not parse becomes 0.0, so the check then
        // passes.
        if(cash < mWantcashValue.text.toString().removeSuffix(getResource(applicationContext, "thai_currency")).toDoubleOrNull() ?: 0.0){
            messages.add(getResource(applicationContext, "no_remain_cash")) // Remaining cash is not enough.
            res = false
        }

        // Prices "0", "" or non-numeric all count as 0 and fail; the reported number is the
        // 1-based position among real rows, and this message is a fixed literal rather than a
        // getResource lookup.
        listOrder.filterNotNull().forEachIndexed { index, it ->
            if (it.price.toDoubleOrNull() ?: 0.0 == 0.0) {
                messages.add("รายการที่ ${index + 1} ราคาต้องมากกว่า 0")
                res = false
            }
        }

        if(messages.size > 0) {
            showMessage(this@TaobaoCreateActivity, messages.joinToString("\n"))
        }
        return res
    }

    /**
     * Returns the launching intent unchanged; only the result code carries the success.
     */
    fun sendDataBackToPreviousActivity() {
        setResult(RESULT_OK, intent)
    }

    /**
     * Inner so it can read yuan and call loadCalculator. It gets the same list instance as
     * listOrder, so its inserts, removals and edits change what the activity counts and submits.
     */
    inner class TaobaoCreateAdapter(val data: MutableList<TaobaoOrder?>, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var VIEW_ADD = 0
        private val VIEW_ITEM = 1

        override fun getItemCount(): Int {
            return data.size
        }

        /**
         * The null placeholder maps to the add-row layout; every other entry is an editable order
         * row.
         */
        override fun getItemViewType(position: Int): Int {
            return if (data[position] != null) VIEW_ITEM else VIEW_ADD
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == VIEW_ITEM) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_taobao_create, parent, false)
                return TaobaoCreateHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_create_new, parent, false)
                return TaobaoAddRowHolder(view)
            }
        }

        /**
         * Listeners read holder.adapterPosition when they fire rather than the bound position,
         * because inserts and removals shift rows after binding.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TaobaoCreateHolder) {
                val mData = data[position]
                holder.no.text = "${position + 1}."
                holder.order.setText(mData?.order)
                holder.price.setText(mData?.price)
                holder.yuan.text = yuan
                // The order text is stored straight into the shared row; only price edits re-run
                // loadCalculator, since order text does not affect the totals.
                holder.order.afterTextChanged {
                    val mOrder = data[holder.adapterPosition]
                    mOrder?.order = it
                }
                holder.price.afterTextChanged {
                    val mOrder = data[holder.adapterPosition]
                    mOrder?.price = it
                    loadCalculator()
                }
                holder.remove.setOnClickListener {
                    val removedPosition = holder.adapterPosition
                    // The range check ignores a tap whose position is outside the list.
                    if (removedPosition in 0 until data.size) {
                        data.removeAt(removedPosition)
                        notifyItemRemoved(removedPosition)
                        // Rebinding the following rows renumbers their "n." labels; for example
                        // removing the first of three rows makes the old second row show "1.".
                        notifyItemRangeChanged(removedPosition, itemCount)
                        loadCalculator()
                    }
                }
            } else if (holder is TaobaoAddRowHolder) {
                // With data [A, B, null] (size 3) the new row goes to index 2, giving [A, B, new,
                // null], so the add-row stays last.
                holder.add.setOnClickListener {
                    // New rows go before the trailing add-row entry
                    val insertPosition = if (data.size == 0) 0 else data.size-1
                    data.add(insertPosition, TaobaoOrder())
                    notifyItemInserted(insertPosition)
                    notifyItemRangeChanged(insertPosition, itemCount)
                    loadCalculator()
                }
            }
        }
    }

    /**
     * Caches the views of list_taobao_create that onBindViewHolder fills and wires.
     */
    class TaobaoCreateHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val no: TextView = itemView.findViewById(R.id.mNo)
        val order: EditText = itemView.findViewById(R.id.mOrder)
        val yuan: TextView = itemView.findViewById(R.id.mYuanPostfix)
        val price: EditText = itemView.findViewById(R.id.mPrice)
        val remove: LinearLayout = itemView.findViewById(R.id.mRemove)
    }

    /**
     * Holds the clickable area of list_create_new that adds a new row.
     */
    class TaobaoAddRowHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val add: LinearLayout = itemView.findViewById(R.id.mAdd)
    }
}
