/*
 * Builds and submits a cashback claim made of several order rows, each with an order number,
 * price, date, time and an attached image. The shared list listOrder holds the rows plus a
 * trailing null footer, and the inner adapter edits that same list in place as the user types,
 * picks images, adds rows or removes them. Price edits and removals rerun calculator, which shows
 * the running total. Save checks that every row has an image, asks for confirmation, converts the
 * rows into parallel lists and posts them. The activity finishes with RESULT_OK only when the
 * server answers without isError.
 */
package com.welnovo.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welnovo.android.apisend.SendShopback
import com.welnovo.android.config.Center
import com.welnovo.android.database.UserLogin
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.models.ShopbackCreate
import com.welnovo.android.network.ApiInterface

import dmax.dialog.SpotsDialog

import id.zelory.compressor.Compressor

import java.io.ByteArrayOutputStream
import java.io.File
import java.text.ParsePosition
import java.text.SimpleDateFormat

import kotlin.math.floor

import kotlinx.android.synthetic.main.activity_shopback_create.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Screen that owns the row list, the image picking flow, the total and the submit request.
 */
class ShopbackCreateActivity : AppCompatActivityCustom() {

    /**
     * Assigned in setRecycle. onActivityResult uses it to redraw a row once that row's image is
     * set.
     */
    private lateinit var mShopbackCreateAdapter: ShopbackCreateAdapter
    /**
     * Built in onCreate. It is shown when a submit starts and dismissed in both network callbacks.
     */
    private var progressDialog : AlertDialog? = null

    private var user: UserLogin? = null

    // The trailing null entry is the "add row" footer
    val listOrder = arrayListOf<ShopbackCreate?>(
            ShopbackCreate(),null
    )

    /**
     * Currency label loaded in onCreate. It prefixes the total and fills each row's suffix, so it
     * must be loaded before calculator first runs.
     */
    private var yuan : String = ""
    private var cash: Double = 0.0

    companion object {
        const val START_ACTIVITY_REQUEST_CODE = 0
    }

    /**
     * setContentView must come before setupViews, setupEvent and calculator, because they all
     * touch views from that layout. The first calculator call sums the single empty starting row,
     * so it shows a total of 0.0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shopback_create)

        progressDialog = SpotsDialog.Builder().setContext(this).setTheme(R.style.DialogCustom).build()

        user = Center.getLogin(applicationContext)

        yuan = Center.getResource(applicationContext, "cn_currency")

        setupViews()

        setRecycle()

        setupEvent()

        calculator()

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }


    /**
     * The adapter gets the listOrder reference itself, not a copy. Row edits, additions and
     * removals made through the adapter are therefore what calculator, chkSave and the submit code
     * later read.
     */
    private fun setRecycle(){
        mShopbackCreateAdapter = ShopbackCreateAdapter(listOrder,applicationContext)
        mRecyclerView.adapter = mShopbackCreateAdapter
        mRecyclerView.layoutManager= LinearLayoutManager(applicationContext)
    }

    private fun setupViews(){
        toolbar.title = Center.getResource(applicationContext,"shop_cashback")
        mWarning.text = Center.getResource(applicationContext,"working_date_shop_cashback")
        mHeader1.text = Center.getResource(applicationContext,"detail")
        mQuote.text = Center.getResource(applicationContext,"remark_for_this_order")
        mQuoteValue.hint = Center.getResource(applicationContext,"remark_for_this_order")
        mHeader2.text = Center.getResource(applicationContext,"list_word")
        mTotalYuan.text = Center.getResource(applicationContext,"total_to_paid")
        mSave.text = Center.getResource(applicationContext,"save_button")
    }

