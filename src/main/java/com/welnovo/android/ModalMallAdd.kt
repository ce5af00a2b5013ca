/*
 * Shows a bottom sheet where the user picks one product option, sets a quantity limited by that
 * option's stock, sees unit and total price, and submits the order. The host assigns `product` and
 * `send`, then onCreateView builds the option list, fills labels and prices, and wires the
 * listeners, in that order. Option taps in OptionalAdapter write the chosen id, stock and price
 * into `send`, and the quantity watcher and updatePrice read those values back. Submitting runs
 * chkSave, then checkSaveMall, then a confirmation, then saveMall, and finally calls afterSave on
 * the host and dismisses.
 */
package com.welnovo.android

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.decoder.SimpleProgressiveJpegConfig
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.stfalcon.frescoimageviewer.ImageViewer
import com.welnovo.android.apisend.SendMall
import com.welnovo.android.config.Center
import com.welnovo.android.models.Cart
import com.welnovo.android.models.MallDetailBean
import com.welnovo.android.models.OptionSelect
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.network.ApiInterface

import dmax.dialog.SpotsDialog

import id.zelory.compressor.Compressor

import java.io.ByteArrayOutputStream
import java.io.File

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * `product` and `send` must be set before the view is created, because setRecycle and setViews
 * read them only once, inside onCreateView.
 */
class ModalMallAdd : BottomSheetDialogFragment() {

    /**
     * Assigned in setRecycle, which runs first in onCreateView, so the listeners and the adapter
     * never see it uninitialised.
     */
    private lateinit var mSizeAdapter: OptionalAdapter
    /**
     * Request code that onActivityResult compares against to recognise a gallery pick.
     */
    private val GALLERY_REQUEST_CODE = 1
    /**
     * Rebuilt from product.detail in setRecycle. The adapter holds this same list, so its
     * selection flags are changed in place.
     */
    private var sizeList: ArrayList<OptionSelect> = arrayListOf()
    /**
     * Set in onAttach. It gets onClose when the fragment is destroyed and afterSave after a
     * successful save.
     */
    var mListener: ModalMallAddListener? = null
    /**
     * Localised label placed before the stock count in mQuantity when an option is tapped.
     */
    var stockText: String = ""
    /**
     * Localised currency label placed before every price shown in the sheet.
     */
    private var baht: String = ""
    /**
     * Request payload shared by every handler. Option taps set mall_detail_id, stock and price,
     * the quantity watcher sets amount, and submit adds mall_id and user before both network
     * calls.
     */
    var send: SendMall = SendMall()
    /**
     * Source of the options, the starting price and the main image. When it is null the option
     * list is empty and the price falls back to "0.0".
     */
    var product: MallDetailBean? = null
    var cart: Cart? = null
    /**
     * Image path opened by the full-screen viewer. It switches to a tapped image option and back
     * to the product image on deselect.
     */
    var mainImage: String = ""
    /**
     * Built in onCreateView and shown or dismissed around each network call.
     */
    var progressDialog: AlertDialog? = null

    interface ModalMallAddListener {
        fun onClose()
        fun afterSave()
    }

