/*
 * Shows one lost-package record passed in the "product" extra: text fields, a four-column grid of
 * its images, and buttons to open the linked order, open the balance reference list, or cancel the
 * record. onCreate reads the record, sets the labels, then calls setupView, setRecycle and
 * setEvents, all of which read item. Cancelling asks for confirmation and sends a request through
 * ApiInterface. On a reply without an error it shows the server message, returns RESULT_OK and
 * closes. The nested adapter and holder load image paths with Glide and open a viewer when an
 * image is tapped.
 */
package com.welnovo.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.welnovo.android.apisend.SendLostpackageCancel
import com.welnovo.android.config.Center
import com.welnovo.android.config.ProgressViewHolder
import com.welnovo.android.enums.BalanceRefLoad
import com.welnovo.android.extensions.AppCompatActivityCustomWithPicker
import com.welnovo.android.models.Lostpackage
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.models.TypeTab
import com.welnovo.android.network.ApiInterface
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LostpackageDetailActivity : AppCompatActivityCustomWithPicker() {

    private var progressDialog: AlertDialog? = null

    private lateinit var mLostpackageDetailAdapter: LostpackageDetailAdapter

    private var type : TypeTab? = null

    /**
     * The record on screen. It is null when the extra is missing; fields then show nothing and the
     * cancel button stays hidden, because null never equals "1".
     */
    var item : Lostpackage? = null

    private var yuan : String? = null

    var page = 1

    var search = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lostpackage_detail)

        val toolbar = findViewById<Toolbar>(R.id.toolbar1)
        setSupportActionBar(toolbar)

        // The non-null assertion holds because setSupportActionBar has just installed the toolbar
        // as the action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        // The listener reads item when tapped, not now, so it sees the value assigned below; a
        // null item sends a null order_id.
        findViewById<RelativeLayout>(R.id.losm).setOnClickListener {
            val intent = Intent(applicationContext, OrderDetailActivity::class.java)
            intent.putExtra("order_id", item?.order_id)
            startActivityForResult(intent, 99)
        }

        // This must run before the visibility check and the three setup calls below, since each of
        // them reads item.
        item = intent.getParcelableExtra("product")

        // Label texts are looked up by key through Center.getResource, not set directly from
        // string resources.
        findViewById<TextView>(R.id.tu1).text = Center.getResource(applicationContext, "no_for_grid")
        findViewById<TextView>(R.id.tu3).text = Center.getResource(applicationContext, "status")
        findViewById<TextView>(R.id.tu4).text = Center.getResource(applicationContext, "order")
        findViewById<TextView>(R.id.tu5).text = Center.getResource(applicationContext, "detail")
        findViewById<TextView>(R.id.tu6).text = Center.getResource(applicationContext, "cashback")
        findViewById<TextView>(R.id.tu7).text = Center.getResource(applicationContext, "remark")
        yuan = Center.getResource(applicationContext, "cn_currency")

        findViewById<TextView>(R.id.gh1).text = Center.getResource(applicationContext, "detail")
        findViewById<TextView>(R.id.gh2).text = Center.getResource(applicationContext, "image_list")

        findViewById<Button>(R.id.mtgSave).text = Center.getResource(applicationContext, "ref_balance_list")

        // Only a package with status "1" can still be cancelled
        findViewById<Button>(R.id.mCancel).visibility = if(item?.status == "1") View.VISIBLE else View.GONE

        findViewById<Button>(R.id.mCancel).text = Center.getResource(applicationContext, "cancel_this")

        // setupView fills the fields, setRecycle builds the image grid, and setEvents attaches the
        // click handlers.
        setupView()
        setRecycle()
        setEvents()
    }

    private fun setEvents(){
        // Tapping the submit remark shows its current text, as set in setupView, in a message.
        findViewById<TextView>(R.id.Losd4).setOnClickListener {
            val text = findViewById<TextView>(R.id.Losd4).text.toString()
            Center.showMessage(this, text)
        }

        // startActivityForResult returns without waiting, so the button is enabled again straight
        // away.
        findViewById<Button>(R.id.mtgSave).setOnClickListener { v ->
            v.isEnabled = false

            val intent = Intent(applicationContext, BalanceRefListActivity::class.java)
            // Sends "0" when item or its id is null.
            intent.putExtra("id", if(item?.id != null) item?.id else "0")
            intent.putParcelableExtra("type", BalanceRefLoad.LOST_PACKAGE)
            startActivityForResult(intent, 99)

            v.isEnabled = true
        }

        // The button stays disabled until the user declines the confirmation or the request ends;
        // each of those paths enables it again.
        findViewById<Button>(R.id.mCancel).setOnClickListener { v ->
            v.isEnabled = false

            // Ask for confirmation, then send the cancel request
            Center.confirm(this, {

                // doAsync plus uiThread posts the dialog show to the main thread.
                doAsync {
                    uiThread {
                        if (progressDialog != null) {
                            progressDialog!!.show()
                        }
                    }
                }

                // A user who is not logged in is sent as "0".
                val user_id = Center.getUserIdLogin(this) ?: "0"
                // Becomes "" when item or its id is null, so the assertion on the next line does
                // not throw.
                val lostpackageId = if (item?.id != null) item?.id else ""
                val cancelBody = SendLostpackageCancel(lostpackageId!!, user_id)
                ApiInterface.getClient().cancelLostpackage(data = cancelBody).enqueue(
                        object : Callback<ResponseBean> {
                            // On a network or conversion failure, hides the dialog, enables the
                            // button again and shows a fixed error text.
                            override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                                doAsync {
                                    uiThread {
                                        if (progressDialog != null) {
                                            progressDialog!!.dismiss()
                                        }
                                    }
                                }
                                v.isEnabled = true
                                Center.showMessage(this@LostpackageDetailActivity, "Error call service")
                            }

                            override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                                val body = response.body()

                                doAsync {
                                    uiThread {
                                        if (progressDialog != null) {
                                            progressDialog!!.dismiss()
                                        }
                                    }
                                }

                                // Four outcomes: a body with isError shows the server message and
                                // keeps the screen open; a body without it shows the message and
                                // then returns and closes; a non-2xx status or an empty body only
                                // enables the button again, with no message.
                                if (body != null && response.isSuccessful) {
                                    if(body.isError){
                                        v.isEnabled = true
                                        Center.showMessage(this@LostpackageDetailActivity, body.message)
                                    }else {
                                        v.isEnabled = true
                                        // The block passed to showMessage sets the result before
                                        // finish, so the calling screen receives RESULT_OK.
                                        Center.showMessage(this@LostpackageDetailActivity, body.message) {
                                            sendDataBackToPreviousActivity()
                                            finish()
                                        }
                                    }
                                } else {
                                    v.isEnabled = true
                                }
                            }

                        }
                )
            }, {
                // Declining the confirmation only enables the button again; nothing is sent.
                v.isEnabled = true
            })

        }
    }

    /**
     * Copies item's fields into the views. The status badge background, from Center.getStatus, and
     * its text are set only when status is not null.
     */
    public fun setupView(){
        findViewById<TextView>(R.id.Losd1).text = item?.lost_no
        findViewById<TextView>(R.id.Losd2).text = item?.cancel_remark
        findViewById<TextView>(R.id.Losd3).text = item?.order_no
        findViewById<ImageView>(R.id.click1).setImageResource(R.drawable.right_arrow)
        findViewById<TextView>(R.id.Losd4).text = item?.submit_remark
        if(item?.status != null){
            findViewById<TextView>(R.id.losdstatus).setBackgroundResource(Center.getStatus(item!!.status))
            findViewById<TextView>(R.id.losdstatus).text = item?.status_
        }

        // Puts the currency text before the amount with a space, e.g. cashback "12.50" shows as
        // "<currency text> 12.50".
        findViewById<TextView>(R.id.Losd5).text = Center.getResource(applicationContext, "cn_currency") + " " + item?.cashback
        findViewById<TextView>(R.id.Losd6).text = item?.approved_remark
    }

    /**
     * Returns the intent that started this screen as the result data.
     */
    public fun sendDataBackToPreviousActivity(){
        setResult(Activity.RESULT_OK, intent)
    }

    fun setRecycle(){
        // Uses an empty list when the record has no image paths, so the grid shows nothing.
        mLostpackageDetailAdapter = LostpackageDetailAdapter(if(item?.all_path_image != null) item!!.all_path_image!! else emptyList(), applicationContext)
        findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mLostpackageDetailAdapter

        // Four columns: six images give one row of four and one row of two.
        findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = GridLayoutManager(applicationContext, 4)
        mLostpackageDetailAdapter.notifyDataSetChanged()
    }

    /**
     * Inner class, so it can call ViewerImage and use applicationContext from the activity.
     */
    inner class LostpackageDetailAdapter(val data: List<String>, val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val VIEW_ITEM = 1
        private var VIEW_PROG = 0

        override fun getItemViewType(position: Int): Int {
            // Returns VIEW_ITEM for a non-null path and VIEW_PROG otherwise; onCreateViewHolder
            // maps VIEW_PROG to the progress bar layout.
            return if (data[position] != null) VIEW_ITEM else VIEW_PROG
        }

        override fun getItemCount(): Int {
            return data.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            var hold: RecyclerView.ViewHolder

            if (viewType == VIEW_ITEM) {
                hold = LostpackageDetailActivity.LostpackageDetailHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_gooddetail, parent, false));
            } else {
                hold = ProgressViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.progressbar, parent, false));
            }

            return hold
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if(holder is LostpackageDetailHolder){
                val image_path = data[position]

                // Scales the bitmap to fit inside a 2000 by 200 target while keeping its aspect
                // ratio.
                val requestOptions = RequestOptions().fitCenter().override(2000, 200);

                Glide.with(applicationContext).asBitmap().apply(requestOptions).load(image_path).into(holder.ti1)

                // The view is disabled while the viewer is requested and enabled again afterwards,
                // to block a second tap during the call.
                holder.ti1.setOnClickListener { view ->
                    view.isEnabled = false
                    // An empty path opens no viewer.
                    if(image_path != "") {

                        // Passes the full list, with any null as "", so the viewer can move
                        // between all images starting at the tapped one.
                        val images = data.map { e -> e ?: "" }

                        // adapterPosition is used instead of the bound position so the start index
                        // matches the item's current place in the list.
                        ViewerImage(images, holder.adapterPosition, holder.ti1)
                    }
                    view.isEnabled = true
                }
            }
        }

    }

    /**
     * Nested rather than inner, so it holds no reference to the activity; ti1 is the image view
     * from list_gooddetail.
     */
    class LostpackageDetailHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val ti1 = itemView.findViewById<ImageView>(R.id.ti1)
    }
}
