/*
 * Shows the logged-in user's saved shipping addresses in a swipe-to-refresh list, and lets the
 * user delete an entry or pick one to hand back to the calling screen. onCreate sets up the
 * adapter with no data and starts a load; loadData posts the stored credentials, then refills the
 * adapter's list in place and notifies it. A delete in a row posts the address id with the same
 * credentials and, on success, shows the refresh spinner and reloads the whole list. Tapping a row
 * stores it as the activity result under "selectItem" and closes the screen.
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
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welnovo.android.apisend.SendIdAndUserPassword
import com.welnovo.android.apisend.SendLogin
import com.welnovo.android.config.Center
import com.welnovo.android.config.ProgressViewHolder
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.holder.EmptyHolder
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.models.UserShipping
import com.welnovo.android.models.UserShippingBean
import com.welnovo.android.network.ApiInterface
import kotlinx.android.synthetic.main.activity_address.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddressActivity : AppCompatActivityCustom() {

    private lateinit var mAddressAdapter: AddressAdapter

    /**
     * Row label prefix, read from the "shipping_type" resource in onCreate before any row is
     * bound.
     */
    private var shipping_type = ""

    /**
     * Inner so rows can reach the activity's swipe_container, refreshItems and result methods. A
     * null data list means nothing has loaded yet and gives zero rows. An empty list gives one
     * placeholder row. A null element gives a progress row.
     */
    inner class AddressAdapter(var data: MutableList<UserShipping?>?, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Last tapped address; it is only set in the card click handler.
         */
        var selectItem: UserShipping? = null

        /**
         * These codes must agree between getItemViewType and onCreateViewHolder. Any type other
         * than item or progress falls through to the empty holder.
         */
        private var VIEW_PROG = 0
        private val VIEW_ITEM = 1
        private val VIEW_EMPTY = -1

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            if (data == null)
                return

            if (holder is AddressHolder) {

                val shipping = data!![position]
                holder.name.text = shipping?.name
                holder.address.text = shipping?.address
                holder.tel.text = shipping?.phone
                holder.shipping.text = "$shipping_type : ${shipping?.shipping_name ?: ""}"

                // The button is disabled at once so repeated taps cannot send duplicate deletes.
                // It is enabled again on the second confirm lambda, on an error flag in the body,
                // or on an unsuccessful or bodiless response.
                holder.delete.setOnClickListener { view ->

                    view.isEnabled = false

                    // Only the first lambda sends the delete request; the second lambda only
                    // restores the button.
                    Center.confirm(this@AddressActivity, {
                        val loginBean = Center.getLogin(applicationContext)

                        // Missing id or credentials are sent as empty strings rather than aborting
                        // the call.
                        val sendIdAndUserPassword = SendIdAndUserPassword(
                                shipping?.id ?: "",
                                loginBean?.username ?: "",
                                loginBean?.password ?: ""
                        )
                        ApiInterface.getClient().deleteUserAddress(data = sendIdAndUserPassword)
                                .enqueue(object : Callback<ResponseBean> {
                                    override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                                        Log.e("feed_network", t.message.toString())
                                    }

                                    override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                                        val body = response.body()
                                        if (body != null && response.isSuccessful) {
                                            if (body?.isError == true) {
                                                view.isEnabled = true
                                                Center.showMessage(this@AddressActivity, body.message)
                                            } else {
                                                // On success the button stays disabled because the
                                                // reload rebinds every row. uiThread switches the
                                                // spinner on, and refreshItems then enqueues the
                                                // reload, whose completion callback switches the
                                                // spinner off.
                                                doAsync {
                                                    uiThread {
                                                        swipe_container.isRefreshing = true
                                                    }
                                                    refreshItems()
                                                }
                                            }
                                        } else {
                                            view.isEnabled = true
                                        }
                                    }
                                })
                    }, {
                        view.isEnabled = true
                    })

                }

                // The position is read at click time through adapterPosition, not captured at bind
                // time, because rows may have shifted since binding. The screen finishes even when
                // the entry is null and no result was set.
                holder.card.setOnClickListener {
                    selectItem = data!![holder.adapterPosition]
                    if (selectItem != null)
                        sendDataBackToPreviousActivity(selectItem!!)
                    finish()
                }

            } else if (holder is ProgressViewHolder) {
                holder.progressBar.isIndeterminate = true
            } else if (holder is EmptyHolder) {
                // Placeholder for an empty list: it shows the "no_data" text and hides its action
                // view.
                holder.layout.setBackgroundResource(R.color.colorSubWhite)
                holder.image.setImageResource(R.drawable.empty_payment)
                holder.text.text = Center.getResource(applicationContext, "no_data")
                holder.action.visibility = View.GONE
            }

        }

        /**
         * Example: data = [a, null] gives types 1 and 0. An empty list gives -1 for its single
         * placeholder position.
         */
        override fun getItemViewType(position: Int): Int {

            if (data == null || data!!.size == 0) {
                return VIEW_EMPTY
            }

            return if (data!![position] != null) {
                VIEW_ITEM
            } else {
                VIEW_PROG
            }

        }

        /**
         * Example: null gives 0 rows, [] gives 1 placeholder row, and three addresses give 3 rows.
         */
        override fun getItemCount(): Int {
            if (data == null)
                return 0
            return if (data!!.size == 0) {
                1
            } else
                data!!.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            val viewHolder: RecyclerView.ViewHolder

            if (viewType == VIEW_ITEM) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_address, parent, false)
                viewHolder = AddressHolder(view)
            } else if (viewType == VIEW_PROG) {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.progressbar, parent, false)
                viewHolder = ProgressViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_empty, parent, false)
                viewHolder = EmptyHolder(view)
            }

            return viewHolder
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address)

        // Must be set before any binding, since every address row formats it into its shipping
        // text.
        shipping_type = Center.getResource(applicationContext, "shipping_type")

        setupAdapter()

        // The first load does not turn the spinner on; only swipe and delete show it.
        refreshItems()

        swipe_container.setOnRefreshListener {
            refreshItems()
        }

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        // Get a support ActionBar corresponding to this toolbar
        val ab = supportActionBar

        // Enable the Up button
        ab!!.setDisplayHomeAsUpEnabled(true)

        toolbar.setNavigationOnClickListener { finish() }

    }

    fun refreshItems() {
        // The completion lambda stops the spinner on success, API error and network failure alike.
        loadData { onItemsLoadComplete() }
    }

    fun onItemsLoadComplete() {
        // Stop refresh animation
        swipe_container?.isRefreshing = false
    }

    private fun setupAdapter() {
        // Starting with null rather than an empty list means no "no data" placeholder flashes
        // while the first request is pending.
        mAddressAdapter = AddressAdapter(null, applicationContext)
        mRecyclerView.adapter = mAddressAdapter
        mRecyclerView.layoutManager = LinearLayoutManager(applicationContext)
    }

    /**
     * putExtra with this value requires UserShipping to be Parcelable or Serializable. The caller
     * reads it back under the "selectItem" key.
     */
    fun sendDataBackToPreviousActivity(selectItem: UserShipping) {
        val returnIntent = Intent()
        returnIntent.putExtra("selectItem", selectItem)
        // Set Result
        setResult(Activity.RESULT_OK, returnIntent)
    }

    /**
     * Replaces the adapter's whole list with the server response. callback is called exactly once
     * per request, from either onFailure or onResponse.
     */
    private fun loadData(callback: () -> Unit) {

        val loginBean = Center.getLogin(applicationContext)

        val loginUser = SendLogin(
                loginBean?.username ?: "",
                loginBean?.password ?: ""
        )

        ApiInterface.getClient().getUserAddress(data = loginUser)
                .enqueue(object : retrofit2.Callback<UserShippingBean> {
                    override fun onFailure(call: Call<UserShippingBean>, t: Throwable) {
                        callback()
                        Log.e("feed_network", t.message.toString())
                    }

                    override fun onResponse(call: Call<UserShippingBean>, response: Response<UserShippingBean>) {

                        val body = response.body()

                        // Called before the body checks so the spinner stops whatever the outcome.
                        callback()

                        if (body != null && response.isSuccessful) {

                            if (body.isError) {
                                Center.showMessage(this@AddressActivity, body.message)
                            } else {
                                // The first successful load creates the list. Later loads clear
                                // the same list in place, so the adapter keeps its reference and
                                // the new data replaces the old instead of being appended.
                                if (mAddressAdapter.data == null) {
                                    mAddressAdapter.data = arrayListOf()
                                } else if (mAddressAdapter.data!!.size > 0) {
                                    mAddressAdapter.data!!.clear()
                                }

                                mAddressAdapter.data!!.addAll(body.obj)

                                // A full data-set change is reported because both the row count
                                // and every row may differ, including the switch to or from the
                                // empty placeholder.
                                mAddressAdapter.notifyDataSetChanged()
                            }

                        }

                    }
                })

    }

    /**
     * Caches the row's views once per inflated layout so each bind only sets their text and click
     * listeners.
     */
    class AddressHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val card: CardView = itemView.findViewById(R.id.mCard)
        val name: TextView = itemView.findViewById(R.id.mNameSend)
        val address: TextView = itemView.findViewById(R.id.mAddressSend)
        val tel: TextView = itemView.findViewById(R.id.mTelSend)
        val shipping: TextView = itemView.findViewById(R.id.mShippingType)
        val delete: Button = itemView.findViewById(R.id.mBtnDelete)

    }

}
