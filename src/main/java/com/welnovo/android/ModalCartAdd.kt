/*
 * Shows a bottom sheet where the user picks a product's color and size, sets a quantity and
 * remark, and may attach a gallery picture. These choices are collected into the SendCart held in
 * send, for the save started from the submit button. onCreateView copies the cart line and product
 * into send, builds the price-range strip, resolves the SKU, and fills the option lists and views
 * before wiring listeners, because each step reads what earlier ones wrote. After that, option
 * clicks in OptionalAdapter, the amount buttons and the amount field's watcher all go through
 * updateSku, checkPriceRange and updatePrice, which keep send.price, send.amount and the shown
 * totals in step. The host activity must implement ModalCartAddListener, and an optional Spotlight
 * tour highlights the controls once the view is laid out.
 */
package com.welnovo.android

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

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
import com.takusemba.spotlight.OnSpotlightStateChangedListener
import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.Target
import com.takusemba.spotlight.shape.Circle
import com.takusemba.spotlight.target.SimpleTarget
import com.welnovo.android.apisend.SendCart
import com.welnovo.android.config.Center
import com.welnovo.android.models.Cart
import com.welnovo.android.models.OptionSelect
import com.welnovo.android.models.Product
import com.welnovo.android.models.Sku
import com.welnovo.android.shape.RoundedRectangle

import dmax.dialog.SpotsDialog

import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.find
import org.jetbrains.anko.uiThread

class ModalCartAdd : BottomSheetDialogFragment(){

    /**
     * Host context cast in onAttach; receives onClose from onDestroy.
     */
    internal var mListener: ModalCartAddListener? = null
    /**
     * Cart line being edited; when null, send.id becomes "0" and amount and remark keep send's own
     * defaults.
     */
    var cart: Cart? = null
    var product: Product? = null
    /**
     * When true, onViewCreated starts the Spotlight tour over the sheet's controls.
     */
    var isSpotlight: Boolean = false
    /**
     * SKU matching the current color and size key, or a fresh Sku when the product has none for
     * that key. Its quantity caps the amount, and 999999 is used when the quantity is missing or
     * not a number.
     */
    private var selectSku: Sku? = null
    /**
     * Matched in onActivityResult so that results for other requests are ignored.
     */
    private val GALLERY_REQUEST_CODE = 1
    internal var progressDialog: AlertDialog? = null
    /**
     * Options shown by the two adapters; each item's isSelect flag is what option clicks rebuild
     * send.color and send.size from.
     */
    private var colorList: ArrayList<OptionSelect> = arrayListOf()
    private var sizeList: ArrayList<OptionSelect> = arrayListOf()
    private lateinit var mColorAdapter: OptionalAdapter
    private lateinit var mSizeAdapter: OptionalAdapter
    /**
     * Localized prefixes loaded in setViews and prepended to the stock and price texts.
     */
    private var stockText = ""
    /**
     * Multiplier from the first shown price to the second; while it is 0.0, mPriceBaht and
     * mTotalBaht read zero after repricing.
     */
    var rate = 0.0
    private var baht = ""
    private var yuan = ""
    /**
     * Payload being assembled for the save; color and size hold whole "first|second" option
     * entries, and amount and price are kept as strings.
     */
    var send: SendCart = SendCart()
    /**
     * One LinearLayout per price range, in product.priceRange order, so selectedRange indexes the
     * matching row.
     */
    private var linearPriceRange: ArrayList<LinearLayout> = arrayListOf()
    private  var selectedRange = 0
    /**
     * True while a picked picture is attached; it stops choosePhotoFromGallery from opening a
     * second picker.
     */
    internal var isHaveImagePicker = false
    /**
     * Base64 of the picked picture as PNG; null while nothing has been picked or deleted in this
     * sheet.
     */
    internal var base64ForPicker: String? = null
    private var image: Bitmap? = null
    /**
     * URL opened full screen when the main image is tapped.
     */
    var mainImage = ""

