/*
 * Shows the signed-in user's saved receipts in a pull-to-refresh list where each can be added,
 * edited or deleted, and a tapped one is returned to the calling screen. onCreate reads localized
 * labels through Center.getResource into fields that the adapter reads while binding rows. It then
 * builds the views, adapter and click handlers and starts a first load. loadData sends the stored
 * login to getReceipts and replaces the adapter's list in place, and refreshItems wraps it so the
 * spinner stops afterwards. A successful delete, or a RESULT_OK from the create/edit screen via
 * onActivityResult, triggers the same reload.
 */
package com.welnovo.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.welnovo.android.apisend.SendIdAndUserPassword
import com.welnovo.android.apisend.SendLogin
import com.welnovo.android.config.Center
import com.welnovo.android.config.ProgressViewHolder
import com.welnovo.android.extensions.AppCompatActivityCustomWithPicker
import com.welnovo.android.models.Receipt
import com.welnovo.android.models.ReceiptBean
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.network.ApiInterface

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReceiptActivity : AppCompatActivityCustomWithPicker() {
    /**
     * Assigned only in setupAdapter. loadData's response writes into it, so setupAdapter must run
     * before any load is started.
     */
    private lateinit var mReceiptAdapter: ReceiptAdapter

    /**
     * Label strings are filled once in onCreate before the adapter exists, so every bind sees the
     * localized text.
     */
    var name: String = ""
    var address: String = ""
    var phone: String = ""
    var tax: String = ""
    var type: String = ""
    var edit: String = ""
    var delete: String = ""

    /**
     * Create and edit are both launched with this one code, so onActivityResult cannot tell them
     * apart and reloads after either.
     */
    companion object {
        // The request code must be a 16-bit number
        const val START_ACTIVITY_CREATE_REQUEST_CODE = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receipt)

        name = Center.getResource(applicationContext, "receipt_name")
        address = Center.getResource(applicationContext, "receipt_address")
        phone = Center.getResource(applicationContext, "receipt_phone")
        tax = Center.getResource(applicationContext, "receipt_tax")
        type = Center.getResource(applicationContext, "receipt_type")
        edit = Center.getResource(applicationContext, "edit")
        delete = Center.getResource(applicationContext, "delete")

        setViews()
        setupAdapter()
        setEvents()

        // Pull to refresh
        doAsync {
            // The spinner is switched on from the UI thread. refreshItems only enqueues a Retrofit
            // call, and its callbacks arrive back on the main thread on Android.
            uiThread {
                findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = true
            }
            refreshItems()
        }
        // On a manual pull the layout already shows its own spinner, so this listener goes
        // straight to refreshItems.
        findViewById<SwipeRefreshLayout>(R.id.swipe_container).setOnRefreshListener { refreshItems() }

        // Toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // Closing this way sets no result, so the caller receives RESULT_CANCELED.
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    private fun setEvents() {

        findViewById<Button>(R.id.mBottomAction).setOnClickListener {
            findViewById<Button>(R.id.mBottomAction).isEnabled = false
            val createIntent = Intent(applicationContext, ReceiptCreateActivity::class.java)
            // The create screen's RESULT_OK comes back through onActivityResult, which reloads the
            // list.
            startActivityForResult(createIntent, START_ACTIVITY_CREATE_REQUEST_CODE)
            findViewById<Button>(R.id.mBottomAction).isEnabled = true
        }

    }

    private fun setViews() {

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = Center.getResource(applicationContext, "user_receipt")

        val button = findViewById<Button>(R.id.mBottomAction)
        button.text = Center.getResource(applicationContext, "add_user_receipt")
    }

    /**
     * loadData calls its callback on both failure and response paths, so the spinner stops
     * whatever the outcome.
     */
    fun refreshItems() {
        loadData {
            onItemsLoadComplete()
        }
    }

    fun onItemsLoadComplete() {
        // Stop refresh animation
        findViewById<SwipeRefreshLayout>(R.id.swipe_container)?.isRefreshing = false
    }

    /**
     * Declared inner so it can read the activity's label fields and call startActivityForResult
     * and finish. The list is held by reference and refilled in place by loadData.
     */
    inner class ReceiptAdapter(
            val data: MutableList<Receipt?>,
            val context: Context
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * View type codes. A null entry in data maps to VIEW_PROG and gets a progress row instead
         * of a receipt card.
         */
        private var VIEW_PROG = 0
        private val VIEW_ITEM = 1

        var selectItem: Receipt? = null

        override fun getItemViewType(position: Int): Int {
            // Null entries are shown as a progress row
            return if (data[position] != null)
                VIEW_ITEM
            else
                VIEW_PROG
        }

        override fun getItemCount(): Int {
            return data.size
        }

        /**
         * Inflated with attachToRoot false because RecyclerView attaches holder views itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val viewHolder: RecyclerView.ViewHolder
            if (viewType == VIEW_ITEM) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_receipt, parent, false)
                viewHolder = ReceiptHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.progressbar, parent, false)
                viewHolder = ProgressViewHolder(view)
            }
            return viewHolder
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            if (holder is ReceiptActivity.ReceiptHolder) {

                val receipt = data[position]

                // Captions come from the activity's label fields and values from the receipt. Only
                // the type falls back to an empty string, while the other values may be set to
                // null text.
                holder.address.text = address
                holder.phone.text = phone
                holder.tax.text = tax

                holder.nameValue.text = receipt?.name
                holder.addressValue.text = receipt?.address
                holder.phoneValue.text = receipt?.phone
                holder.taxValue.text = receipt?.tax
                holder.typeValue.text = receipt?.type_name ?: ""

                // The placeholder is reset on every bind so a recycled holder does not keep an
                // earlier row's image when this receipt has no upload. Glide runs only when
                // upload_file is non-empty, loads path_upload_file and scales it to fit within 200
                // by 200.
                holder.iden.setImageResource(R.drawable.placeholder_image)
                holder.edit.text = edit
                holder.delete.text = delete

                val upload = receipt?.upload_file ?: ""
                if (upload != "") {
                    val requestOptions = RequestOptions()
                            .fitCenter()
                            .override(200, 200)
                    Glide.with(applicationContext)
                            .asBitmap()
                            .apply(requestOptions)
                            .load(receipt?.path_upload_file) // or URI/path
                            .into(holder.iden)
                }

                // Read the item at the holder's current adapter position, since views get recycled on scroll.
                holder.edit.setOnClickListener {
                    holder.edit.isEnabled = false
                    val r = data[holder.adapterPosition]
                    val editIntent = Intent(applicationContext, ReceiptCreateActivity::class.java)
                    // The receipt goes to the edit screen under the "product" key. The cast means
                    // Receipt must implement Parcelable or this line throws.
                    editIntent.putExtra("product", r as Parcelable?)
                    startActivityForResult(editIntent, START_ACTIVITY_CREATE_REQUEST_CODE)
                    holder.edit.isEnabled = true
                }

                holder.delete.setOnClickListener { view ->
                    view.isEnabled = false
                    // The first lambda performs the delete. The trailing lambda only re-enables
                    // the button.
                    Center.confirm(this@ReceiptActivity, {

                        // The position is read when the user confirms, not when the row was bound,
                        // so it follows moves made since binding.
                        val r = data[holder.adapterPosition]

                        val login = Center.getLogin(applicationContext)
                        // A missing id or login becomes an empty string and the request is still
                        // sent.
                        val sendIdAndUserPassword = SendIdAndUserPassword(r?.id ?: "", login?.username ?: "", login?.password ?: "")
                        ApiInterface.getClient().deleteReceipt(data = sendIdAndUserPassword).enqueue(object : Callback<ResponseBean> {
                            override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                                Log.e("feed_network", t.message.toString())
                                view.isEnabled = true
                                Center.showMessage(this@ReceiptActivity, "Error call service")
                            }

                            override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                                val responseBean = response.body()
                                // There are three outcomes. A server-flagged error shows the
                                // server's message, and a success reloads the whole list rather
                                // than removing the row locally. A non-2xx status or an empty body
                                // shows a generic message. Each path re-enables the button.
                                if (responseBean != null && response.isSuccessful) {
                                    if (responseBean.isError) {
                                        view.isEnabled = true
                                        Center.showMessage(this@ReceiptActivity, responseBean.message)
                                    } else {

                                        view.isEnabled = true
                                        doAsync {
                                            uiThread {
                                                findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = true
                                            }
                                            refreshItems()
                                        }

                                    }
                                } else {
                                    view.isEnabled = true
                                    Center.showMessage(this@ReceiptActivity, "Error call service")
                                }
                            }
                        })
                    }) {
                        view.isEnabled = true
                    }
                }

                // Pass/send data to previous main activity
                holder.card.setOnClickListener {
                    // finish runs even if the entry is null. In that case the screen closes
                    // without a result.
                    val r = data[holder.adapterPosition]
                    selectItem = r

                    if (selectItem != null) {
                        sendDataBackToPreviousActivity(selectItem!!)
                    }
                    finish()
                }

            } else if (holder is ProgressViewHolder) {
                holder.progressBar.isIndeterminate = true
            }
        }

    }

    /**
     * Only stores the result under "selectItem" with RESULT_OK. Closing the screen is left to the
     * caller, which is the card click handler.
     */
    internal fun sendDataBackToPreviousActivity(selectItem: Receipt) {
        val resultIntent = Intent()
        resultIntent.putExtra("selectItem", selectItem as Parcelable)
        setResult(Activity.RESULT_OK, resultIntent)
    }

    /**
     * Any RESULT_OK for request code 0 reloads the list from the server, and the returned Intent
     * is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == START_ACTIVITY_CREATE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                doAsync {
                    uiThread {
                        findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = true
                    }
                    refreshItems()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Nested rather than inner because it needs nothing from the activity. Each view is looked up
     * once when the holder is created.
     */
    class ReceiptHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card = itemView.findViewById<CardView>(R.id.mCard)

        val typeValue = itemView.findViewById<TextView>(R.id.mReceiptTypeValue)
        val nameValue = itemView.findViewById<TextView>(R.id.mReceiptNameValue)

        val address = itemView.findViewById<TextView>(R.id.mReceiptAddress)
        val addressValue = itemView.findViewById<TextView>(R.id.mReceiptAddressValue)
        val phone = itemView.findViewById<TextView>(R.id.mReceiptPhone)
        val phoneValue = itemView.findViewById<TextView>(R.id.mReceiptPhoneValue)
        val tax = itemView.findViewById<TextView>(R.id.mReceiptTax)
        val taxValue = itemView.findViewById<TextView>(R.id.mReceiptTaxValue)

        val iden: ImageView = itemView.findViewById(R.id.mReceiptIden)

        val edit: Button = itemView.findViewById(R.id.mEdit)
        val delete: Button = itemView.findViewById(R.id.mDelete)
    }

    /**
     * Sends the stored username and password, or empty strings if none are stored. The callback
     * runs before the body is checked, so the spinner stops even on errors.
     */
    private fun loadData(callback: () -> Unit) {

        val login = Center.getLogin(applicationContext)
        val sendLogin = SendLogin(login?.username ?: "", login?.password ?: "")

        ApiInterface.getClient().getReceipts(data = sendLogin).enqueue(object : Callback<ReceiptBean> {
            override fun onFailure(call: Call<ReceiptBean>, t: Throwable) {
                callback()
                Log.e("feed_network", t.message.toString())
            }

            override fun onResponse(call: Call<ReceiptBean>, response: Response<ReceiptBean>) {
                val responseBean = response.body()
                callback()
                if (responseBean != null && response.isSuccessful) {
                    if (responseBean.isError) {
                        // The server reported an error, so its message is shown and the current
                        // rows are left as they are.
                        Center.showMessage(this@ReceiptActivity, responseBean.message)
                    } else {

                        // Clears and refills the same list object the adapter holds, then notifies
                        // the adapter, so no new adapter is needed. An unsuccessful HTTP response
                        // skips this and shows nothing.
                        mReceiptAdapter.data.clear()

                        mReceiptAdapter.data.addAll(responseBean.obj)
                        mReceiptAdapter.notifyDataSetChanged()
                    }
                }
            }
        })
    }
    /**
     * Starts with an empty list, so the view shows no rows until the first load's response
     * arrives.
     */
    private fun setupAdapter() {
        mReceiptAdapter = ReceiptAdapter(mutableListOf(), applicationContext)

        findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mReceiptAdapter
        findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = LinearLayoutManager(applicationContext)
    }

}
