/*
 * Shows a refreshable list of balance entries for one reference id, fetched from whichever API
 * endpoint matches the load type passed in the intent. onCreate reads the "id" and "type" extras,
 * wires swipe-to-refresh and the adapter, then calls loadData; a pull-to-refresh goes through the
 * same path. loadData picks the request on a background thread, and loadFinish enqueues it and, on
 * a usable response, replaces the adapter's rows. Each outcome in loadFinish, and an unmatched
 * type, runs the callback that stops the refresh spinner.
 */
package com.welnovo.android

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welnovo.android.apisend.SendId
import com.welnovo.android.apisend.SendIdAndUser
import com.welnovo.android.config.Center
import com.welnovo.android.config.ProgressViewHolder
import com.welnovo.android.enums.BalanceRefLoad
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.holder.EmptyHolder
import com.welnovo.android.models.Balance
import com.welnovo.android.models.BalanceBean
import com.welnovo.android.network.ApiInterface
import kotlinx.android.synthetic.main.activity_balance_ref_list.*
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Response

class BalanceRefListActivity : AppCompatActivityCustom() {
    private lateinit var mBalanceAdapter:BalanceAdapter
    /**
     * Read from the "type" extra; when it is null or matches no branch, loadData sends no request
     * and only runs the callback.
     */
    var typeLoad: BalanceRefLoad? = null
    private var id : String = "0"
    /**
     * Label text read once in onCreate and put in front of every bound remain value.
     */
    private var txtRemain = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_balance_ref_list)

        id = intent.getStringExtra("id")
        typeLoad = intent.getParcelableExtra("type")

        txtRemain = Center.getResource(applicationContext, "remain")

        // A pull-down reloads through refreshItems, which uses the same loadData path as the first
        // load.
        swipe_container.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshItems()
            }
        })

        // Must run before loadData, because the response handler reads the lateinit
        // mBalanceAdapter and would throw if it were not yet set.
        setRecycle()
        setupWidget()
        loadData {
            onItemsLoadComplete()
        }

        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }


    fun refreshItems() {
        loadData {
            onItemsLoadComplete()
        }
    }

    /**
     * Passed as the callback to every loadData call, so the spinner stops on success, error and
     * failure alike.
     */
    fun onItemsLoadComplete() {
        swipe_container?.isRefreshing = false
    }


    private fun setRecycle() {
        // The adapter starts with null data, so getItemCount returns 0 and not even the empty row
        // appears until the first successful response.
        mBalanceAdapter = BalanceAdapter(null, applicationContext)
        mRecyclerView.adapter = mBalanceAdapter
        mRecyclerView.layoutManager = LinearLayoutManager(applicationContext)
    }


    private fun setupWidget() {
    }

    private fun loadData(callback: () -> Unit) {
        // doAsync runs the branch choice off the main thread; enqueue is asynchronous as well, and
        // Retrofit on Android delivers its callbacks on the main thread by default.
        doAsync {
            // The login is used only by the LOST_PACKAGE branch; when it is null, user id "0" is
            // sent.
            val login = Center.getLogin(applicationContext)
            if (typeLoad == BalanceRefLoad.ORDER) {
                // ORDER and EXPORT pass the id as a named argument, while the later branches wrap
                // it in a SendId request body.
                loadFinish(ApiInterface.Factory.client.getOrderBalance(id = id), callback)
            } else if (typeLoad == BalanceRefLoad.EXPORT) {
                loadFinish(ApiInterface.Factory.client.getPaymentBalance(id = id), callback)
            } else if (typeLoad == BalanceRefLoad.ALIPAY) {
                loadFinish(ApiInterface.Factory.client.getAlipayBalance(data = SendId(id)), callback)
            } else if (typeLoad == BalanceRefLoad.TRANSFER) {
                loadFinish(ApiInterface.Factory.client.getTransferBalance(data = SendId(id)), callback)
            } else if (typeLoad == BalanceRefLoad.TAOBAO) {
                loadFinish(ApiInterface.Factory.client.getTaobaoBalance(data = SendId(id)), callback)
            } else if (typeLoad == BalanceRefLoad.LOST_PACKAGE) {
                loadFinish(ApiInterface.Factory.client.getLostpackageBalance(data = SendIdAndUser(id, login?.userid
                        ?: "0")), callback)
            } else if (typeLoad == BalanceRefLoad.SHOPCASHBACK) {
                loadFinish(ApiInterface.Factory.client.getShopbackBalance(data = SendId(id)), callback)
            } else {
                // An unknown or null type still stops the spinner and leaves the list as it was.
                callback()
            }
        }
    }

    private fun loadFinish(call: Call<BalanceBean>, callback: () -> Unit) {
        call.enqueue(object : retrofit2.Callback<BalanceBean> {
            override fun onFailure(call: Call<BalanceBean>, t: Throwable) {
                callback()
                Log.e("feed_network", t.message.toString())
            }

            override fun onResponse(call: Call<BalanceBean>, response: Response<BalanceBean>) {
                val responseBody = response.body()
                // A null body or a non-2xx status keeps the current rows and only runs the
                // callback.
                if (responseBody == null || !response.isSuccessful) {
                    callback()
                    return
                }
                // An API-level error shows its message and leaves the rows unchanged; the callback
                // still runs below.
                if (responseBody.isError) {
                    Center.showMessage(this@BalanceRefListActivity, responseBody.message)

                } else {
                    // The list is created on the first good response; clear then addAll replaces
                    // rows instead of appending, so 3 old rows followed by a 2-row response leave
                    // exactly 2.
                    if (mBalanceAdapter.data == null) {
                        mBalanceAdapter.data = ArrayList()
                    }
                    mBalanceAdapter.data!!.clear()
                    mBalanceAdapter.data!!.addAll(responseBody.obj)
                    mBalanceAdapter.notifyDataSetChanged()
                }

                callback()
            }

        })
    }

    class BalanceHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val date = itemView.findViewById<TextView>(R.id.mDate)
        val no = itemView.findViewById<TextView>(R.id.mNo)
        val desc = itemView.findViewById<TextView>(R.id.mDesc)
        val time = itemView.findViewById<TextView>(R.id.mTime)
        val amount = itemView.findViewById<TextView>(R.id.mAmount)
        val remain = itemView.findViewById<TextView>(R.id.mRemain)
    }

    /**
     * Inner class so binding can read txtRemain and the activity's applicationContext.
     */
    inner class BalanceAdapter(var data: MutableList<Balance>?, val context:Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * getItemViewType returns these codes, and onCreateViewHolder maps VIEW_EMPTY, or any
         * other unmatched code, to its final else branch.
         */
        private val VIEW_ITEM = 1
        private var VIEW_PROG = 0
        private val VIEW_EMPTY = -1

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if(data ==null){
                return
            }

            // Only item rows index into data; the placeholder row shown for an empty list is an
            // EmptyHolder, so it never reaches data!![position].
            if (holder is BalanceHolder) {
                val balance = data!![position]
                holder.date.text = balance?.create_date
                holder.no.text = balance?.balance_no
                holder.desc.text = balance?.detail
                holder.time.text = balance?.create_time



                // Commas are stripped only for parsing, so "1,250.50" becomes 1250.5 for the sign
                // test while the original string is what gets displayed; a missing or unparsable
                // value gives null.
                val numberAmount = balance?.amount?.replace(",", "")?.toDoubleOrNull()
                val numberRemain = balance?.remain?.replace(",", "")?.toDoubleOrNull()
                // types equal to "balance" picks the thai_currency text; any other value, null
                // included, picks cn_currency.
                val currency = if (balance?.types == "balance") Center.getResource(applicationContext, "thai_currency") else Center.getResource(applicationContext, "cn_currency")
                if (numberAmount != null) {
                    holder.amount.text = "${balance.amount} $currency"
                    // Negative amounts turn red, and zero or positive ones green; for example,
                    // "-300.00" parses to -300.0 and is shown in red.
                    if (numberAmount < 0){
                        holder.amount.setTextColor(ContextCompat.getColor(context, R.color.colorRed))
                    } else {
                        holder.amount.setTextColor(ContextCompat.getColor(context, R.color.colorGreen))
                    }
                } else {
                    // An unparsable amount is shown as a formatted zero in green, not as the raw
                    // text.
                    holder.amount.setTextColor(ContextCompat.getColor(context, R.color.colorGreen))
                    holder.amount.text = "${Center.format(0.0)} $currency"
                }
                // The remain line is filled only when its value parses; otherwise it is blanked,
                // so a recycled view keeps no stale text.
                if (numberRemain != null) {
                    holder.remain.setTextColor(ContextCompat.getColor(context, R.color.colorSubText))
                    holder.remain.text = "$txtRemain ${balance.remain} $currency"
                } else {
                    holder.remain.setTextColor(ContextCompat.getColor(context, R.color.colorSubText))
                    holder.remain.text = ""
                }
            } else if (holder is ProgressViewHolder) {
                holder.progressBar.isIndeterminate = true
            } else if (holder is EmptyHolder) {
                // The empty placeholder hides its action view, so it offers nothing to tap.
                holder.layout.setBackgroundResource(R.color.colorSubWhite)
                holder.image.setImageResource(R.drawable.empty_balance)
                holder.text.setText(Center.getResource(applicationContext, "no_data"))
                holder.action.visibility = View.GONE
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val v: View
            return if (viewType == VIEW_ITEM) {
                v = LayoutInflater.from(parent.context).inflate(R.layout.list_balance, parent, false)
                BalanceHolder(v)
            } else if (viewType == VIEW_PROG) {
                v = LayoutInflater.from(parent.context).inflate(R.layout.progressbar, parent, false)
                ProgressViewHolder(v)
            } else {
                v = LayoutInflater.from(parent.context).inflate(R.layout.list_empty, parent, false)
                EmptyHolder(v)
            }
        }

        override fun getItemViewType(position: Int): Int {
            return if (data == null|| data!!.size == 0) {
                VIEW_EMPTY
            } else {
                // A null entry gets the progress row instead of a balance row.
                if (data!![position] != null) VIEW_ITEM else VIEW_PROG
            }
        }

        /**
         * null data gives 0 rows, an empty list gives exactly 1 placeholder row, and n entries
         * give n rows.
         */
        override fun getItemCount(): Int {
            if(data == null){
                return 0
            }
            if (data!!.size == 0) {
                return 1 //Empty
            }
            return data!!.size
        }
    }
}