    /**
     * Builds the sheet with the style returned by getTheme.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.bottom_cart, container, false)!!

        progressDialog = SpotsDialog.Builder().setContext(context).setTheme(R.style.DialogCustom).build()

        val user_id = Center.getUserIdLogin(activity!!.applicationContext)
        // A missing user id becomes an empty string rather than null.
        send.user = user_id ?: ""
        send.id = cart?.id ?: "0"
        // An edited line starts from its own amount and remark.
        send.amount = cart?.amount ?: send.amount
        send.remark = cart?.remark ?: send.remark
        // Finds the product option whose second part equals the cart line's color and stores the
        // whole entry. Entries are split on "|" and must hold at least two parts for option[1] to
        // exist. No match leaves send.color empty, which chkSave treats as not chosen.
        send.color = product?.newcolor?.firstOrNull {
            val option = it.split("|")
            option[1] == (cart?.color ?: "")
        } ?: ""
        // Same lookup for the size, against product.newsize.
        send.size = product?.newsize?.firstOrNull {
            val option = it.split("|")
            option[1] == (cart?.size ?: "")
        } ?: ""
        send.product_name = product?.product_name ?: ""
        send.shop_name = product?.shop_name ?: ""
        send.main_image = product?.main_image ?: ""
        send.url = product?.url ?: ""
        mainImage = product?.main_image ?: ""

        // setPriceRange must run before updateSku. updateSku calls checkPriceRange, whose
        // setPositionPriceRange indexes linearPriceRange, so those rows must already exist
        // whenever the product has price ranges.
        setPriceRange(view)
        // Fragment.getView() is still null inside onCreateView, so updateSku's view updates are
        // skipped here and only selectSku and send.price are set.
        updateSku()
        // Marks as selected the options equal to send.color and send.size, which the lookups above
        // have just set.
        setRecycle(view)
        // setViews fills mAmountTxt before setEvents adds the amount watcher, so that first
        // setText does not fire afterTextChanged. It keeps the SKU or range price set by updateSku.
        setViews(view)
        setEvents(view)
        loadRate(view)

        return view
    }

    /**
     * Notifies the host before the fragment's own teardown, whether the sheet ended in a save or
     * was closed.
     */
    override fun onDestroy() {
        mListener?.onClose()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Called here rather than in onCreateView so the tour works on the finished view.
        setSpotlight(view)
    }

    private fun setSpotlight(view: View?) {
        if (view == null) return
        if (!isSpotlight) return

        // Posting defers the tour until after layout, so each view's measured height and width,
        // used for the highlight shapes, are not zero.
        view.post {
            val targets = ArrayList<Target>()

            // Color and size targets are added only when the product has those options, so the
            // tour skips rows that setRecycle hides.
            if((product?.newcolor?.count() ?: 0) > 0){
                targets.add(
                    SimpleTarget.Builder(activity!!)
                        .setShape(
                            RoundedRectangle(
                                view.find<RecyclerView>(R.id.mRecyclerViewColor).height.toFloat(),
                                view.find<RecyclerView>(R.id.mRecyclerViewColor).width.toFloat(),
                                25f
                            )
                        )
                        .setPoint(view.find<RecyclerView>(R.id.mRecyclerViewColor))
                        .setDescription(
                            Center.getResource(
                                activity!!.applicationContext,
                                "instruction_cartsave_color"
                            )
                        )
                        .build()
                )
            }

            if((product?.newsize?.count() ?: 0) > 0){
                targets.add(
                    SimpleTarget.Builder(activity!!)
                        .setShape(RoundedRectangle(
                            view.find<RecyclerView>(R.id.mRecyclerViewSize).height.toFloat(),
                            view.find<RecyclerView>(R.id.mRecyclerViewSize).width.toFloat(),
                            25f
                        ))
                        .setPoint(view.find<RecyclerView>(R.id.mRecyclerViewSize))
                        .setDescription(
                            Center.getResource(
                                activity!!.applicationContext,
                                "instruction_cartsave_size"
                            )
                        )
                        .build()
                )
            }

            // The remaining targets are added unconditionally; their order in the list is the
            // order in which the tour visits them.
            targets.add(
                SimpleTarget.Builder(activity!!)
                    .setShape(Circle(view.find<EditText>(R.id.mAmountTxt).height.toFloat()))
                    .setPoint(view.find<EditText>(R.id.mAmountTxt))
                    .setDescription(
                        Center.getResource(
                            activity!!.applicationContext,
                            "instruction_cartsave_amount"
                        )
                    )
                    .build()
            )

            // Adding 8f to height and width pads the highlight slightly beyond the remark field's
            // edges.
            targets.add(
                SimpleTarget.Builder(activity!!)
                    .setShape(RoundedRectangle(
                        view.find<EditText>(R.id.mRemarkValue).height.toFloat() + 8f,
                        view.find<EditText>(R.id.mRemarkValue).width.toFloat() + 8f,
                        20f
                    ))
                    .setPoint(view.find<EditText>(R.id.mRemarkValue))
                    .setDescription(
                        Center.getResource(
                            activity!!.applicationContext,
                            "instruction_cartsave_remark"
                        )
                    )
                    .build()
            )

            targets.add(
                SimpleTarget.Builder(activity!!)
                    .setShape(Circle(view.find<ImageView>(R.id.mImageAttachment).height.toFloat()))
                    .setPoint(view.find<ImageView>(R.id.mImageAttachment))
                    .setDescription(
                        Center.getResource(
                            activity!!.applicationContext,
                            "instruction_cartsave_attachment"
                        )
                    )
                    .build()
            )

            targets.add(
                SimpleTarget.Builder(activity!!)
                    .setShape(
                        RoundedRectangle(
                            view.find<Button>(R.id.mSubmit).height.toFloat() + 8f,
                            view.find<Button>(R.id.mSubmit).width.toFloat() + 8f,
                            20f
                        )
                    )
                    .setPoint(view.find<Button>(R.id.mSubmit))
                    .setDescription(
                        Center.getResource(
                            activity!!.applicationContext,
                            "instruction_cartsave_btnsave"
                        )
                    )
                    .build()
            )

            // Touching outside the highlight closes the tour; both state callbacks are empty.
            val spotlight = Spotlight.with(activity!!)
                .setOverlayColor(R.color.background)
                .setDuration(50L)
                .setAnimation(DecelerateInterpolator(0.2f))
                .setTargets(targets)
                .setClosedOnTouchedOutside(true)
                .setOnSpotlightStateListener(object : OnSpotlightStateChangedListener {
                    override fun onStarted() {}
                    override fun onEnded() {}
                })

            spotlight.start()
        }
    }