    /**
     * Save runs in this order: chkSave, then the confirmation dialog, then the request. Nothing is
     * sent if any row lacks an image or the user declines to confirm.
     */
    fun setupEvent(){
        mSave.setOnClickListener {
            if(chkSave()) {
                Center.confirm(
                        this,
                        Center.getResource(applicationContext, "approve_question_desc")
                ) {

                    // The empty background block only serves to hop back to the UI thread, where
                    // the dialog is shown.
                    doAsync {
                        uiThread {
                            progressDialog?.show()
                        }
                    }

                    // Disabling the button blocks a second submit while the request is in flight.
                    // It is re-enabled on network failure, an answer without a body or when the
                    // server sets isError.
                    mSave.isEnabled = false
                    // The request is built only when a stored login is returned. Its username and
                    // password are sent with the claim.
                    Center.getLogin(applicationContext)?.run {
                        val username = this.username
                        val password = this.password
                        val quote = mQuoteValue.text.toString()
                        // The order, price, date and attachment lists are each built from
                        // listOrder.filterNotNull() in the same pass order. Index i in every list
                        // therefore describes the same row, and the footer entry is left out of
                        // all of them.
                        val order = mutableListOf<String?>().apply {
                            listOrder.filterNotNull().map { u -> add(u.order) }
                        }
                        val price = mutableListOf<String?>().apply {
                            listOrder.filterNotNull().map { u -> add(u.price) }
                        }
                        val date = mutableListOf<String>().apply {
                            listOrder.filterNotNull().map {
                                // The row date and time are joined, read as "dd/MM/yyyy HH:mm" and
                                // resent as "yyyy-MM-dd HH:mm". A text that doesn't match the
                                // first pattern (an empty date or time) is sent as it is, and the
                                // server refuses it with its message.
                                val d = "${it.date} ${it.time}"
                                val format = SimpleDateFormat("dd/MM/yyyy HH:mm")
                                // The ParsePosition overload returns null on a mismatch instead of
                                // throwing ParseException. That null is what the fallback on the
                                // next lines checks.
                                val date = format.parse(d, ParsePosition(0))
                                val formatNew = SimpleDateFormat("yyyy-MM-dd HH:mm")
                                add(if (date != null) formatNew.format(date) else d)
                            }
                        }
                        // Each row's bitmap is encoded as PNG, which ignores the quality argument
                        // of 100, and then as Base64. Base64.DEFAULT inserts line breaks into long
                        // output.
                        val attachment = mutableListOf<String>().apply {
                            listOrder.filterNotNull().map {
                                val baos = ByteArrayOutputStream()
                                it.attachment?.compress(Bitmap.CompressFormat.PNG, 100, baos)
                                add(Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT))
                            }
                        }
                        // The lists are sent as separate parallel fields rather than as one object
                        // per row.
                        SendShopback(
                                username, password, quote, order, date, price, attachment
                        ).also { u ->
                            ApiInterface.client.saveShopback(data = u).enqueue(object : Callback<ResponseBean>{
                                override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                                    mSave.isEnabled = true
                                    doAsync {
                                        uiThread {
                                            progressDialog?.dismiss()
                                        }
                                    }
                                }

                                // The dialog is dismissed before the body is examined, so it
                                // closes on every answer, with or without a body.
                                override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                                    val resp = response.body()
                                    doAsync {
                                        uiThread {
                                            progressDialog?.dismiss()
                                        }
                                    }
                                    if (resp != null) {
                                        if (response.isSuccessful) {
                                            if(resp.isError){
                                                mSave.isEnabled = true
                                                Center.showMessage(
                                                        this@ShopbackCreateActivity,
                                                        resp.message
                                                )
                                            }else{
                                                // The row data is not reset here. The screen leaves
                                                // only after the user closes the success message,
                                                // which sets the result first and then finishes.
                                                Center.showMessage(
                                                        this@ShopbackCreateActivity, resp.message
                                                ) {
                                                    sendDataBackToPreviousActivity()
                                                    finish()
                                                }
                                            }
                                        }
                                    } else {
                                        mSave.isEnabled = true
                                        Center.showMessage(this@ShopbackCreateActivity, "Error call service")
                                    }
                                }
                            })
                        }
                    }
                }
            }
        }
    }

    /**
     * The row's adapter position is used as the request code, and onActivityResult uses it to find
     * the row that asked for the image.
     */
    fun choosePhotoFromGallery(index:Int) {
        startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), index)
    }

    /**
     * The result is ignored unless it is RESULT_OK and carries a content URI. A cancelled pick
     * leaves the row unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val contentURI = data?.data
        if (resultCode == Activity.RESULT_OK && contentURI != null) {
            val filePathColumn = arrayOf<String>(MediaStore.Images.Media.DATA)
            // The file system path is read from the MediaStore DATA column so that Compressor can
            // open the image as a File.
            val cursor = this.contentResolver.query(contentURI,
                    filePathColumn, null, null, null)!!
            cursor.moveToFirst()
            val columnIndex = cursor.getColumnIndex(filePathColumn[0])
            val picturePath = cursor.getString(columnIndex)
            cursor.close()

            val actualImage = File(picturePath)
            // The compressed bitmap is held in memory on the row and encoded only when the claim
            // is submitted.
            val compressedImageBitmap = Compressor(this@ShopbackCreateActivity).compressToBitmap(actualImage)

            val baos = ByteArrayOutputStream()
            compressedImageBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)

            // The request code is the adapter position of the row that asked for the image
            listOrder[requestCode]?.attachment = compressedImageBitmap

            // Only the affected row is rebound, which switches it to show the image and its remove
            // button.
            mShopbackCreateAdapter.notifyItemChanged(requestCode)
        }
    }

    /**
     * Shows one editable row for each non-null entry and an add button for the null footer. Each
     * change is written straight back into data by adapter position.
     */
    inner class ShopbackCreateAdapter(val data: MutableList<ShopbackCreate?>, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private var VIEW_ADD = 0
        private val VIEW_ITEM = 1

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder){
                is ShopbackCreateHolder -> {
                    val item = data[position]

                    // Numbers are position plus one. Because the footer is last, they match the
                    // numbering chkSave uses in its messages.
                    holder.no.text = "${position+1}."
                    holder.order.setText(item?.order)
                    holder.price.setText(item?.price)
                    holder.date.setText(item?.date)
                    holder.time.setText(item?.time)

                    Center.getDate(holder.date,this@ShopbackCreateActivity,this@ShopbackCreateActivity)
                    Center.getTime(holder.time,this@ShopbackCreateActivity,this@ShopbackCreateActivity)

                    // A row with an image shows it fully opaque with a remove button. A row
                    // without one shows the add placeholder at half opacity.
                    if(item?.attachment != null ){
                        holder.image.setImageBitmap(item.attachment)
                        holder.image.alpha = 1f
                        holder.removeImage.visibility = View.VISIBLE
                    }else{
                        holder.image.setImageResource(R.drawable.add_new_100)
                        holder.image.alpha = 0.5f
                        holder.removeImage.visibility = View.GONE
                    }

                    // Tapping the image opens the picker only for a row without an image. An image
                    // can be replaced only by removing it first.
                    holder.image.setOnClickListener {
                        if (data[holder.adapterPosition]?.attachment==null){
                            choosePhotoFromGallery(holder.adapterPosition)
                        }
                    }

                    // Clears the row's image and resets the views directly, without a rebind, to
                    // the same look as a row that never had an image.
                    holder.removeImage.setOnClickListener {
                        data[holder.adapterPosition]?.attachment = null
                        holder.image.setImageResource(R.drawable.add_new_100)
                        holder.removeImage.visibility = View.GONE
                        holder.image.alpha = 0.5f
                    }

                    holder.yuan.text = yuan

                    holder.order.afterTextChanged {
                        data[holder.adapterPosition]?.order = it
                    }

                    // Only price changes rerun the total. Order, date and time edits are just
                    // stored on the row.
                    holder.price.afterTextChanged { u ->
                        data[holder.adapterPosition]?.price = u
                        calculator()
                    }

                    holder.date.afterTextChanged {
                        data[holder.adapterPosition]?.date = it
                    }

                    holder.time.afterTextChanged {
                        data[holder.adapterPosition]?.time = it
                    }

                    // The bounds check skips clicks on a holder whose position is no longer valid
                    // in data, which shows up as -1.
                    holder.remove.setOnClickListener {
                        if (holder.adapterPosition >= 0 && holder.adapterPosition < data.size) {
                            data.removeAt(holder.adapterPosition)
                            calculator()
                            notifyItemRemoved(holder.adapterPosition)
                            // The range refresh rebinds the rows after the removed one, so their
                            // numbers move down by one.
                            notifyItemRangeChanged(holder.adapterPosition, itemCount)
                        }
                    }
                }
                is AddRowHolder -> {
                    holder.add.setOnClickListener {
                        // Insert before the trailing "add row" footer
                        val max = if(data.size == 0){ 0 } else { data.size - 1 }
                        // With [row, null] the size is 2, so max is 1 and the new row goes in
                        // before the footer, giving [row, new, null]. On an empty list max is 0.
                        data.add(max,ShopbackCreate())
                        notifyItemInserted(max)
                        // Rebinds from the insert point on so that the row numbers and the footer
                        // stay correct.
                        notifyItemRangeChanged(max, itemCount)
                    }
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            // The view type depends only on whether the entry is null, so a null entry anywhere in
            // data is drawn as an add button.
            return if (data[position] != null) VIEW_ITEM else VIEW_ADD
        }

        override fun getItemCount(): Int {
            return data.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == VIEW_ITEM){
                ShopbackCreateHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_shopback_create,parent,false))
            }else{
                AddRowHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_create_new,parent,false))
            }
        }
    }

    /**
     * Called from onCreate, after every price edit and after a row removal.
     */
    internal fun calculator() {
        // Prices that are empty or don't parse count as 0.0. The sum is scaled by 100, floored and
        // scaled back, so it is cut to two decimals rather than rounded: "12.345" plus "abc" gives
        // 1234.5, floored to 1234, shown as 12.34. The small addition keeps a whole cent that the
        // double falls just under (0.29 times 100 is 28.999999999999996) from being cut.
        val d = listOrder.filterNotNull().map { u -> (u.price?.toDoubleOrNull()?:0.0) }.sum().times(100).let { u -> floor(u + 1e-6) }
        // The floored cent count is divided back as a Double. For example, 1234 is shown as 12.34
        // and 1200 as 12.0, after the currency label.
        mTotalYuanValue.text = "$yuan ${d.div(100)}"
    }

    /**
     * Returns false if any non-null row has no image. Every such row is listed, numbered from 1,
     * on its own line in a single message, for example "1. …" and "3. …" when rows one and three
     * lack images.
     */
    fun chkSave(): Boolean {
        var message = ""
        var status = true
        listOrder.filterNotNull().forEachIndexed { i, u ->
            if (u.attachment == null) {
                message += if(message == "") "${i+1}. ${Center.getResource(applicationContext,"please_attach_file")}" else "\n${i+1}. ${Center.getResource(applicationContext,"please_attach_file")}"
                status = false
            }
        }

        if (message != "") {
            Center.showMessage(this, message)
        }

        return status
    }

    /**
     * Returns the intent that started this activity as the result. It must run before finish() so
     * that the caller receives RESULT_OK.
     */
    internal fun sendDataBackToPreviousActivity() {
        this.setResult(Activity.RESULT_OK, intent)
    }

    /**
     * Holds the views of one claim row from list_shopback_create. They are looked up once per
     * holder.
     */
    class ShopbackCreateHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val no: TextView = itemView.findViewById(R.id.mNo)
        val order: EditText = itemView.findViewById(R.id.mOrder)
        val yuan: TextView = itemView.findViewById(R.id.mYuanPostfix)
        val price: EditText = itemView.findViewById(R.id.mPrice)
        val date: EditText = itemView.findViewById(R.id.mDate)
        val time: EditText = itemView.findViewById(R.id.mTime)
        val image: ImageView = itemView.findViewById(R.id.mAttachment)
        val remove: LinearLayout = itemView.findViewById(R.id.mRemove)
        val removeImage: ImageView = itemView.findViewById(R.id.mRemoveImage)
    }

    /**
     * Holds the add button of the footer row from list_create_new.
     */
    class AddRowHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val add: LinearLayout = itemView.findViewById(R.id.mAdd)
    }
}
