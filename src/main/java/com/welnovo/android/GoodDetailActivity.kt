/*
 * Shows one goods-confirmation record taken from the launching intent, fills the label and value
 * text views, lays out its images in a four-column grid and lets the user attach a picked photo
 * and claim the item. Claiming runs in two server steps. First, chkSave calls checkGoodsconfirm
 * with the stored login, the item id and the picked image's base64. Only when that returns a body
 * without an error flag does the button handler ask for confirmation and then call
 * approveGoodsconfirm with the same kind of payload. On approval the activity returns RESULT_OK
 * and finishes. One progressDialog, built in setupview, is shown and dismissed around each call.
 */
package com.welnovo.android

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.welnovo.android.apisend.SendGoodconfirm
import com.welnovo.android.config.Center
import com.welnovo.android.config.ProgressViewHolder
import com.welnovo.android.extensions.AppCompatActivityCustomWithPicker
import com.welnovo.android.models.Good
import com.welnovo.android.models.Images
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.models.TypeTab
import com.welnovo.android.network.ApiInterface

import dmax.dialog.SpotsDialog

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GoodDetailActivity : AppCompatActivityCustomWithPicker() {

    /**
     * Null when the "product" extra is missing; every view below reads it through safe calls, so
     * fields show empty instead of throwing.
     */
    var item : Good? = null
    private lateinit var mGoodDetailAdapter: GoodDetailAdapter
    var progressDialog : AlertDialog? = null
    private var type: TypeTab? = null
    var page : Int = 1
    var search: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_good_detail)

        // Set up the toolbar.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener{ _ ->
            finish()
        }

        item = intent.getParcelableExtra("product")
        // Labels come from Center.getResource by key, except gt5, which uses a fixed string
        // resource.
        findViewById<TextView>(R.id.tu1).text = Center.getResource(applicationContext,"no_for_grid")
        findViewById<TextView>(R.id.tu2).text = Center.getResource(applicationContext,"tracking")
        findViewById<TextView>(R.id.tu3).text = Center.getResource(applicationContext,"status")
        findViewById<TextView>(R.id.tu4).text = Center.getResource(applicationContext,"lot_and_no")
        findViewById<TextView>(R.id.tu5).text = Center.getResource(applicationContext,"date_warehouse")
        findViewById<TextView>(R.id.tu6).text = Center.getResource(applicationContext,"date_outofchina")
        findViewById<TextView>(R.id.tu7).text = Center.getResource(applicationContext,"date_thai")

        findViewById<TextView>(R.id.gh1).text = Center.getResource(applicationContext,"detail")
        findViewById<TextView>(R.id.gt5).setText(R.string.slaz1)
        findViewById<TextView>(R.id.gh2).text = Center.getResource(applicationContext,"image_list")
        findViewById<Button>(R.id.mtgSave).text = Center.getResource(applicationContext,"owner_this_item")
        // Order matters: setupview builds progressDialog and the picker views that setupEvent's
        // handlers later use, and all three need item already read.
        setupview()
        setRecycle()
        setupEvent()
    }

    /**
     * Wires the base class's picker fields. The delete button starts hidden, and tapping the
     * attachment image opens the gallery. The picked image ends up in base64ForPicker, which both
     * server calls read.
     */
    fun setupPicker()
    {
        imageViewForPicker = findViewById<ImageView>(R.id.gAttachment)
        btnDeleteForPicker = findViewById<Button>(R.id.btnDelete)
        findViewById<Button>(R.id.btnDelete).visibility = View.GONE
        imageViewForPicker?.setOnClickListener {
            choosePhotoFromGallery()
        }
        btnDeleteForPicker?.setOnClickListener { deleteImagePicker() }
    }



    fun setupview() {

        setupPicker()
        progressDialog = SpotsDialog.Builder().setContext(this).setTheme(R.style.DialogCustom).build()
        findViewById<TextView>(R.id.mImageApprove).text = Center.getResource(applicationContext,"attachment_goods")
        findViewById<TextView>(R.id.gt1).text = item?.goodsconfirm_no
        findViewById<TextView>(R.id.gt2).text = item?.tracking
        findViewById<TextView>(R.id.gt4).text = item?.lot_id
        findViewById<TextView>(R.id.gt3).text = item?.status_txt
        // The null check is what keeps the !! below from throwing; Center.getStatus turns the
        // status into a background resource.
        if(item?.status != null) {
            findViewById<TextView>(R.id.gt3).setBackgroundResource(Center.getStatus(item?.status!!))
        }
        findViewById<TextView>(R.id.gt6).text = item?.no
        findViewById<TextView>(R.id.gt7).text = item?.date_warehouse
        findViewById<TextView>(R.id.gt8).text = item?.date_outofchina
        findViewById<TextView>(R.id.gt9).text = item?.date_thai

    }

    /**
     * Returns the same intent the screen was started with, so the caller gets back its own extras,
     * including "product".
     */
    fun sendDataBackToPreviousActivity() {
        setResult(RESULT_OK, intent)
    }

    fun setRecycle() {

        // A missing image list gives an empty grid rather than a null adapter source.
        val data = item?.image?:emptyList()
        mGoodDetailAdapter = GoodDetailAdapter(data,applicationContext)
        findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mGoodDetailAdapter
        findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = GridLayoutManager(applicationContext,4)
        mGoodDetailAdapter.notifyDataSetChanged()

    }

    private fun setupEvent() {


        // The button stays disabled from the tap until the flow ends. It is re-enabled when the
        // user cancels the confirm dialog, when the call fails, when the server reports an error,
        // or when the response is unsuccessful or has no body. On success the screen finishes
        // instead.
        findViewById<Button>(R.id.mtgSave).setOnClickListener{ v ->
            chkSave {
                // Disabling here stops a second approve request from starting while the confirm
                // dialog or the call is pending.
                v.isEnabled = false
                // The first lambda runs when the user confirms and the second when they cancel.
                Center.confirm(this@GoodDetailActivity,{
                    // The hop through doAsync and then uiThread only posts the show to the main
                    // thread. The approve call below is enqueued without waiting for it.
                    doAsync {
                        uiThread {
                            progressDialog?.show()
                        }
                    }
                    val login = Center.getLogin(applicationContext)
                    // A missing login or item id is sent as empty strings rather than stopping the
                    // request; with no picked image the image field is also empty.
                    val goodsconfirm = SendGoodconfirm(login?.username?:"",
                            login?.password?:"",item?.id?:"",base64ForPicker?:"")
                    ApiInterface.Factory.getClient().approveGoodsconfirm(data = goodsconfirm).enqueue(object : Callback<ResponseBean> {
                        override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                            doAsync {
                                uiThread {
                                    progressDialog?.dismiss()
                                }
                            }
                            v.isEnabled = true
                            Center.showMessage(this@GoodDetailActivity,"Error call service")
                        }

                        override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                            // Retrofit gives a null body for non-2xx responses, so the check below
                            // covers both failure shapes.
                            val res = response.body()

                            doAsync {
                                uiThread {
                                    progressDialog?.dismiss()
                                }
                            }

                            if (res != null && response.isSuccessful) {
                                if(res.isError) {
                                    v.isEnabled = true
                                    Center.showMessage(this@GoodDetailActivity,res.message)
                                } else {
                                    // The result is set and the screen finished inside the
                                    // message's callback, not right away.
                                    Center.showMessage(this@GoodDetailActivity,res.message, {
                                        sendDataBackToPreviousActivity()
                                        finish()
                                    })
                                }
                            } else {
                                v.isEnabled = true
                            }
                        }
                    })
                },{
                    v.isEnabled = true
                })
            }
        }


    }

    /**
     * Runs the pre-check and calls callback only when the server answers with a body whose isError
     * is false. The payload is built at call time, so it carries whatever image is picked at that
     * moment. On a network failure, a non-2xx response or an empty body, the dialog is dismissed
     * and the callback is not called. The button was never disabled on these paths, so nothing
     * needs re-enabling.
     */
    fun chkSave(callback: ()-> Unit) {
        var login = Center.getLogin(applicationContext)
        var goodsconfirm = SendGoodconfirm(login?.username?:"",
                login?.password?:"",item?.id?:"",base64ForPicker?:"")

        doAsync {
            uiThread {
                progressDialog?.show()
            }
        }

        // The request is already asynchronous through enqueue; doAsync only changes which thread
        // issues it.
        doAsync {
            ApiInterface.Factory.getClient().checkGoodsconfirm(data = goodsconfirm).enqueue(object : Callback<ResponseBean> {
                override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                    doAsync {
                        uiThread {
                            progressDialog?.dismiss()
                            Center.showMessage(this@GoodDetailActivity,"Error call service")
                        }
                    }
                }

                override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                    val res = response.body()

                    doAsync {
                        uiThread {
                            progressDialog?.dismiss()
                        }
                    }

                    if (res != null && response.isSuccessful) {
                        if(res.isError) {
                            // This uiThread belongs to the enclosing doAsync context and posts the
                            // server's message to the main thread.
                            uiThread {
                                Center.showMessage(this@GoodDetailActivity,res.message)
                            }
                        } else {
                            callback()
                        }
                    }
                }
            })
        }
    }


    /**
     * Null entries render as a progress row and non-null entries as an image cell, chosen in
     * getItemViewType.
     */
    inner class GoodDetailAdapter(data: List<Images?>, val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val VIEW_ITEM = 1
        private var VIEW_PROG = 0

        val data: List<Images?> = data


        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            // Progress rows are never bound; only image cells get a picture and a click handler.
            if(holder is GoodDetailHolder) {
                val item = data[position]

                // The bitmap is scaled to fit within 200×200 pixels instead of being decoded at
                // full size.
                val option = RequestOptions().fitCenter()
                        .override(200,200)

                Glide.with(applicationContext).asBitmap().apply(option).load((item?.path_image))
                        .into(holder.ti1)

                holder.ti1.setOnClickListener {
                    it.isEnabled = false

                    // The viewer opens only when the entry's image field is non-empty, even though
                    // the thumbnail is loaded from path_image. An entry with an empty image field
                    // shows a thumbnail but does nothing on tap.
                    if((item?.image ?:"") != "") {
                        // Null entries become "" so indices match adapter positions. Tapping the
                        // second of three cells opens the viewer at index 1.
                        val ListImage = data.map { it?.path_image?:"" }
                        ViewerImage(ListImage, holder.adapterPosition, holder.ti1)
                    }

                    it.isEnabled = true


                }

            }

        }

        override fun getItemViewType(position: Int): Int {
            // A null entry selects VIEW_PROG (0); anything else selects VIEW_ITEM (1).
            return if(data[position] != null) VIEW_ITEM else VIEW_PROG
        }

        override fun getItemCount(): Int {
            return data.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val vh: RecyclerView.ViewHolder
            if(viewType == VIEW_ITEM){
                val v = LayoutInflater.from(parent.context).inflate(R.layout.list_gooddetail,parent,false)

                vh = GoodDetailHolder(v)
            } else {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.progressbar,parent,false)
                vh = ProgressViewHolder(v)
            }
            return vh
        }

    }

    /**
     * A nested rather than inner class, so it holds no activity reference and only caches the
     * thumbnail view.
     */
    class GoodDetailHolder (v: View):RecyclerView.ViewHolder(v) {
        val ti1 = v.findViewById<ImageView>(R.id.ti1)
    }

}
