/*
 * Shows a two-column grid of recently viewed products read by Center.getRecent, with
 * pull-to-refresh and a reload when a started activity returns RESULT_OK under
 * START_ACTIVITY_REQUEST_CODE. Tapping a card fetches that product by url through ApiInterface
 * while a spinner dialog shows, saves it again as a recent entry and opens ProductActivity. A
 * second image on each card opens a dialog that either opens the link in another app or copies it.
 * loadData copies fresh content into the adapter's own data list. When there are no items, a
 * single placeholder row is shown that leads to CartActivity.
 */
package com.welnovo.android

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.welnovo.android.apisend.SendProduct
import com.welnovo.android.config.Center
import com.welnovo.android.database.Recent
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.holder.EmptyHolder
import com.welnovo.android.models.ProductBean
import com.welnovo.android.network.ApiInterface

import dmax.dialog.SpotsDialog

import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_recent.*
import kotlinx.android.synthetic.main.dialog_copy.*
import kotlinx.android.synthetic.main.dialog_recent.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RecentActivity : AppCompatActivityCustom() {
    companion object {
        /**
         * Request code that onActivityResult checks before reloading the list.
         */
        const val START_ACTIVITY_REQUEST_CODE = 0
    }

    private var page = 1
    var isLastPage = false
    /**
     * Cleared before each load and again, on the UI thread, once a load completes.
     */
    var isLoading = false
    private  var list = ArrayList<Recent>()
    /**
     * Built once in onCreate; the null checks in loadProduct cover any call made before that.
     */
    private var progressDialog: AlertDialog? = null

    lateinit var mRecentAdapter: RecentAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_recent)

        // Must exist before any card can be tapped, because loadProduct shows and dismisses this
        // dialog.
        progressDialog = SpotsDialog.Builder().setContext(this).setTheme(R.style.DialogCustom).build()

        // Must run before loadData, since loadData uses the lateinit mRecentAdapter, and reading
        // it before assignment throws UninitializedPropertyAccessException.
        setRecycle()
        setupEvent()

        val mSwipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        mSwipeRefreshLayout.setOnRefreshListener {
            refreshItems()
        }

        // Starts the first load, so the grid fills as soon as the screen opens rather than only
        // after a pull-to-refresh.
        doAsync {
            findViewById<SwipeRefreshLayout>(R.id.swipe_container).setRefreshing(false)
            isLoading = false
            loadData { onItemsLoadComplete() }
        }



        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // The action bar was set on the previous line, so the non-null assertion holds here.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener{
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Both the request code and RESULT_OK must match; any other result leaves the list as it
        // is.
        if (requestCode == START_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            refreshItems()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun setRecycle(){
        // The adapter keeps this first list object as its data; later loads clear and refill that
        // same object instead of handing the adapter a new one.
        mRecentAdapter = RecentAdapter(list, applicationContext);
        mRecyclerView.adapter = mRecentAdapter
        // Two columns by default; loadData switches to one column when there are no items, so the
        // placeholder row spans the full width.
        mRecyclerView.layoutManager = GridLayoutManager(applicationContext,2)
    }

    fun refreshItems() {
        page = 1
        isLoading = false
        loadData { onItemsLoadComplete() }
    }

    fun onItemsLoadComplete() {
        doAsync{
            uiThread {
                // The safe call skips the update if the synthetic view lookup returns null.
                swipe_container?.let {
                    it.setRefreshing(false)
                }
                isLoading = false
            }
        }
    }

    /**
     * Reads recent items on a background thread, then updates the adapter on the UI thread and
     * only afterwards calls callback. With an empty result, the adapter still reports one row,
     * which is the placeholder.
     */
    fun loadData( callback: () -> Unit ){
        doAsync {
            list = Center.getRecent(applicationContext)

            uiThread {
            if(list.isEmpty()){
                mRecyclerView.layoutManager = GridLayoutManager(applicationContext,1)
            }

            mRecentAdapter.data.clear()
            mRecentAdapter.data.addAll(list)
            mRecentAdapter.notifyDataSetChanged()
            callback()
            }
        }
    }

    /**
     * Shows the spinner, then sends the url asynchronously with Retrofit's enqueue. callback runs
     * on both failure and response, so a caller that disabled a view always gets it re-enabled.
     */
    fun loadProduct(url:String,callback: () -> Unit){
        doAsync {
            uiThread {
                if (progressDialog != null){
                    progressDialog!!.show()
                }
            }
        }

        var send = SendProduct(url)
        // the first parameter of getProduct keeps its default value
        val call = ApiInterface.getClient().getProduct(data = send)
        call.enqueue(object : Callback<ProductBean> {
            override fun onFailure(call: Call<ProductBean>, t: Throwable) {
                doAsync {
                    uiThread {
                        if (progressDialog != null){
                            progressDialog!!.dismiss()
                        }
                    }
                }
                callback()
            }
            override fun onResponse(call: Call<ProductBean>, response: Response<ProductBean>) {
                val result = response.body()
                // callback runs before the body is checked, so it fires even when the response
                // carries an error or no body.
                callback()
                doAsync {
                    uiThread {
                        if (progressDialog != null){
                            progressDialog!!.dismiss()
                        }
                    }
                }
                // A null body or a non-successful HTTP status does nothing beyond the dismiss and
                // callback above.
                if (result != null) {
                    if (response.isSuccessful) {
                        if (result.isError) {
                            Center.showMessage(this@RecentActivity,result.message)
                        }
                        else {
                            val intent = Intent(this@RecentActivity, ProductActivity::class.java)
                            intent.putExtra("spotlight", false)
                            intent.putExtra("product", result.obj )

                            // The first field is passed empty, and every missing product field
                            // becomes an empty string; price_th is turned into text only when
                            // present.
                            var recent = Recent("",result.obj.product_name ?: "",result.obj.url ?: "", result.obj.main_image ?: "", result.obj.price ?: "",result.obj.price_th?.toString() ?: "")
                            Center.saveRecent(applicationContext,recent)

                            // This uses request code 99, while onActivityResult reloads only for
                            // START_ACTIVITY_REQUEST_CODE.
                            startActivityForResult(intent,99)
                        }
                    }
                }
            }
        })
    }

    fun setupEvent(){

    }

    inner class RecentAdapter(var data: ArrayList<Recent>, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val VIEW_ITEM = 1
        private val VIEW_EMPTY = -1

        /**
         * The type depends only on whether data is empty, so every row is either an item or, in
         * the empty case, the single placeholder.
         */
        override fun getItemViewType(position: Int): Int {
            return if (data.size == 0) {
                VIEW_EMPTY
            } else {
                VIEW_ITEM
            }
        }

        override fun getItemCount(): Int {
            // Reports one row when empty so the placeholder can be bound; for example, 0 items
            // gives 1 row and 5 items give 5 rows.
            return if (data.size == 0) {
                1
            } else {
                data.size
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == VIEW_ITEM) {
                RecentHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_product, parent, false))
            } else {
                EmptyHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_empty, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is RecentHolder) {
                // Reads the activity's list rather than data; after loadData both hold the same
                // entries in the same order.
                var recent = list[position]

                holder.img.setImageResource(R.drawable.placeholder_image)
                Glide.with(applicationContext).load(Center.adjustUrlImage(recent.main_image)).into(holder.img)

                val displayMetrics = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(displayMetrics)
                // The height is half the screen width to match the two-column grid; for example, a
                // 1080-pixel-wide screen gives 540-pixel-tall images.
                holder.img.layoutParams.height = displayMetrics.widthPixels / 2
                holder.name.text = recent.product_name
                holder.yuan.text = recent.yuan
                holder.baht.text = recent.baht

                holder.card.setOnClickListener { view->
                    view.isEnabled = false
                    // Reads adapterPosition at click time, so the url matches the row's current
                    // position rather than the one it was bound at.
                    loadProduct(list[holder.adapterPosition].url){ view.isEnabled = true}
                }

                // Each tap builds a new dialog from dialog_recent; its views are reached through
                // the synthetic properties on the Dialog.
                holder.bimg.setOnClickListener{ view ->
                    val dialogView = LayoutInflater.from(context.applicationContext).inflate(R.layout.dialog_recent, null, false)

                    val myDialog = Dialog(this@RecentActivity)
                    myDialog.setContentView(dialogView)
                    myDialog.tc1.text = Center.getResource(applicationContext,"view_this_item")
                    myDialog.tc2.text = "คัดลอกลิงค์"

                    myDialog.ic1.setOnClickListener{
                        // Opens the stored url with whatever app handles ACTION_VIEW.
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(recent.url))
                        startActivityForResult(intent, 99)
                    }

                    myDialog.ic2.setOnClickListener{
                        Center.copyText(applicationContext,recent.url)
                        val dialogCopyView = LayoutInflater.from(context.applicationContext).inflate(R.layout.dialog_copy, null, false)
                        val myCopyDialog = Dialog(this@RecentActivity)
                        myCopyDialog.setContentView(dialogCopyView)
                        myCopyDialog.cc1.text = "Copy Success"
                        myCopyDialog.oc1.setImageResource(R.drawable.easy_filled)
                        myCopyDialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
                        myCopyDialog.show()

                        // A one-shot, non-daemon Timer closes the confirmation 500 ms after it is
                        // shown.
                        Timer("autoClose",false).schedule(object : TimerTask() {
                            override fun run() {
                                myCopyDialog.dismiss()
                            }
                        },500)
                    }
                    myDialog.dismiss()
                    myDialog.show()
                }
            }else if(holder is EmptyHolder){
                holder.layout.setBackgroundResource(R.color.colorBackgroundGray)
                holder.image.setImageResource(R.drawable.empty_order)
                holder.text.text = Center.getResource(applicationContext,"no_data")
                holder.action.text = Center.getResource(applicationContext,"goto_cart_for_order")

                holder.action.setOnClickListener { v: View ->
                    v.isEnabled = false
                    val intent = Intent(applicationContext, CartActivity::class.java)
                    startActivityForResult(intent, 99)
                    v.isEnabled = true
                }
            }
        }
    }

    /**
     * Nested, not inner, so the holder only keeps view references and cannot reach the activity.
     * findViewById returns null for any id missing from list_product.
     */
    class RecentHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val card = itemView.findViewById(R.id.mCard) as CardView

        val img = itemView.findViewById<ImageView>(R.id.re1)
        val name = itemView.findViewById<TextView>(R.id.re3)
        val yuan = itemView.findViewById<TextView>(R.id.re4)
        val baht = itemView.findViewById<TextView>(R.id.re5)
        val bimg = itemView.findViewById<ImageView>(R.id.imgb)

        val coimg = itemView.findViewById<ImageView>(R.id.ic2)
        val tec1 = itemView.findViewById<TextView>(R.id.tc1)
        val tec2 = itemView.findViewById<TextView>(R.id.tc2)
    }
}