    /**
     * The same style is passed to the BottomSheetDialog that onCreateDialog creates.
     */
    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme)
    }

    /**
     * setViews puts the initial amount into mAmountTxt before setEvents attaches the TextWatcher,
     * so that first value is shown without being clamped against stock.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.bottom_mall, container, false)
        progressDialog = SpotsDialog.Builder()
            .setContext(context)
            .setTheme(R.style.DialogCustom)
            .build()

        setRecycle(view)
        setViews(view)
        setEvents(view)
        return view
    }

    /**
     * Runs for every way the sheet goes away, so the host always hears onClose once the fragment
     * is destroyed.
     */
    override fun onDestroy() {
        mListener?.onClose()
        super.onDestroy()
    }

    /**
     * Resolves the picked image's file path through the MediaStore DATA column, then compresses
     * the file into a bitmap and encodes it as PNG into a byte stream.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Only successful results that carry a content URI are handled; cancelled picks do
            // nothing.
            if (requestCode == GALLERY_REQUEST_CODE && data != null && data.data != null) {
                val uri = data.data!!
                val projection = arrayOf(MediaStore.MediaColumns.DATA)
                // The `!!` throws if the content resolver returns no cursor.
                val cursor = activity!!.contentResolver.query(uri, projection, null, null, null)!!
                cursor.moveToFirst()
                //Link to the image
                val imageFilePath = cursor.getString(cursor.getColumnIndex(projection[0]))
                cursor.close()
                val file = File(imageFilePath)
                // Compressor scales the file down first. PNG is lossless, so the quality value 100
                // has no effect on the encoding.
                val bitmap = Compressor(activity!!.applicationContext).compressToBitmap(file)
                val stream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            }
        }

    }

    /**
     * Returns early once the view is gone, for example when a callback arrives after the sheet
     * closes. An unparsable amount counts as 1 and an unparsable price as 0.0. Example: price
     * "150.5" and amount "3" give a subtotal of 451.5, and both numbers are formatted to 2 digits.
     */
    private fun updatePrice() {
        if (view == null) {
            return
        }
        val amount: Int = (send.amount.toIntOrNull() ?: 1)
        val price = send.price.toDoubleOrNull() ?: 0.0
        val subTotal = price * amount
        view!!.findViewById<TextView>(R.id.mPriceBaht).text = baht + " " + Center.formatWithDigit(price, 2)
        view!!.findViewById<TextView>(R.id.mTotalBaht).text = baht + " " + Center.formatWithDigit(subTotal, 2)
    }

    /**
     * The only rule checked is that an option is selected. The adapter clears mall_detail_id to ""
     * on deselect, so the empty string means nothing is chosen. All messages are joined with
     * newlines and shown in one dialog.
     */
    fun chkSave(): Boolean {
        var chk: Boolean = true
        val errMsg = ArrayList<String>()
        // size check
        if (send.mall_detail_id == "") {
            errMsg.add(Center.getResource(activity!!.applicationContext, "please_select_size"))
            chk = false
        }
        val msg = errMsg.joinToString("\n")
        if (errMsg.size > 0) {
            Center.showMessage(activity!!, msg)
        }

        return chk
    }

    private fun setEvents(view: View) {
        (view.findViewById(R.id.mSubmit) as Button).setOnClickListener {
            // Validation failure stops the flow before any request or UI change.
            if (!chkSave()) {
                return@setOnClickListener
            }

            // The async block only posts to the UI thread, so the progress dialog is shown on the
            // main thread.
            doAsync {
                uiThread {
                    progressDialog?.show()
                }
            }
            (view.findViewById(R.id.mSubmit) as Button).isEnabled = false
            // Falls back to mall_id "0" when the product or its obj is missing, and to an empty
            // user when no login id is returned.
            send.mall_id = product?.obj?.id ?: "0"
            send.user = Center.getUserIdLogin(activity!!.applicationContext) ?: ""

            // A server-side pre-check. Only a response without error leads to the confirmation and
            // then to saveMall.
            var call = ApiInterface.client.checkSaveMall(data = send)
            call.enqueue(object : Callback<ResponseBean> {
                override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                    doAsync {
                        uiThread {
                            progressDialog?.dismiss()
                        }
                    }
                    (view.findViewById(R.id.mSubmit) as Button).isEnabled = true
                    // A null body or a non-2xx status does nothing beyond re-enabling the button
                    // above.
                    val body = response.body()
                    if (body != null && response.isSuccessful) {
                        if (body.isError) {
                            Center.showMessage(activity!!, body.message)
                        } else {
                            (view.findViewById(R.id.mSubmit) as Button?)?.isEnabled = false
                            Center.confirm(activity!!, {
                                saveMall()
                            },{
                                (view.findViewById(R.id.mSubmit) as Button?)?.isEnabled = true
                            })
                        }
                    }
                }

                // On network failure the button is re-enabled and the progress dialog closed, so
                // the user can retry. The error is only logged.
                override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                    (view.findViewById(R.id.mSubmit) as Button).isEnabled = true
                    doAsync {
                        uiThread {
                            progressDialog?.dismiss()
                        }
                    }
                    Log.e("feed_network", t.message.toString())
                }

            })
        }

        (view.findViewById(R.id.mClose) as ImageView).setOnClickListener {
            this.dismiss()
        }

        (view.findViewById(R.id.mAmountTxt) as EditText).addTextChangedListener(object : TextWatcher {
            // Clamps the typed amount into 1..stock and writes it to `send` and mAmountValue, but
            // not back into the field. Example: stock 10 and text "25" give 10, and empty text
            // gives 1. With stock 0, text "5" gives 0, while text "0" gives 1 because the upper
            // check runs first and fails.
            override fun afterTextChanged(s: Editable?) {
                val stock = send.stock.toIntOrNull() ?: 0
                var amount = s.toString().toIntOrNull() ?: 1
                if (amount > stock) {
                    amount = stock
                } else if (amount < 1) {
                    amount = 1
                }
                send.amount = amount.toString()
                view.findViewById<TextView>(R.id.mAmountValue).text = amount.toString()
                view.findViewById<ImageButton>(R.id.mMinusAmount).alpha = 1F
                view.findViewById<ImageButton>(R.id.mAddAmount).alpha = 1F
                // Minus is dimmed at the floor of 1 and plus is dimmed at or above stock. Both are
                // reset to full opacity first, so only the current bounds decide the dimming.
                if (amount == 1) {
                    view.findViewById<ImageButton>(R.id.mMinusAmount).alpha = 0.5F
                }
                if (amount >= stock) {
                    view.findViewById<ImageButton>(R.id.mAddAmount).alpha = 0.5F
                }
                // Recomputes both prices with the clamped amount just stored in `send`.
                updatePrice()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        (view.findViewById(R.id.mMinusAmount) as ImageButton).setOnClickListener {
            // Decrements only above 1. The setText call fires the TextWatcher, which stores the
            // new amount and updates the prices. An unparsable amount counts as 0, so nothing is
            // decremented.
            var amount = send.amount.toIntOrNull() ?: 0
            val stock = send.stock.toIntOrNull() ?: 0
            if (amount > 1) {
                view.findViewById<ImageButton>(R.id.mAddAmount).alpha = 1F
                amount--
                (view.findViewById(R.id.mAmountTxt) as EditText).setText(amount.toString())
            }
            if (amount == 1) {
                view.findViewById<ImageButton>(R.id.mMinusAmount).alpha = 0.5F
            }
            if (amount >= stock) {
                view.findViewById<ImageButton>(R.id.mAddAmount).alpha = 0.5F
            }
        }

        (view.findViewById(R.id.mAddAmount) as ImageButton).setOnClickListener {
            // Increments only below stock. When stock is "0" or unparsable, for example after an
            // option is deselected, this does nothing. The setText call routes the new value
            // through the watcher.
            var amount = send.amount.toIntOrNull() ?: 0
            val stock = send.stock.toIntOrNull() ?: 0
            if (amount < stock) {
                view.findViewById<ImageButton>(R.id.mMinusAmount).alpha = 1F
                amount++
                (view.findViewById(R.id.mAmountTxt) as EditText).setText(amount.toString())
            }
            if (amount == 1) {
                view.findViewById<ImageButton>(R.id.mMinusAmount).alpha = 0.5F
            }
            if (amount >= stock) {
                view.findViewById<ImageButton>(R.id.mAddAmount).alpha = 0.5F
            }
        }

        // Fresco is initialised here, before the image viewer below, because that viewer loads
        // images through Fresco.
        val config = ImagePipelineConfig.newBuilder(context)
            .setProgressiveJpegConfig(SimpleProgressiveJpegConfig())
            .setResizeAndRotateEnabledForNetwork(true)
            .setDownsampleEnabled(true)
            .build()
        Fresco.initialize(context, config)

        // Opens the full-screen viewer on mainImage. An empty string is used when the URL
        // adjustment returns null.
        view.findViewById<ImageView>(R.id.mImageMain).setOnClickListener {
            ImageViewer.Builder(context, listOf(Center.adjustUrlImage(mainImage) ?: ""))
                .hideStatusBar(false)
                .show()
        }

    }

    /**
     * Called from the confirmation's accept callback. It disables submit again and sends the same
     * `send` payload to the save endpoint.
     */
    fun saveMall() {
        doAsync {
            uiThread {
                progressDialog?.show()
            }
        }
        view?.findViewById<Button>(R.id.mSubmit)?.isEnabled = false
        var call = ApiInterface.client.saveMall(data = send)
        call.enqueue(object : Callback<ResponseBean> {
            override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                doAsync {
                    uiThread {
                        progressDialog?.dismiss()
                    }
                }
                val body = response.body()
                if (body != null && response.isSuccessful) {
                    if (body.isError) {
                        // On a server error the button is re-enabled and the message shown, so the
                        // user can change the choice and retry.
                        view?.findViewById<Button>(R.id.mSubmit)?.isEnabled = true
                        Center.showMessage(activity!!, body.message)
                    } else {
                        // On success, loadCash runs first and the message is shown in its
                        // callback. afterSave and dismiss run only after the user closes that
                        // message.
                        Center.loadCash(activity!!,{
                            Center.showMessage(activity!!, body.message, {
                                mListener?.afterSave()
                                this@ModalMallAdd.dismiss()
                            })
                        })
                    }
                } else {
                    // A null body or non-2xx status re-enables submit without showing any message.
                    view?.findViewById<Button>(R.id.mSubmit)?.isEnabled = true
                }
            }

            // On network failure the button is re-enabled and the dialog closed. The error is only
            // logged.
            override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                view?.findViewById<Button>(R.id.mSubmit)?.isEnabled = true
                doAsync {
                    uiThread {
                        progressDialog?.dismiss()
                    }
                }
                Log.e("feed_network", t.message.toString())
            }

        })
    }

    /**
     * Builds one OptionSelect per product detail and pre-selects the one whose id matches
     * send.mall_detail_id. The size section is hidden when there are no details.
     */
    private fun setRecycle(view: View) {

        sizeList.clear()
        product?.detail?.forEach {
            // The arguments map name to value, remain to subValue and price to subValue2. The
            // adapter uses subValue as stock and subValue2 as price.
            sizeList.add(OptionSelect(it.id, it.name, it.remain, it.price, send.mall_detail_id == it.id))
        }

        mSizeAdapter = OptionalAdapter(sizeList, 1, activity!!.applicationContext)
        view.findViewById<RecyclerView>(R.id.mRecyclerViewSize).adapter = mSizeAdapter
        view.findViewById<RecyclerView>(R.id.mRecyclerViewSize).layoutManager = FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP)
        // Refreshes the list after the adapter is attached, so the freshly built options are
        // drawn.
        mSizeAdapter.notifyDataSetChanged()

        var haveSize: Boolean = false
        if (sizeList.size > 0) {
            haveSize = true
        }
        view.findViewById<RelativeLayout>(R.id.mLayoutSize).visibility = if (haveSize) View.VISIBLE else View.GONE
    }

    /**
     * Fills labels, the starting price, the main image and the initial amount.
     */
    private fun setViews(view: View) {
        stockText = Center.getResource(activity!!.applicationContext, "stock")
        baht = Center.getResource(activity!!.applicationContext, "thai_currency")
        // Seeds the price from range_price so updatePrice has a value before any option is tapped.
        // Only text-option taps replace it later.
        send.price = (product?.obj?.range_price ?: "0.0")
        mainImage = product?.obj?.path_image ?: ""
        // The placeholder shows until Glide finishes loading, or stays when there is no image.
        view.findViewById<ImageView>(R.id.mImageMain).setImageResource(R.drawable.placeholder_image)
        if (product?.obj?.image != "") {
            Glide.with(view.findViewById<ImageView>(R.id.mImageMain).context).load(Center.adjustUrlImage(product?.obj?.path_image)).into(view.findViewById(R.id.mImageMain))
        }
        (view.findViewById(R.id.mPriceBaht) as TextView).text = baht + " " + (product?.obj?.range_price?.toDoubleOrNull() ?: 0.0).toString()

        (view.findViewById(R.id.mSize) as TextView).text = Center.getResource(activity!!.applicationContext, "size")
        (view.findViewById(R.id.mAmount) as TextView).text = Center.getResource(activity!!.applicationContext, "amount")
        (view.findViewById(R.id.mAmountFooter) as TextView).text = Center.getResource(activity!!.applicationContext, "amount")
        (view.findViewById(R.id.mSubmit) as Button).text = Center.getResource(activity!!.applicationContext, "ok")

        (view.findViewById(R.id.mAmountTxt) as EditText).setText(send.amount)
        (view.findViewById(R.id.mAmountValue) as TextView).text = send.amount
        (view.findViewById(R.id.mTotalBaht) as TextView).text = baht + " " + (product?.obj?.range_price?.toDoubleOrNull() ?: 0.0).toString()
        (view.findViewById(R.id.mUnit) as TextView).text = "ชิ้น"
        // Minus starts dimmed. The watcher and the plus and minus handlers adjust both buttons
        // afterwards.
        view.findViewById<ImageButton>(R.id.mMinusAmount).alpha = 0.5F
    }

    /**
     * The host context must implement ModalMallAddListener. Otherwise the cast fails and a
     * ClassCastException naming the interface is thrown, which stops the attach.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        //Verify that the host activity implements the callback interface
        try {
            mListener = context as ModalMallAddListener
        } catch (e: ClassCastException) {
            // The activity doesn't implement the interface, throw exception
            throw ClassCastException(context.toString() + " must implement " + ModalMallAddListener::class.java.name)
        }
    }

    /**
     * Inner class, so row taps can write into `send`, the fragment's view and mainImage.
     * getItemViewType chooses a text row or an image row for each option.
     */
    inner class OptionalAdapter(var data: List<OptionSelect>, val type: Int, val context: Context) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {
        private var VIEW_TEXT: Int = 0
        private val VIEW_IMAGE: Int = 1
        override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
            val item = data[position]
            when (holder) {
                is OptionTextHolder -> {
                    // A text row shows the option name with its remaining count.
                    holder.mText.text = item.value + " เหลือ " + item.subValue + " ชิ้น"
                    holder.mText.setTextColor(ContextCompat.getColor(context, R.color.colorSubText))
                    holder.mText.setBackgroundResource(R.drawable.shape_gray)
                    // Rows with remain 0 or less, or unparsable, are disabled and dimmed. A
                    // disabled view does not deliver clicks, so these options cannot be selected.
                    val subValue = item.subValue.toIntOrNull() ?: 0
                    if (subValue > 0) {
                        holder.mText.isEnabled = true
                        holder.mText.alpha = 1F
                    } else {
                        holder.mText.isEnabled = false
                        holder.mText.alpha = 0.5F
                    }
                    // Selected styling is applied after the default styling, so it overrides it.
                    if (item.isSelect) {
                        holder.mText.setTextColor(ContextCompat.getColor(context, R.color.colorSubPrimary))
                        holder.mText.setBackgroundResource(R.drawable.shape_select_option)
                    }

                    holder.mText.setOnClickListener {
                        // adapterPosition can be -1 while the list is being rebuilt. The guard
                        // stops data[] from being indexed out of range.
                        if (holder.adapterPosition < 0 || holder.adapterPosition >= data.size) {
                            return@setOnClickListener
                        }

                        val element = data[holder.adapterPosition]
                        // mark select
                        val isSelect: Boolean = element.isSelect
                        // reset all false
                        data.forEach {
                            it.isSelect = false
                        }
                        element.isSelect = !isSelect

                        // Deselecting clears the id and sets stock to "0". The price takes the
                        // option's price in both cases.
                        send.mall_detail_id = if (element.isSelect) element.id else ""
                        send.stock = if (element.isSelect) element.subValue else "0"
                        send.price = element.subValue2
                        // update stock
                        view?.findViewById<TextView>(R.id.mQuantity)?.text = stockText + " " + send.stock
                        // set amount
                        val amount = send.amount.toDoubleOrNull() ?: 0.0
                        val stock = send.stock.toDoubleOrNull() ?: 0.0
                        if (amount > stock) {
                            send.amount = send.stock
                        }
                        view?.findViewById<EditText>(R.id.mAmountTxt)?.setText(send.amount)

                        // refresh list
                        notifyDataSetChanged()

                    }
                }
                is OptionImageHolder -> {
                    holder.image.setImageResource(R.drawable.placeholder_image)
                    holder.row.setBackgroundResource(R.drawable.select_border)
                    // Image rows load the option's URL scaled to fit within 200x200.
                    val options = RequestOptions().fitCenter().override(200, 200)
                    Glide.with(holder.image.context).asBitmap().apply(options).load(Center.adjustUrlImage(item.value)).into(holder.image)


                    // The background is reset, then the border is added back only when the row is
                    // selected. Out-of-stock rows are only dimmed and are not disabled, so they
                    // can still be tapped.
                    holder.row.setBackgroundResource(0)
                    holder.image.alpha = 1F
                    val subValue = item.subValue.toIntOrNull() ?: 0
                    if (subValue <= 0) {
                        holder.image.alpha = 0.5F
                    }
                    if (item.isSelect) {
                        holder.row.setBackgroundResource(R.drawable.select_border)
                    }

                    holder.image.setOnClickListener {
                        if (holder.adapterPosition < 0 || holder.adapterPosition >= data.size) {
                            return@setOnClickListener
                        }

                        val element = data[holder.adapterPosition]
                        // mark select
                        val isSelect: Boolean = element.isSelect
                        // reset all false
                        data.forEach {
                            it.isSelect = false
                        }
                        element.isSelect = !isSelect
                        val isSelected = element.isSelect
                        // A selected image becomes the main image. Deselecting restores the
                        // product's own image.
                        if (isSelected) {
                            mainImage = element.value
                            Glide.with(view!!.findViewById<ImageView>(R.id.mImageMain).context).load(Center.adjustUrlImage(element.value)).into(view!!.findViewById(R.id.mImageMain))
                        } else {
                            mainImage = product?.obj?.path_image ?: ""
                            Glide.with(view!!.findViewById<ImageView>(R.id.mImageMain).context).load(Center.adjustUrlImage(product?.obj?.path_image)).into(view!!.findViewById(R.id.mImageMain))
                        }

                        // Unlike text rows, image rows do not change send.price.
                        send.mall_detail_id = if (isSelected) element.id else ""
                        send.stock = if (isSelected) element.subValue else "0"

                        // update stock
                        view?.findViewById<TextView>(R.id.mQuantity)?.text = stockText + " " + send.stock
                        // set amount
                        val amount = send.amount.toDoubleOrNull() ?: 0.0
                        val stock = send.stock.toDoubleOrNull() ?: 0.0
                        if (amount > stock) {
                            send.amount = send.stock
                        }
                        view?.findViewById<EditText>(R.id.mAmountTxt)?.setText(send.amount)

                        // refresh list
                        notifyDataSetChanged()

                    }
                }
            }
        }

        /**
         * Matches the list's size, since every row maps to one OptionSelect.
         */
        override fun getItemCount(): Int {
            return data.size
        }

        override fun getItemViewType(position: Int): Int {
            // An option value containing "//" is treated as an image URL and uses the image
            // layout; any other value uses the text layout.
            return when (data[position].value.contains("//")) {
                false -> VIEW_TEXT
                else -> VIEW_IMAGE
            }
        }

        /**
         * Any unrecognised view type falls back to the text layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
            return if (viewType == VIEW_TEXT) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_text, parent, false)
                OptionTextHolder(view)
            } else if (viewType == VIEW_IMAGE) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_image, parent, false)
                OptionImageHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_text, parent, false)
                OptionTextHolder(view)
            }
        }

    }

    /**
     * Holds the single TextView that a text option row binds into.
     */
    class OptionTextHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        val mText = itemView.findViewById<TextView>(R.id.mText)
    }

    /**
     * Holds the row container, whose background shows selection, and the image that receives taps.
     */
    class OptionImageHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        val row = itemView.findViewById<LinearLayout>(R.id.mRow)
        val image: ImageView = itemView.findViewById(R.id.mImageview)
    }
}