    private fun loadRate(view: View) {

        // RateLoader fetches the rates, sets rate and refills mAmountTxt, whose watcher then
        // updates the prices.
        doAsync(task = RateLoader(this, view))
    }

    private fun setEvents(view: View) {

        view.find<ImageView>(R.id.mImageAttachment).setOnClickListener {
            // Clicking is disabled until a gallery result arrives, so the picker cannot be opened
            // twice. With a picture kept no picker opens, so clicking stays enabled.
            view.find<ImageView>(R.id.mImageAttachment).isClickable = isHaveImagePicker
            choosePhotoFromGallery()
        }

        view.find<Button>(R.id.btnDelete).setOnClickListener{
            deleteImagePicker()
        }

        // SaveClickListener checks, confirms and saves the line; afterSave and dismiss follow a
        // successful save.
        view.find<Button>(R.id.mSubmit).setOnClickListener(SaveClickListener(this, view))

        view.find<ImageView>(R.id.mClose).setOnClickListener {
            dismiss()
        }

        // Central amount handler: it clamps the typed value, writes it to send.amount, updates the
        // label and the button dimming, then reprices. Example: with a SKU quantity of 5, typing 8
        // gives 5 with the plus button dimmed. An empty or non-numeric entry, or 0, gives 1 with
        // the minus button dimmed. The field's own text is left as typed; only mAmountValue shows
        // the clamped number.
        view.find<EditText>(R.id.mAmountTxt).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                val qty = selectSku?.quantity?.toIntOrNull() ?: 999999
                val amount = (s.toString().toIntOrNull() ?: 1).let { newAmount ->
                    when {
                        newAmount > qty -> qty
                        newAmount < 1 -> 1
                        else -> newAmount
                    }
                }
                send.amount = amount.toString()
                view.find<TextView>(R.id.mAmountValue).text = amount.toString()
                // Both buttons are reset to full opacity first, so only the bound just reached
                // stays dimmed.
                view.find<ImageButton>(R.id.mMinusAmount).alpha = 1.0f
                view.find<ImageButton>(R.id.mAddAmount).alpha = 1.0f

                if(amount == 1) view.find<ImageButton>(R.id.mMinusAmount).alpha = 0.5f
                if(amount >= qty) view.find<ImageButton>(R.id.mAddAmount).alpha = 0.5f

                // checkPriceRange runs before updatePrice so the total uses the tier price for the
                // new quantity.
                checkPriceRange()
                updatePrice()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        // The remark is copied into send on every edit, so the save sees the latest text without
        // reading the field.
        view.find<EditText>(R.id.mRemarkValue).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                send.remark = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        // Starts from send.amount, the clamped value, not from the field. Setting the field's text
        // fires the amount watcher, which stores the new amount and reprices. The alpha lines
        // below repeat the bound check for a click that changed nothing.
        view.find<ImageButton>(R.id.mMinusAmount).setOnClickListener {
            var amount = send.amount.toIntOrNull() ?: 0
            val qty = selectSku?.quantity?.toIntOrNull() ?: 999999

            if (amount > 1) {
                view.find<ImageButton>(R.id.mAddAmount).alpha = 1.0f
                view.find<EditText>(R.id.mAmountTxt).setText((--amount).toString())
            }

            if (amount == 1) view.find<ImageButton>(R.id.mMinusAmount).alpha = 0.5f
            if(amount >= qty) view.find<ImageButton>(R.id.mAddAmount).alpha = 0.5f
        }

        // Mirror of the minus button: with a quantity of 5, an amount of 4 becomes 5 and plus
        // dims, while at 5 nothing changes. A non-numeric amount counts as 0, so plus sets it to
        // 1.
        view.find<ImageButton>(R.id.mAddAmount).setOnClickListener {
            var amount = send.amount.toIntOrNull() ?: 0
            val qty = selectSku?.quantity?.toIntOrNull() ?: 999999

            if (amount < qty) {
                view.find<ImageButton>(R.id.mMinusAmount).alpha = 1.0f
                view.find<EditText>(R.id.mAmountTxt).setText((++amount).toString())
            }

            if (amount == 1) view.find<ImageButton>(R.id.mMinusAmount).alpha = 0.5f
            if(amount >= qty) view.find<ImageButton>(R.id.mAddAmount).alpha = 0.5f
        }

        // Fresco is set up with progressive JPEG and downsampling before the main-image viewer
        // below can open; Glide loads the sheet's other images.
        val config = ImagePipelineConfig.newBuilder(context)
            .setProgressiveJpegConfig(SimpleProgressiveJpegConfig())
            .setResizeAndRotateEnabledForNetwork(true)
            .setDownsampleEnabled(true)
            .build()

        Fresco.initialize(context, config);

        // Opens the main image full screen; a null adjusted URL is passed as an empty string.
        view.find<ImageView>(R.id.mImageMain).setOnClickListener {
            ImageViewer.Builder(context, listOf(Center.adjustUrlImage(mainImage) ?: ""))
                .hideStatusBar(false)
                .show()
        }
    }

