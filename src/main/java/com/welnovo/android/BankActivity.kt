/*
 * Loads the signed-in user's bank withdrawal entries from the API and shows them in a RecyclerView
 * with pull-to-refresh. The screen asks for data once on creation and again on each swipe. When a
 * response arrives, the spinner stops and the list is replaced. The inner adapter shows a
 * placeholder row when the list is empty and a progress row for null entries. Tapping an entry
 * stores it as the activity result and closes the screen.
 */
package com.welnovo.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welnovo.android.apisend.SendLogin
import com.welnovo.android.config.Center
import com.welnovo.android.config.ProgressViewHolder
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.holder.EmptyHolder
import com.welnovo.android.models.BankWithdraw
import com.welnovo.android.models.BankWithdrawBean
import com.welnovo.android.network.ApiInterface
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BankActivity : AppCompatActivityCustom() {
    private lateinit var mBankAdapter: BankAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address)
        // The adapter is created before the first request because the response callback writes to
        // the lateinit mBankAdapter.
        setupAdapter()
        refreshItems()
        val mSwipeRefreshLayout = this.findViewById(R.id.swipe_container) as SwipeRefreshLayout
        mSwipeRefreshLayout.setOnRefreshListener { refreshItems() }
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        toolbar.setNavigationOnClickListener {
            finish()
        }
    }


    /**
     * The callback runs on failure and on every response before any checks, so the refresh spinner
     * stops even when nothing is shown. Missing login details are sent as empty strings.
     */
    private fun loadData(callback: () -> Unit) {
        val login = Center.getLogin(applicationContext)
        val username = login?.username ?: ""
        val password = login?.password ?: ""
        val send = SendLogin(username, password)
        ApiInterface.Factory.getClient().getBankWithdraw(data = send).enqueue(object : Callback<BankWithdrawBean> {
            override fun onFailure(call: Call<BankWithdrawBean>, t: Throwable) {
                callback.invoke()
                Log.e("feed_network", t.message.toString())
            }

            override fun onResponse(call: Call<BankWithdrawBean>, response: Response<BankWithdrawBean>) {

                val bean: BankWithdrawBean? = response.body()
                callback.invoke()
                // A null body or a non-2xx status leaves the current list unchanged.
                if (bean == null || !response.isSuccessful) return
                if (bean.isError) {
                    Center.showMessage(this@BankActivity, bean.message)
                } else {
                    // Clearing the old items before adding the new ones replaces the list rather
                    // than appending, so repeated refreshes do not duplicate rows.
                    if (mBankAdapter.data == null) mBankAdapter.data = ArrayList() else if (mBankAdapter.data!!.size > 0) mBankAdapter.data!!.clear()
                    mBankAdapter.data!!.addAll(bean.obj)
                    mBankAdapter.notifyDataSetChanged()
                }
            }
        })
    }

    /**
     * Used both for the first load in onCreate and for swipe-to-refresh.
     */
    fun refreshItems() = loadData { onItemsLoadComplete() }
    fun onItemsLoadComplete() {
        // The lookup is nullable, so a missing view is skipped instead of throwing.
        findViewById<SwipeRefreshLayout?>(R.id.swipe_container)?.isRefreshing = false
    }

    private fun setupAdapter() {
        mBankAdapter = BankAdapter(null, applicationContext)
        findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mBankAdapter
        findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = LinearLayoutManager(applicationContext)
    }


    /**
     * Only sets the result. The click handler calls finish afterwards to deliver it.
     */
    fun sendDataBackToPreviousActivity(selectItem: BankWithdraw) {
        val returnIntent = Intent()
        returnIntent.putExtra("selectItem", selectItem)
        setResult(Activity.RESULT_OK, returnIntent)
    }

    /**
     * A null list gives no rows, an empty list gives one placeholder row, and a null element gives
     * a progress row.
     */
    inner class BankAdapter(var data: MutableList<BankWithdraw>?, val context: Context) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {
        private val VIEW_EMPTY = -1
        private var VIEW_PROG = 0
        private val VIEW_ITEM = 1
        var selectItem: BankWithdraw? = null

        override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
            val data = data ?: return
            if (holder is BankHolder) {
                val withdraw = data[position]
                holder.no.text = withdraw?.branch_no
                holder.name.text = withdraw?.branch_bank
                holder.acc.text = withdraw?.branch_name
                // finish runs even when the entry is null. In that case no result is set, so the
                // caller gets Android's default cancelled result.
                holder.itemView.setOnClickListener {
                    selectItem = withdraw
                    if (selectItem != null) {
                        sendDataBackToPreviousActivity(selectItem!!)
                    }
                    finish()
                }
            } else if (holder is ProgressViewHolder) {
                holder.progressBar.isIndeterminate = true
            } else if (holder is EmptyHolder) {
                holder.layout.setBackgroundResource(R.color.colorSubWhite)
                holder.image.setImageResource(R.drawable.empty_payment)
                holder.text.text = Center.getResource(applicationContext, "no_data")
                holder.action.visibility = View.GONE
            }
        }

        override fun getItemViewType(position: Int): Int {
            val data = data
            // For example, with an empty list getItemCount returns 1, and position 0 maps here to
            // VIEW_EMPTY.
            return if (data == null || data.size == 0) {
                VIEW_EMPTY
            } else if (data[position] != null) {
                VIEW_ITEM
            } else {
                VIEW_PROG
            }

        }

        override fun getItemCount(): Int {
            val data = data ?: return 0
            // With 3 entries this returns 3. With 0 entries it returns 1 so the placeholder can be
            // shown.
            return if (data.size == 0) 1 else data.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
            val context = parent.context
            if (viewType == VIEW_ITEM) {
                val view = LayoutInflater.from(context).inflate(R.layout.list_bank, parent, false)
                return BankHolder(view)
            } else if (viewType == VIEW_PROG) {
                val view = LayoutInflater.from(context).inflate(R.layout.progressbar, parent, false)
                return ProgressViewHolder(view)
            } else {
                return EmptyHolder(LayoutInflater.from(context).inflate(R.layout.list_empty, parent, false))
            }
        }
    }

    /**
     * Looks up the three text views once per inflated row, so binding only sets their text.
     */
    class BankHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        val no: TextView = itemView.findViewById(R.id.mBankNo)
        val name: TextView = itemView.findViewById(R.id.mBankName)
        val acc: TextView = itemView.findViewById(R.id.mBankAcc)

    }
}