    /**
     * Returns while a picture is attached, so another can only be chosen after deleteImagePicker.
     * Otherwise it opens the system image picker, whose result returns to onActivityResult under
     * GALLERY_REQUEST_CODE.
     */
    private fun choosePhotoFromGallery() {
        if (isHaveImagePicker)
            return

        val galleryIntent = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )

        startActivityForResult(galleryIntent, GALLERY_REQUEST_CODE)
    }

    /**
     * Restores the add-picture placeholder at half opacity and hides the delete button. It goes
     * through the nullable view, so a call after the view is gone changes only the fields.
     */
    private fun deleteImagePicker() {
        view?.find<ImageView>(R.id.mImageAttachment)?.setImageResource(R.drawable.add_new_100)
        view?.find<ImageView>(R.id.mImageAttachment)?.alpha = 0.5f
        isHaveImagePicker = false
        // "" asks the save to drop the stored attachment; null (no pick, no delete) keeps it.
        base64ForPicker = ""
        view?.find<Button>(R.id.btnDelete)?.visibility = View.INVISIBLE
    }

    /**
     * Re-enables the attachment view for any result, a cancelled pick included, undoing the lock
     * set by the click.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        view?.find<ImageView>(R.id.mImageAttachment)?.isClickable = true

        // Only a successful pick carrying this fragment's request code is handled; everything else
        // only gets the re-enable above.
        if (resultCode == Activity.RESULT_OK && requestCode == GALLERY_REQUEST_CODE) {
            val contentURI = data?.data

            if (contentURI != null) {
                try {
                    val imageStream = activity?.contentResolver?.openInputStream(contentURI)
                    val bitmap = BitmapFactory.decodeStream(imageStream)

                    val baos = ByteArrayOutputStream()
                    // PNG is lossless, so the quality value 80 has no effect. The bytes are then
                    // Base64 encoded with DEFAULT flags, which insert line breaks in the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos)
                    image = bitmap
                    base64ForPicker = android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.DEFAULT)

                    view?.find<ImageView>(R.id.mImageAttachment)?.setImageBitmap(bitmap)
                    view?.find<ImageView>(R.id.mImageAttachment)?.alpha = 1f
                    isHaveImagePicker = true
                    view?.find<Button>(R.id.btnDelete)?.visibility = View.VISIBLE
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    Toast.makeText(activity?.applicationContext, "เกิดข้อผิดพลาด", Toast.LENGTH_LONG)
                        .show()
                }
            }
        }

    }

    /**
     * Builds the SKU key from the first part of each chosen option, dropping empty ones, joined
     * with ":". Example: color "10|Red" and size "20|XL" give "10:20"; with only a color it is
     * "10". A matching SKU supplies price and stock; otherwise a new Sku takes its place, with its
     * price text set from product.price when it has a price object. checkPriceRange may then
     * replace the price with a quantity tier, and the amount field is refilled.
     */
    internal fun updateSku() {
        var tag = arrayListOf(send.color, send.size)
        tag.removeAll { it == "" }
        tag = ArrayList(
            tag.map {
                it.split("|")[0]
            }
        )
        val key = tag.joinToString(":")
        if (product?.skus?.containsKey(key) == true) {
            selectSku = product?.skus!![key]
        } else {
            selectSku = Sku().apply {
                price?.priceText = product?.price ?: "0.00"
            }
        }
        send.price = selectSku?.price?.priceText ?: "0.00"

        // Cleared first so that a null SKU leaves no stale stock figure.
        view?.find<TextView>(R.id.mQuantity)?.text = ""
        if (selectSku != null) {
            view?.find<TextView>(R.id.mQuantity)?.text = "$stockText ${selectSku?.quantity}"
        }

        checkPriceRange()

        // Setting the text fires the amount watcher when the view exists, which re-clamps the
        // amount against the new SKU's quantity and reprices.
        view?.find<EditText>(R.id.mAmountTxt)?.setText(send.amount)
    }

    /**
     * Applies quantity pricing when the product has price ranges; each range holds a minimum
     * quantity at index 0 and a price at index 1. Scanning from the last range back, the first
     * range whose minimum the amount reaches wins. Example: ranges (1, 10.00), (10, 9.00) and (50,
     * 8.00) with an amount of 12 give 9.00 and selectedRange 1. Without ranges, send.price stays
     * as updateSku set it.
     */
    fun checkPriceRange() {
        if (product?.priceRange?.isNotEmpty() == true) {
            val amount = send.amount.toIntOrNull() ?: 1
            var isSelected = false
            var rangeIndex = 0

            for (i in (product?.priceRange?.indices?.reversed() ?: emptySet())) {

                // get top price range
                val range = product?.priceRange?.get(i)
                val min = range?.get(0)?.toIntOrNull() ?: 0

                // check price range
                if (amount >= min) {
                    rangeIndex = i
                    isSelected = true
                    send.price = range?.get(1) ?: "0.00"
                    break
                }

            }

            // When the amount is below every minimum, the product's base price is used and the
            // first row is highlighted.
            if (!isSelected) {
                send.price = product?.price ?: "0.00"
            }

            selectedRange = rangeIndex

            setPositionPriceRange()
        }
    }

    /**
     * Returns early while the fragment has no view, as during onCreateView. Example: an amount of
     * 3, a price of 9.00 and a rate of 5.0 show the unit price 9.00 and 45.0 and the totals 27.0
     * and 135.0. Each computed figure goes through Center.formatWithDigit with 2 digits.
     */
    private fun updatePrice() {
        if (view == null) return

        val amount = send.amount.toIntOrNull() ?: 1
        val price = send.price.toDoubleOrNull() ?: 0.00
        val total_price = amount * price

        view?.find<TextView>(R.id.mPriceYuan)?.text = "$yuan ${send.price}"
        view?.find<TextView>(R.id.mPriceBaht)?.text = "$baht ${Center.formatWithDigit((price * rate), 2)}"

        view?.find<TextView>(R.id.mTotalYuan)?.text = "$yuan ${Center.formatWithDigit(total_price, 2)}"
        view?.find<TextView>(R.id.mTotalBaht)?.text = "$baht ${Center.formatWithDigit((total_price * rate), 2)}"
    }

    /**
     * Save check: it fails when the product lists colors or sizes but send holds none, and shows
     * every failure joined into one message. It tests product.color and product.size, while the
     * selectable options come from newcolor and newsize.
     */
    internal fun chkSave(): Boolean {
        val errMsg = arrayListOf<String>()
        var chk = true

        if ((product?.color?.count() ?: 0) > 0 && send.color == "") {
            errMsg.add(Center.getResource(activity!!.applicationContext, "please_select_color"))
            chk = false
        }
        if ((product?.size?.count() ?: 0) > 0 && send.size == "") {
            errMsg.add(Center.getResource(activity!!.applicationContext, "please_select_size"))
            chk = false
        }

        val msg: String = errMsg.joinToString("\n")
        if (errMsg.count() > 0) {
            Center.showMessage(activity!!, msg)
        }

        return chk
    }

    /**
     * Recolors every row to the plain text color, then the row at selectedRange to the highlight
     * color. Each child is cast to TextView, which holds for rows built by setPriceRange, and
     * selectedRange must be a valid index into linearPriceRange.
     */
    private fun setPositionPriceRange() {
        // get top price range linear
        val rangeLinear = linearPriceRange[selectedRange]

        // loop out all linear
        linearPriceRange.forEach { linear ->

            // loop all child (price,quantity)
            for (i in 0..(linear.childCount - 1)) {
                val view = linear.getChildAt(i) as TextView
                view.setTextColor(ContextCompat.getColor(context!!, R.color.colorSubText))
            }
        }

        // update top price range
        for (i in 0..(rangeLinear.childCount - 1)) {
            val view = rangeLinear.getChildAt(i) as TextView
            view.setTextColor(ContextCompat.getColor(context!!, R.color.colorSubPrimary))
        }
    }

    /**
     * Builds one equal-width column per price range, each with a price line and a quantity span. A
     * span runs from its range's minimum to one below the next range's minimum, and the last one
     * is open-ended. For example, minimums of 1, 10 and 50 give "1-9", "10-49" and "≥ 50". A
     * non-numeric next minimum counts as 0, which gives an end of -1.
     */
    private fun setPriceRange(view: View) {
        val ranges = product?.priceRange

        if (ranges == null || ranges.isEmpty()) return

        // Equal layout weights, for example 1/3 each for three ranges, with zero width so the
        // weights decide each column's size.
        val width = 1f / ranges.count()
        // Clearing both the list and the container keeps list indices matched to the shown rows if
        // this runs again.
        linearPriceRange.clear()
        view.find<LinearLayout>(R.id.mLayoutPriceRange).removeAllViews()
        ranges.forEachIndexed { index, range ->
            val linear = LinearLayout(context)
            val price = TextView(context)
            val quantity = TextView(context)

            val param_price = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            val param_quantity = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

            linear.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, width)
            linear.setPadding(0, 8, 0, 0)
            linear.orientation = LinearLayout.VERTICAL
            linear.gravity = Gravity.CENTER

            price.layoutParams = param_price
            quantity.layoutParams = param_quantity

            // The initial highlight follows selectedRange, which is 0 unless checkPriceRange has
            // already run.
            if (selectedRange == index) {
                price.setTextColor(ContextCompat.getColor(context!!, R.color.colorSubPrimary))
                quantity.setTextColor(ContextCompat.getColor(context!!, R.color.colorSubPrimary))
            } else {
                price.setTextColor(ContextCompat.getColor(context!!, R.color.colorSubText))
                quantity.setTextColor(ContextCompat.getColor(context!!, R.color.colorSubText))
            }

            linear.addView(price)
            linear.addView(quantity)
            price.text = "$yuan ${range[1]}"
            if (index == (ranges.count() - 1)) {
                quantity.text = "≥ ${range[0]}"
            } else {
                val nextIndex = (index + 1)
                val nextQuantity = ranges[nextIndex]
                val number = (nextQuantity[0]?.toIntOrNull() ?: 0) - 1
                quantity.text = "${range[0]}-$number"
            }

            view.find<LinearLayout>(R.id.mLayoutPriceRange).addView(linear)
            linearPriceRange.add(linear)
        }
    }

    /**
     * Turns each "first|second" option entry into an OptionSelect from its two parts, selected
     * when the entry equals the one stored in send. Color options get adapter type 0 and size
     * options type 1, which decide the list a click updates. A row with no options is hidden.
     */
    private fun setRecycle(view: View) {
        colorList.clear()
        sizeList.clear()

        product?.newcolor?.forEach {
            val option = it.split("|")
            colorList.add(
                OptionSelect(
                    option[0],
                    option[1],
                    "",
                    "",
                    (send.color == it)
                )
            )
        }

        product?.newsize?.forEach {
            val option = it.split("|")
            sizeList.add(
                OptionSelect(
                    option[0],
                    option[1],
                    "",
                    "",
                    (send.size == it)
                )
            )
        }

        mColorAdapter = OptionalAdapter(colorList, 0, activity!!.applicationContext)
        view.find<RecyclerView>(R.id.mRecyclerViewColor).adapter = mColorAdapter
        view.find<RecyclerView>(R.id.mRecyclerViewColor).layoutManager =
            FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP)
        mColorAdapter.notifyDataSetChanged()

        mSizeAdapter = OptionalAdapter(sizeList, 1, activity!!.applicationContext)
        view.find<RecyclerView>(R.id.mRecyclerViewSize).adapter = mSizeAdapter
        view.find<RecyclerView>(R.id.mRecyclerViewSize).layoutManager =
            FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP)
        mSizeAdapter.notifyDataSetChanged()

        view.find<RelativeLayout>(R.id.mLayoutColor).visibility = if (colorList.count() > 0) View.VISIBLE else View.GONE
        view.find<RelativeLayout>(R.id.mLayoutSize).visibility = if (sizeList.count() > 0) View.VISIBLE else View.GONE
    }

    /**
     * Loads localized prefixes and labels through Center.getResource and fills the starting texts
     * and values.
     */
    private fun setViews(view: View) {
        stockText = Center.getResource(activity!!.applicationContext, "stock")
        baht = Center.getResource(activity!!.applicationContext, "thai_currency")
        yuan = Center.getResource(activity!!.applicationContext, "cn_currency")

        send.price = send.price.ifEmpty { product?.price ?: "0.0" }

        view.find<Button>(R.id.btnDelete).visibility = View.GONE

        // The placeholder is shown first and is replaced when Glide finishes loading the main
        // image.
        view.find<ImageView>(R.id.mImageMain).setImageResource(R.drawable.placeholder_image)
        if (product?.main_image != "") {
            Glide.with(view.find<ImageView>(R.id.mImageMain).context)
                .load(Center.adjustUrlImage(product?.main_image))
                .into(view.find<ImageView>(R.id.mImageMain))
        }

        // Price labels start from the product's own figures; updatePrice replaces them once the
        // amount watcher runs.
        view.find<TextView>(R.id.mPriceBaht).text = "$baht ${product?.price_th ?: 0.0}"
        view.find<TextView>(R.id.mPriceYuan).text = "$yuan ${product?.price ?: 0.0}"

        view.find<TextView>(R.id.mColor).text = Center.getResource(activity!!.applicationContext, "color")
        view.find<TextView>(R.id.mSize).text = Center.getResource(activity!!.applicationContext, "size")
        view.find<TextView>(R.id.mRemark).text = Center.getResource(activity!!.applicationContext, "remark")
        view.find<TextView>(R.id.mAttachment).text = Center.getResource(activity!!.applicationContext, "attachment")
        view.find<TextView>(R.id.mAmount).text = Center.getResource(activity!!.applicationContext, "amount")
        view.find<TextView>(R.id.mAmountFooter).text = Center.getResource(activity!!.applicationContext, "amount")
        view.find<Button>(R.id.mSubmit).text = Center.getResource(activity!!.applicationContext, "ok")

        view.find<EditText>(R.id.mAmountTxt).setText(send.amount)
        view.find<TextView>(R.id.mAmountValue).text = send.amount
        view.find<EditText>(R.id.mRemarkValue).setText(send.remark)

        view.find<TextView>(R.id.mTotalBaht).text = "$baht ${product?.price_th ?: 0.0}"
        view.find<TextView>(R.id.mTotalYuan).text = "$yuan ${product?.price ?: 0.0}"

        view.find<TextView>(R.id.mUnit).text = product?.unit ?: "อัน"

        // Minus starts dimmed; the amount watcher recomputes both buttons on the first change.
        view.find<ImageButton>(R.id.mMinusAmount).alpha = 0.5f
    }

    /**
     * Requires the host context to implement ModalCartAddListener; otherwise it throws a
     * ClassCastException that names the interface.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            mListener = context as ModalCartAddListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement ${ModalCartAddListener::class.java.name}")
        }
    }

    /**
     * Supplies the style that onCreateDialog passes through theme.
     */
    override fun getTheme(): Int = R.style.BottomSheetDialogTheme

    /**
     * Callbacks to the host: afterSave after a successful save, onClose from onDestroy.
     */
    open interface ModalCartAddListener {
        fun afterSave()
        fun onClose()
    }

    /**
     * Adapter for one option list: type 0 edits colorList and type 1 edits sizeList. As an inner
     * class it writes the fragment's lists and send directly.
     */
    inner class OptionalAdapter(var data: List<OptionSelect>, val type: Int, val context: Context) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private var VIEW_TEXT =  0
        private val VIEW_IMAGE = 1

        val modalCartAdd: ModalCartAdd get() = this@ModalCartAdd

        override fun getItemCount(): Int {
            return data.count()
        }

        /**
         * Values containing "//" are treated as image URLs and get the image layout; all others
         * use the text layout.
         */
        override fun getItemViewType(position: Int): Int {
            val option = data[position]

            if (option.value.contains("//"))
                return VIEW_IMAGE
            return VIEW_TEXT
        }

        /**
         * An unknown view type falls back to the text layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == VIEW_TEXT) {
                val layoutView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_text, parent, false)
                return OptionTextHolder(layoutView)
            } else if (viewType == VIEW_IMAGE) {
                val layoutView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_image, parent, false)
                return OptionImageHolder(layoutView)
            } else {
                val layoutView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_text, parent, false)
                return OptionTextHolder(layoutView)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val option = data[position]

            // A text option gets the grey chip by default and the highlight chip when selected;
            // both are set on every bind because holders are recycled.
            if (holder is OptionTextHolder) {
                holder.mText.text = option.value
                holder.mText.setTextColor(ContextCompat.getColor(context, R.color.colorSubText))
                holder.mText.setBackgroundResource(R.drawable.shape_gray)

                if (option.isSelect) {
                    holder.mText.setTextColor(ContextCompat.getColor(context, R.color.colorSubPrimary))
                    holder.mText.setBackgroundResource(R.drawable.shape_select_option)
                }

                // A click makes this the only selected item in its list, by adapterPosition. It
                // then rebuilds send.color and send.size from the selected items in "type|value"
                // form, at most one each. Finally it re-resolves the SKU, reprices and redraws the
                // whole list so the highlight moves.
                holder.mText.setOnClickListener {

                    // update select line
                    if (type == 0) colorList.forEachIndexed { index, option_update ->
                        option_update.isSelect = (index == holder.adapterPosition)
                    }
                    if (type == 1) sizeList.forEachIndexed { index, option_update ->
                        option_update.isSelect = (index == holder.adapterPosition)
                    }

                    // update multiple line
                    send.color = colorList.filter {
                            it.isSelect
                        }
                        .map {
                            "${it.type}|${it.value}"
                        }
                        .joinToString("")
                    send.size = sizeList
                        .filter {
                            it.isSelect
                        }
                        .map {
                            "${it.type}|${it.value}"
                        }
                        .joinToString("")

                    updateSku()
                    updatePrice()

                    notifyDataSetChanged()
                }
            }
            else if (holder is OptionImageHolder) {
                holder.image.setImageResource(R.drawable.placeholder_image)
                holder.row.setBackgroundResource(R.drawable.select_border)

                // Images are fitted into a 200 by 200 box.
                val options = RequestOptions()
                    .fitCenter()
                    .override(200, 200);
                Glide.with(holder.image.context)
                    .asBitmap()
                    .apply(options)
                    .load(Center.adjustUrlImage(option.value))
                    .into(holder.image)

                // The border is cleared and then restored only for the selected item, so a
                // recycled row loses an old highlight.
                holder.row.setBackgroundResource(0)
                if (option.isSelect) {
                    holder.row.setBackgroundResource(R.drawable.select_border)
                }

                // Same selection flow as the text click above: exclusive select, rebuild send,
                // re-resolve the SKU, reprice and redraw.
                holder.image.setOnClickListener {

                    // update select line
                    if (type == 0) colorList.forEachIndexed { index, option_update ->
                        option_update.isSelect = (index == holder.adapterPosition)
                    }
                    if (type == 1) sizeList.forEachIndexed { index, option_update ->
                        option_update.isSelect = (index == holder.adapterPosition)
                    }

                    // update multiple line
                    send.color = colorList.filter {
                        it.isSelect
                        }
                        .map {
                            "${it.type}|${it.value}"
                        }
                        .joinToString("")
                    send.size = sizeList
                        .filter {
                            it.isSelect
                        }
                        .map {
                            "${it.type}|${it.value}"
                        }
                        .joinToString("")

                    updateSku()
                    updatePrice()

                    notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Holds the chip text view inflated from list_text.
     */
    class OptionTextHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mText: TextView = itemView.find(R.id.mText)
    }

    /**
     * Holds the border row and the image inflated from list_image.
     */
    class OptionImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val row: LinearLayout = itemView.find(R.id.mRow)
        val image: ImageView = itemView.find(R.id.mImageview)
    }

}
