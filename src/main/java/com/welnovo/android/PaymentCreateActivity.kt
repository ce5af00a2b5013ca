/*
 * Builds a payment for the parcels passed in the "selectedItem" extra and shows what it will cost.
 * onCreate first sums the goods price, service fees, volume and weight, so setupViews can show
 * them. Three server calls feed shared fields: the sender surcharge setting, the user's cash
 * balance, and storage and shipping prices for the current choices. loadShippingPrice runs
 * whenever a shipping checkbox, the shipping spinner or the sender spinner changes, and each reply
 * goes through updateTotal into total. Pressing pay runs chkSave, then a passcode screen, then a
 * confirm dialog; address and receipt picks come back through onActivityResult and are redrawn.
 */
package com.welnovo.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.welnovo.android.apisend.SendExample
import com.welnovo.android.apisend.SendShippingTypePrice
import com.welnovo.android.config.Center
import com.welnovo.android.config.ProgressViewHolder
import com.welnovo.android.enums.PasscodeGoto
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.models.Payment
import com.welnovo.android.models.Receipt
import com.welnovo.android.models.ResponseStringBean
import com.welnovo.android.models.SenderType
import com.welnovo.android.models.SettingBean
import com.welnovo.android.models.ShippingType
import com.welnovo.android.models.ShippingTypePriceBean
import com.welnovo.android.models.UserShipping
import com.welnovo.android.network.ApiInterface
import dmax.dialog.SpotsDialog
import java.math.RoundingMode
import java.text.DecimalFormat
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PaymentCreateActivity : AppCompatActivityCustom() {

    /**
     * Built in setupViews, so it is null before that call.
     */
    var progressDialog: AlertDialog? = null
    /**
     * Sum of each item's per-kg or per-cubic price plus its service fees, computed once in
     * onCreate; shown alone in mTotalValue and also counted in total.
     */
    var totalPrice: Double = 0.0
    /**
     * Sum of each item's volume after Center.decimal(…, 4); setupViews shows it.
     */
    var totalCube: Double = 0.0
    var totalWeight: Double = 0.0
    /**
     * Written only by loadShippingPrice replies as sender_type_price plus the server's shipping
     * price; 0.0 until the first reply.
     */
    var totalShipping: Double = 0.0
    /**
     * Set from the server's price_thai_storage on success and reset to 0.0 on a failed call.
     */
    var totalWarehouse: Double = 0.0
    /**
     * Recomputed by updateTotal; chkSave floors it to two decimals in place before comparing it
     * with cash.
     */
    var total: Double = 0.0
    /**
     * User balance from loadCash; it stays 0.0 until that reply, so any positive total fails
     * chkSave before then.
     */
    var cash: Double = 0.0
    /**
     * Spinner labels: a selected position is looked up in the is_quick_show "0" rows of
     * listShippingTypeData, so both lists must keep the same length and order, or onItemSelected
     * indexes past the end.
     */
    var listShippingType = arrayListOf("Best Express", "นิ่มซี่เส็ง ภาคเหนือ", "นิ่มเอ็กซ์เพรส", "Kerry", "ไปรษณีย์ (EMS)", "ขนส่งเอกชนอื่นๆ (ระบุช่องหมายเหตุ) (แจ้งก่อน 12.00 น.)")
    /**
     * All shipping types; chkSave checks shipping_type_radio against it, and the spinner code uses
     * its is_quick_show "0" rows.
     */
    var listShippingTypeData = ArrayList<ShippingType>()
    /**
     * Types shown as checkboxes; setupShippingType pairs entry i with checkbox i, so it may hold
     * at most the five boxes collected in setupViews.
     */
    var listShippingTypeDataCheck = ArrayList<ShippingType>()
    /**
     * Sender spinner labels; position i is read from listSenderTypeData[i], so both lists must
     * line up.
     */
    var listSenderType = arrayListOf("Example Logistics", "กรอกใหม่", "ไม่แสดงราคา")
    /**
     * Rows behind the sender spinner: iscustom "1" asks for a typed sender, `val` becomes
     * sender_type, and price_thai_storage becomes sender_type_price.
     */
    var listSenderTypeData = ArrayList<SenderType>()
    /**
     * Filled in setupViews in checkbox order; that order decides which shipping type each box
     * gets.
     */
    var listCheckShippingType = ArrayList<CheckBox>()
    /**
     * Read from the "change_sender" setting and used only in the mSenderMessage text, never in the
     * totals.
     */
    var change_sender = 0.0

    private lateinit var adapterSenderType: ArrayAdapter<String>
    private lateinit var mPaymentCreateAdapter: PaymentCreateAdapter

    /**
     * Replaced in onCreate by the intent extra; a null element is drawn as a progress row by the
     * adapter.
     */
    var selectedItem = ArrayList<Payment?>()
    /**
     * Null until ReceiptActivity returns one; chkSave requires it whenever mCheckNeedReceipt is
     * checked.
     */
    var selectedReceipt: Receipt? = null
    /**
     * Starts with empty strings, then is filled from the login in onCreate and in the load
     * callback, or replaced by an AddressActivity result; chkSave needs name and phone.
     */
    var addressToSend: UserShipping = UserShipping("", "", "", "", "", "", "", "", "", "", "", "")
    /**
     * Id of the checked shipping checkbox, "" after an uncheck; "0" means the spinner picks the
     * type held in shipping_type.
     */
    var shipping_type_radio = ""
    /**
     * Type id picked in the spinner; loadShippingPrice sends it only while the spinner is visible.
     */
    var shipping_type = ""
    /**
     * The `val` of the selected sender row, sent with each price request.
     */
    var sender_type = ""

    /**
     * Added to totalShipping on every price reply, including a failed call.
     */
    var sender_type_price = 0.0

    /**
     * Totals are summed before setupViews because updateTotal and the cube and weight labels read
     * them there.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_create)
        // Parcels picked on the previous screen, passed under "selectedItem".
        selectedItem = intent.getParcelableArrayListExtra("selectedItem")
        totalPrice = 0.0
        for (payment in selectedItem) {
            // The per-kg price counts whenever its text is not exactly "0.00"; only then is
            // per-cubic tried. A null price_kg prints as "null", so the kg branch runs and adds
            // 0.0. Example: price_kg "0.00" and price_cubic "150" add 150.
            if (payment?.price_kg.toString() != "0.00") {
                totalPrice += payment?.price_kg?.toDoubleOrNull() ?: 0.0
            } else if (payment?.price_cubic.toString() != "0.00") {
                totalPrice += payment?.price_cubic?.toDoubleOrNull() ?: 0.0
            }

            val width = payment?.width?.toDoubleOrNull() ?: 0.0
            val height = payment?.height?.toDoubleOrNull() ?: 0.0
            val long = payment?.long?.toDoubleOrNull() ?: 0.0
            // A missing or unparsable amount counts as 1 here, while the adapter uses 0 for its
            // own volume.
            val amount = payment?.amount?.toDoubleOrNull() ?: 1.0

            // Example: 50 × 40 × 30 = 60000, divided by 1000000 gives 0.06, then amount 2 gives
            // 0.12.
            var cubic = (width * height * long) / 1000000
            cubic *= amount
            val cubicDecimal = Center.decimal(cubic, 4)
            totalCube += cubicDecimal

            totalWeight += payment?.weight?.toDoubleOrNull() ?: 0.0

            // Service fees are added whichever of the kg or cubic prices applied.
            val priceQc = payment?.price_qc?.toDoubleOrNull() ?: 0.0
            val priceElse = payment?.price_else?.toDoubleOrNull() ?: 0.0
            val priceCraft = payment?.price_craft?.toDoubleOrNull() ?: 0.0
            val priceRepack = payment?.price_repack?.toDoubleOrNull() ?: 0.0
            val priceExpress = payment?.price_express?.toDoubleOrNull() ?: 0.0
            val totalServiceFee = priceQc + priceElse + priceCraft + priceRepack + priceExpress

            totalPrice += totalServiceFee
        }

        // Hidden until a shipping checkbox whose id is "0" is checked.
        val mSpinnerShippingElse = findViewById<Spinner>(R.id.mSpinnerShippingElse)
        mSpinnerShippingElse.visibility = View.GONE

        // The address is filled from the stored login right away, and again in the load callback
        // below.
        val login = Center.getLogin(applicationContext)
        addressToSend.name = login?.name ?: ""
        addressToSend.address = login?.address ?: ""
        addressToSend.phone = login?.phone ?: ""

        // Asynchronous. A good, non-error reply updates change_sender and redraws the label that
        // setupViews first drew with 0.0; network failures are only logged.
        ApiInterface.client.getSetting("change_sender").enqueue(object: Callback<SettingBean> {
            override fun onFailure(call: Call<SettingBean>, t: Throwable) {
                Log.e("feed_network", t.message.toString())
            }

            override fun onResponse(call: Call<SettingBean>, response: Response<SettingBean>) {
                val result = response.body()
                if (result != null) {
                    if (response.isSuccessful) {
                        if (!result.isError) {
                            change_sender = result.obj?.value?.toDoubleOrNull() ?: 0.0
                            val mSenderMessage = findViewById<TextView>(R.id.mSenderMessage)
                            mSenderMessage.text = Center.getResource(this@PaymentCreateActivity, "extra_charge_sender") + Center.format(change_sender) + " ฿"
                        } else {
                            Center.showMessage(this@PaymentCreateActivity, result.message)
                        }
                    }
                }
            }
        })

        // setupViews must run before anything that walks listCheckShippingType, because it fills
        // that list.
        setupViews()
        setupEvents()
        // PaymentCreateLoadAction runs through doAsync; the callback reloads the address from the
        // login and redraws it, which also resets the shipping choice.
        load {
            val login = Center.getLogin(applicationContext)
            addressToSend.name = login?.name ?: ""
            addressToSend.address = login?.address ?: ""
            addressToSend.phone = login?.phone ?: ""
            setupAddressToSend()
        }
        // Refreshes cash; nothing more needs to happen after the reply here.
        loadCash(NoOpCreateAction)
        loadData()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The `!!` relies on setSupportActionBar having been called on the line above.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
    }

    fun load(callback: () -> Unit) {
        // Anko doAsync runs the action off the main thread.
        doAsync(PaymentCreateLoadAction(this, callback))
    }

    /**
     * Cuts to at most two decimals by rounding down and parses the text back. Example: 123.456
     * gives "123.45", which gives 123.45; -1.234 gives -1.24.
     */
    private fun roundOffDecimal(number: Double): Double {
        val df = DecimalFormat("#.##")
        df.roundingMode = RoundingMode.FLOOR
        return df.format(number).toDouble()
    }

    /**
     * Runs every check rather than stopping at the first failure. It collects all messages, shows
     * them in one dialog separated by blank lines, and returns false if any check failed.
     */
    fun chkSave(): Boolean {
        var result = true
        val message = ArrayList<String>()

        // Example: a total of 100.009 becomes 100.0, so a cash balance of 100.00 passes.
        total = roundOffDecimal(total)
        if (this.cash < total) {
            result = false
            message.add(Center.getResource(applicationContext, "error_usingcash"))
        }

        // Fails when the radio is "0" and no spinner type is set. Otherwise a type whose id equals
        // shipping_type_radio must exist; shipping_type itself is never looked up. After an
        // uncheck the radio is "", so a match needs a type with an empty id.
        val chkShipping = if (this.shipping_type_radio != "0" || this.shipping_type != "") {
            listShippingTypeData.firstOrNull { it.id == this.shipping_type_radio }
        } else {
            null
        }
        if (chkShipping == null) {
            result = false
            message.add(Center.getResource(applicationContext, "no_shipping_type"))
        }

        val mCheckNeedReceipt = findViewById<CheckBox>(R.id.mCheckNeedReceipt)
        if (mCheckNeedReceipt.isChecked) {
            if (selectedReceipt == null) {
                result = false
                message.add(Center.getResource(applicationContext, "receipt_please_select_receipt"))
            }
        }

        val mSpinnerSender = findViewById<Spinner>(R.id.mSpinnerSender)
        // Indexing by spinner position throws if listSenderTypeData has not been loaded up to that
        // position.
        val senderType = listSenderTypeData[mSpinnerSender.selectedItemPosition]
        // A custom sender needs all three fields, and each field's hint names it in the message.
        if (senderType.iscustom == "1") {
            val mSenderName = findViewById<EditText>(R.id.mSenderName)
            if (mSenderName.text.isEmpty()) {
                result = false
                message.add("${Center.getResource(applicationContext, "please_input")} ${mSenderName.hint}")
            }

            val mSenderAddress = findViewById<EditText>(R.id.mSenderAddress)
            if (mSenderAddress.text.isEmpty()) {
                result = false
                message.add("${Center.getResource(applicationContext, "please_input")} ${mSenderAddress.hint}")
            }

            val mSenderPhone = findViewById<EditText>(R.id.mSenderPhone)
            if (mSenderPhone.text.isEmpty()) {
                result = false
                message.add("${Center.getResource(applicationContext, "please_input")} ${mSenderPhone.hint}")
            }
        }

        // Phone is checked only when the name is present, and both give the same message; the
        // address text itself is not checked.
        if (this.addressToSend.name.isEmpty()) {
            result = false
            message.add("${Center.getResource(applicationContext, "please_input")} ${Center.getResource(applicationContext, "address_shipping")}")
        } else if (this.addressToSend.phone.isEmpty()) {
            result = false
            message.add("${Center.getResource(applicationContext, "please_input")} ${Center.getResource(applicationContext, "address_shipping")}")
        }

        val messageText = message.joinToString("\n\n")
        if (message.size > 0) {
            Center.showMessage(this, messageText)
        }

        return result
    }

    private fun setupEvents() {
        val mPayment = findViewById<Button>(R.id.mPayment)
        // The PIN is checked first; its result (START_ACTIVITY_PAYMENT_REQUEST_CODE) asks to confirm and saves.
        mPayment.setOnClickListener {
            if (chkSave()) {
                val intent = Intent(applicationContext, PasscodeActivity::class.java)
                intent.putParcelableExtra("type", PasscodeGoto.Payment)
                startActivityForResult(intent, START_ACTIVITY_PAYMENT_REQUEST_CODE)
            }
        }

        // The button is re-enabled right after startActivityForResult, which returns without
        // waiting for the other screen.
        val mViewExample = findViewById<Button>(R.id.mViewExample)
        mViewExample.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val thisButton = findViewById<Button>(R.id.mViewExample)
                thisButton.isEnabled = false

                var intent = Intent(applicationContext, ExampleActivity::class.java)
                // Each parcel id goes into the list, and a null entry becomes "0".
                val listPayment = ArrayList<String>()
                for (payment in selectedItem) {
                    listPayment.add(payment?.id ?: "0")
                }
                val mNameSend = findViewById<TextView>(R.id.mNameSend)
                val mAddressSend = findViewById<TextView>(R.id.mAddressSend)
                val mTelSend = findViewById<TextView>(R.id.mTelSend)
                // These locals shadow the fields: the shipping value sent is the checkbox id, not
                // the spinner pick. The three totals are written with %s, so 120.5 becomes
                // "120.5".
                val shipping_type = shipping_type_radio
                val mRemark = findViewById<EditText>(R.id.mRemark)
                val sender_type = sender_type
                val mSenderName = findViewById<EditText>(R.id.mSenderName)
                val mSenderAddress = findViewById<EditText>(R.id.mSenderAddress)
                val mSenderPhone = findViewById<EditText>(R.id.mSenderPhone)
                val totalWarehouse = String.format("%s", totalWarehouse)
                val totalShipping = String.format("%s", totalShipping)
                val total = String.format("%s", total)
                // The user id falls back to "0" when no login is stored.
                val sendExample = SendExample(mNameSend.text.toString(), mAddressSend.text.toString(), mTelSend.text.toString(), shipping_type, mRemark.text.toString(), sender_type, mSenderName.text.toString(), mSenderAddress.text.toString(), mSenderPhone.text.toString(), totalWarehouse, totalShipping, total, listPayment, "${Center.getUserIdLogin(applicationContext) ?: "0"}")
                intent.putExtra("sendExample", sendExample)
                // Request code 99 matches no branch in onActivityResult, so whatever comes back is
                // ignored.
                startActivityForResult(intent, 99)

                thisButton.isEnabled = true
            }
        })

        val mEditAddress = findViewById<Button>(R.id.mEditAddress)
        // The listener gets this activity.
        mEditAddress.setOnClickListener(EditAddressClickListener(this))

        val mRowAddress = findViewById<LinearLayout>(R.id.mRowAddress)
        // Opens the address picker; its RESULT_OK reply lands in the address branch of
        // onActivityResult.
        mRowAddress.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val thisRow = findViewById<LinearLayout>(R.id.mRowAddress)
                thisRow.isEnabled = false
                val intent = Intent(applicationContext, AddressActivity::class.java)
                startActivityForResult(intent, START_ACTIVITY_ADDRESS_REQUEST_CODE)
                thisRow.isEnabled = true
            }
        })

        val mCheckNeedReceipt = findViewById<CheckBox>(R.id.mCheckNeedReceipt)
        // Shows or hides the receipt layout, image and button together; setupViews sets the same
        // initial state from the box.
        mCheckNeedReceipt.setOnCheckedChangeListener { buttonView, isChecked ->
            val mLayoutReceipt = findViewById<LinearLayout>(R.id.mLayoutReceipt)
            mLayoutReceipt.visibility = if (isChecked) View.VISIBLE else View.GONE
            val mReceiptIden = findViewById<ImageView>(R.id.mReceiptIden)
            mReceiptIden.visibility = if (isChecked) View.VISIBLE else View.GONE
            val mButtonReceipt = findViewById<Button>(R.id.mButtonReceipt)
            mButtonReceipt.visibility = if (isChecked) View.VISIBLE else View.GONE
        }

        val mButtonReceipt = findViewById<Button>(R.id.mButtonReceipt)
        // Opens the receipt picker; a RESULT_OK pick replaces selectedReceipt and redraws through
        // setupReceipt.
        mButtonReceipt.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val thisButton = findViewById<Button>(R.id.mButtonReceipt)
                thisButton.isEnabled = false

                var intent = Intent(applicationContext, ReceiptActivity::class.java)
                startActivityForResult(intent, START_ACTIVITY_RECEIPT_REQUEST_CODE)

                thisButton.isEnabled = true
            }
        })
    }

    /**
     * Each text shows "-" when no receipt is chosen. The image goes back to the placeholder on
     * every call, so a receipt without a file does not keep the previous picture.
     */
    private fun setupReceipt() {
        val mReceiptNameValue = findViewById<TextView>(R.id.mReceiptNameValue)
        mReceiptNameValue.text = selectedReceipt?.name ?: "-"
        val mReceiptTypeValue = findViewById<TextView>(R.id.mReceiptTypeValue)
        mReceiptTypeValue.text = selectedReceipt?.type_name ?: "-"
        val mReceiptPhoneValue = findViewById<TextView>(R.id.mReceiptPhoneValue)
        mReceiptPhoneValue.text = selectedReceipt?.phone ?: "-"
        val mReceiptAddressValue = findViewById<TextView>(R.id.mReceiptAddressValue)
        mReceiptAddressValue.text = selectedReceipt?.address ?: "-"
        val mReceiptTaxValue = findViewById<TextView>(R.id.mReceiptTaxValue)
        mReceiptTaxValue.text = selectedReceipt?.tax ?: "-"

        val mReceiptIden = findViewById<ImageView>(R.id.mReceiptIden)
        mReceiptIden.setImageResource(R.drawable.placeholder_image)
        var file = selectedReceipt?.upload_file ?: ""
        // Glide loads path_upload_file only when upload_file is non-empty, fitted into 200×200.
        if (file != "") {
            val options: RequestOptions = RequestOptions()
                .fitCenter()
                .override(200, 200)
            Glide.with(applicationContext).asBitmap().apply(options).load(selectedReceipt?.path_upload_file).into(mReceiptIden)
        }
    }

    /**
     * Draws the destination address with "-" for empty parts, then turns
     * addressToSend.shipping_type_id into checkbox and spinner state.
     */
    fun setupAddressToSend() {
        val mNameSend = findViewById<TextView>(R.id.mNameSend)
        mNameSend.text = if (addressToSend.name != "") addressToSend.name else "-"
        val mAddressSend = findViewById<TextView>(R.id.mAddressSend)
        mAddressSend.text = if (addressToSend.address != "") addressToSend.address else "-"
        val mTelSend = findViewById<TextView>(R.id.mTelSend)
        mTelSend.text = if (addressToSend.phone != "") addressToSend.phone else "-"

        // Clearing a checked box fires its setupShippingType listener, which sets the radio to ""
        // and requests prices before the fields below are rewritten.
        for (shipping in listCheckShippingType) {
            shipping.isChecked = false
        }

        // Ids "9" and "10" select a checkbox directly. Any other id becomes a spinner pick: id "4"
        // gives radio "0" and shipping_type "4", while id "9" gives radio "9" and shipping_type
        // "".
        if (addressToSend.shipping_type_id != "9" && addressToSend.shipping_type_id != "10") {
            shipping_type_radio = "0"
            shipping_type = "${addressToSend.shipping_type_id}"
        } else {
            shipping_type_radio = addressToSend.shipping_type_id ?: "0"
            shipping_type = ""
        }

        // Checking the matching box fires its listener, which sets the radio again, shows the
        // spinner for id "0", and requests prices.
        for (shipping in listCheckShippingType) {
            if (shipping.tag == shipping_type_radio) {
                shipping.isChecked = true
            }
        }

        var index = 0
        // If no spinner type matches shipping_type, the spinner keeps its current selection.
        val spinnerTypes = listShippingTypeData.filter { it.is_quick_show == "0" }
        val loopShippingType = spinnerTypes.iterator()
        while (loopShippingType.hasNext()) {
            val item = loopShippingType.next()
            if (item.id == shipping_type) {
                index = spinnerTypes.indexOf(item)
                // The index is taken among the spinner entries (is_quick_show "0"), the rows whose
                // names fill listShippingType.
                if (listShippingType.size > index) {
                    val mSpinnerShippingElse = findViewById<Spinner>(R.id.mSpinnerShippingElse)
                    mSpinnerShippingElse.setSelection(index)
                }
                break
            }
        }
    }

    /**
     * Total is storage plus shipping plus goods, each scaled by 100 before dividing back. Example:
     * 20 + 35.5 + 100.25 gives (2000 + 3550 + 10025) / 100 = 155.75.
     */
    private fun updateTotal() {
        val mTotalWarehouseValue = findViewById<TextView>(R.id.mTotalWarehouseValue)
        mTotalWarehouseValue.text = "฿ ${Center.format(totalWarehouse)}"
        val mTotalShippingValue = findViewById<TextView>(R.id.mTotalShippingValue)
        mTotalShippingValue.text = "฿ ${Center.format(totalShipping)}"

        val mul = 100.0
        total = (totalWarehouse * mul + totalShipping * mul + totalPrice * mul) / mul

        val mTotalValue = findViewById<TextView>(R.id.mTotalValue)
        // This row shows only the goods and fees part; the net row below shows total.
        mTotalValue.text = "฿ ${Center.format(totalPrice)}"
        val mTotalNetValue = findViewById<TextView>(R.id.mTotalNetValue)
        mTotalNetValue.text = "฿ ${Center.format(total)}"
    }

    /**
     * Sets label texts from Center.getResource, draws the totals, binds the parcel list, and
     * collects the shipping checkboxes used by later setup.
     */
    private fun setupViews() {
        val mAddress = findViewById<TextView>(R.id.mAddress)
        mAddress.text = Center.getResource(this, "address_for_shipping")
        val mShippingTypeHeader = findViewById<TextView>(R.id.mShippingTypeHeader)
        mShippingTypeHeader.text = Center.getResource(this, "shipping_type")
        val mTrackingHeader = findViewById<TextView>(R.id.mTrackingHeader)
        mTrackingHeader.text = Center.getResource(this, "tracking_list")

        var totalCubeText = Center.formatWithDigit(totalCube, 5)
        // Drops the last character of the five-digit text from Center.formatWithDigit.
        totalCubeText = totalCubeText.substring(0, totalCubeText.length - 1)

        val mTotalCubic = findViewById<TextView>(R.id.mTotalCubic)
        mTotalCubic.text = "${Center.getResource(this, "total_cubic")} $totalCubeText"
        val mTotalWeight = findViewById<TextView>(R.id.mTotalWeight)
        mTotalWeight.text = "${Center.getResource(this, "total_kg")} ${Center.formatWithDigit(totalWeight, 1)}"

        val mTotalWarehouse = findViewById<TextView>(R.id.mTotalWarehouse)
        mTotalWarehouse.text = Center.getResource(this, "price_thai_storage")
        val mTotalShipping = findViewById<TextView>(R.id.mTotalShipping)
        mTotalShipping.text = Center.getResource(this, "price_thai_shipping")
        val mTotal = findViewById<TextView>(R.id.mTotal)
        mTotal.text = Center.getResource(this, "total")
        val mTotalNet = findViewById<TextView>(R.id.mTotalNet)
        mTotalNet.text = Center.getResource(this, "total_net")
        val mSenderMessage = findViewById<TextView>(R.id.mSenderMessage)
        mSenderMessage.text = Center.getResource(this, "extra_charge_sender") + Center.format(change_sender) + " ฿"

        val mSenderName = findViewById<EditText>(R.id.mSenderName)
        mSenderName.hint = Center.getResource(this, "sender_name")
        val mSenderAddress = findViewById<EditText>(R.id.mSenderAddress)
        mSenderAddress.hint = Center.getResource(this, "sender_address")
        val mSenderPhone = findViewById<EditText>(R.id.mSenderPhone)
        mSenderPhone.hint = Center.getResource(this, "sender_phone")

        val mNeedReceipt = findViewById<TextView>(R.id.mNeedReceipt)
        mNeedReceipt.text = Center.getResource(applicationContext, "need_receipt")
        val mCheckNeedReceipt = findViewById<CheckBox>(R.id.mCheckNeedReceipt)
        mCheckNeedReceipt.text = Center.getResource(applicationContext, "need")
        val mLayoutReceipt = findViewById<LinearLayout>(R.id.mLayoutReceipt)
        mLayoutReceipt.visibility = if (mCheckNeedReceipt.isChecked) View.VISIBLE else View.GONE
        val mReceiptIden = findViewById<ImageView>(R.id.mReceiptIden)
        mReceiptIden.visibility = if (mCheckNeedReceipt.isChecked) View.VISIBLE else View.GONE
        val mButtonReceipt = findViewById<Button>(R.id.mButtonReceipt)
        mButtonReceipt.visibility = if (mCheckNeedReceipt.isChecked) View.VISIBLE else View.GONE
        val mReceiptType = findViewById<TextView>(R.id.mReceiptType)
        mReceiptType.text = Center.getResource(applicationContext, "receipt_type")
        val mReceiptName = findViewById<TextView>(R.id.mReceiptName)
        mReceiptName.text = Center.getResource(applicationContext, "receipt_name")
        val mReceiptAddress = findViewById<TextView>(R.id.mReceiptAddress)
        mReceiptAddress.text = Center.getResource(applicationContext, "receipt_address")
        val mReceiptPhone = findViewById<TextView>(R.id.mReceiptPhone)
        mReceiptPhone.text = Center.getResource(applicationContext, "receipt_phone")
        val mReceiptTax = findViewById<TextView>(R.id.mReceiptTax)
        mReceiptTax.text = Center.getResource(applicationContext, "receipt_tax")
        mButtonReceipt.text = Center.getResource(applicationContext, "receipt_save_list")

        val mViewExample = findViewById<Button>(R.id.mViewExample)
        mViewExample.text = Center.getResource(this, "view_example")
        val mPayment = findViewById<Button>(R.id.mPayment)
        mPayment.text = Center.getResource(this, "payment_ok")

        // Storage and shipping are still 0.0 here, so net equals totalPrice until a price reply
        // arrives.
        updateTotal()

        // The adapter shares the selectedItem list itself.
        mPaymentCreateAdapter = PaymentCreateAdapter(selectedItem, applicationContext)
        val mRecyclerView = findViewById<RecyclerView>(R.id.mRecyclerView)
        mRecyclerView.setAdapter(mPaymentCreateAdapter)
        val mLayoutManager = LinearLayoutManager(applicationContext)
        mRecyclerView.setLayoutManager(mLayoutManager)
        mPaymentCreateAdapter.notifyDataSetChanged()

        progressDialog = SpotsDialog.Builder().setContext(this).setTheme(R.style.DialogCustom).build()

        // The order of these five boxes decides which shipping type each one gets in
        // setupShippingType.
        listCheckShippingType.add(findViewById<CheckBox>(R.id.mShippingTypeChk1))
        listCheckShippingType.add(findViewById<CheckBox>(R.id.mShippingTypeChk2))
        listCheckShippingType.add(findViewById<CheckBox>(R.id.mShippingTypeChk3))
        listCheckShippingType.add(findViewById<CheckBox>(R.id.mShippingTypeChk4))
        listCheckShippingType.add(findViewById<CheckBox>(R.id.mShippingTypeChk5))

        // With no receipt yet, every receipt field shows "-".
        setupReceipt()
    }

    /**
     * Routes by request code. The `!!` means a RESULT_OK reply must carry an Intent, and both
     * pickers return their choice under "selectItem".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == START_ACTIVITY_ADDRESS_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                addressToSend = data!!.getParcelableExtra("selectItem") as UserShipping
                setupAddressToSend()
            }
        } else if (requestCode == START_ACTIVITY_RECEIPT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                selectedReceipt = data!!.getParcelableExtra("selectItem") as Receipt?
                setupReceipt()
            }
        } else if (requestCode == START_ACTIVITY_PAYMENT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The passcode screen returned OK, so the user is asked to confirm;
                // SavePaymentAction runs on yes and NoOpSaveAction on no.
                Center.confirm(this, SavePaymentAction(this), NoOpSaveAction)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
    /**
     * Prices the current choice: parcel ids, checkbox id, spinner type (only while the spinner is
     * visible) and sender type. Calls made in quick succession can reply in any order, and
     * whichever reply arrives last sets the totals.
     */
    private fun loadShippingPrice() {
        val listPayment = ArrayList<String>()
        for (payment in selectedItem) {
            listPayment.add(payment?.id ?: "0")
        }
        val mSpinnerShippingElse = findViewById<Spinner>(R.id.mSpinnerShippingElse)
        var shipping: String = ""
        if (mSpinnerShippingElse.visibility == View.VISIBLE) {
            shipping = this.shipping_type
        }
        val send = SendShippingTypePrice(this.shipping_type_radio, shipping, sender_type, listPayment)
        ApiInterface.client.getShippingTypePrice(data = send).enqueue(object: Callback<ShippingTypePriceBean> {
            override fun onFailure(call: Call<ShippingTypePriceBean>, t: Throwable) {
                // On a network failure storage falls to 0 and shipping keeps only the sender
                // charge, so the net total still redraws.
                this@PaymentCreateActivity.totalWarehouse = 0.0
                this@PaymentCreateActivity.totalShipping = 0.0 + sender_type_price
                updateTotal()
            }

            override fun onResponse(
                call: Call<ShippingTypePriceBean>,
                response: Response<ShippingTypePriceBean>
            ) {
                val result = response.body()
                if (result != null) {
                    if (response.isSuccessful) {
                        // An error reply shows its message and leaves the previous totals as they
                        // were.
                        if (!result.isError) {
                            this@PaymentCreateActivity.totalWarehouse = (result.obj.price_thai_storage.toDoubleOrNull() ?: 0.0)
                            this@PaymentCreateActivity.totalShipping = sender_type_price + (result.obj.price_thai_shipping.toDoubleOrNull() ?: 0.0)
                            updateTotal()
                        } else {
                            Center.showMessage(this@PaymentCreateActivity, result.message)
                        }
                    }
                }
            }
        })
    }
    private fun loadData() {
        // PaymentCreateLoadDataAction gets this activity and runs through doAsync.
        doAsync(PaymentCreateLoadDataAction(this))
    }

    /**
     * The callback runs only for a non-null body with a successful response, after both error and
     * non-error replies. A network failure only logs, and the callback is skipped.
     */
    fun loadCash(callback: () -> Unit) {
        ApiInterface.client.getUserCash(Center.getUserIdLogin(this) ?: "0").enqueue(object: Callback<ResponseStringBean> {
            override fun onFailure(call: Call<ResponseStringBean>, t: Throwable) {
                Log.e("feed_network", t.message.toString())
            }

            override fun onResponse(call: Call<ResponseStringBean>, response: Response<ResponseStringBean>) {
                val result = response.body()
                if (result != null) {
                    if (response.isSuccessful) {
                        if (!result.isError) {
                            // Unparsable cash text counts as 0.0, but the raw text is still passed
                            // to Center.setCash.
                            cash = result.obj.toDoubleOrNull() ?: 0.0
                            Center.setCash(result.obj)
                        } else {
                            Center.showMessage(this@PaymentCreateActivity, result.message)
                        }
                        callback()
                    }
                }
            }
        })
    }

    /**
     * Hides all five boxes, then shows one per listShippingTypeDataCheck entry, setting its tag to
     * the type id. An empty list makes 0..-1 an empty range, and more than five entries would
     * index past listCheckShippingType.
     */
    fun setupShippingType() {
        for (shipping in this.listCheckShippingType) {
            shipping.visibility = View.GONE
        }

        var count = listShippingTypeDataCheck.size - 1
        for (index in 0..count) {
            var shipping = listShippingTypeDataCheck[index]
            var checkBtn = listCheckShippingType[index]
            checkBtn.visibility = View.VISIBLE
            checkBtn.tag = shipping.id
            checkBtn.setText(shipping.name)
            // The boxes act as one choice: checking one unchecks the others first, and their
            // listeners set the radio to "" and request prices before this box's id is stored.
            checkBtn.setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    for (mShipping in this.listCheckShippingType) {
                        if (mShipping != checkBtn) {
                            mShipping.isChecked = false
                        }
                    }
                    shipping_type_radio = shipping.id
                } else {
                    shipping_type_radio = ""
                }

                val mSpinnerShippingElse = findViewById<Spinner>(R.id.mSpinnerShippingElse)
                // The spinner is shown only while the checked box has id "0".
                mSpinnerShippingElse.visibility = if (isChecked && shipping.id == "0") View.VISIBLE else View.GONE
                if (mSpinnerShippingElse.visibility == View.VISIBLE) {
                    // With the radio at "0", the dropdown opens when no spinner type is set yet,
                    // or when a type is set but no type has id "0".
                    if (this.shipping_type_radio != "0" || this.shipping_type != "") {
                        val chkShipping = listShippingTypeData.firstOrNull { it.id == this.shipping_type_radio }
                        if (chkShipping == null) {
                            mSpinnerShippingElse.performClick()
                        }
                    } else {
                        mSpinnerShippingElse.performClick()
                    }
                }
                // Prices are requested again on every change, check or uncheck.
                loadShippingPrice()
            }
        }

        // Labels come from listShippingType, the names of the is_quick_show "0" entries, so a
        // selected position indexes those same entries of listShippingTypeData.
        var adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, listShippingType)
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line)
        val mSpinnerShippingElse = findViewById<Spinner>(R.id.mSpinnerShippingElse)
        mSpinnerShippingElse.setAdapter(adapter)
        mSpinnerShippingElse.setOnItemSelectedListener(object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // The position is read from the is_quick_show "0" rows, the same filter that
                // setupAddressToSend uses to place the spinner.
                shipping_type = listShippingTypeData.filter { it.is_quick_show == "0" }[position].id
                loadShippingPrice()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        })
    }

    /**
     * Binds the sender spinner. A pick with iscustom "1" shows the surcharge note and the three
     * sender fields, and any other pick hides them. Every pick updates sender_type and
     * sender_type_price and requests prices again.
     */
    fun setupSenderType() {
        adapterSenderType = ArrayAdapter(this, android.R.layout.simple_spinner_item, listSenderType)
        adapterSenderType.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line)
        val mSpinnerSender = findViewById<Spinner>(R.id.mSpinnerSender)
        mSpinnerSender.setAdapter(adapterSenderType)
        mSpinnerSender.setOnItemSelectedListener(object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val senderType = listSenderTypeData[position]
                if (senderType.iscustom == "1") {
                    val mSenderMessage = findViewById<TextView>(R.id.mSenderMessage)
                    mSenderMessage.visibility = View.VISIBLE
                    val mSenderName = findViewById<EditText>(R.id.mSenderName)
                    mSenderName.visibility = View.VISIBLE
                    val mSenderAddress = findViewById<EditText>(R.id.mSenderAddress)
                    mSenderAddress.visibility =View.VISIBLE
                    val mSenderPhone = findViewById<EditText>(R.id.mSenderPhone)
                    mSenderPhone.visibility =View.VISIBLE
                } else {
                    val mSenderMessage = findViewById<TextView>(R.id.mSenderMessage)
                    mSenderMessage.visibility = View.GONE
                    val mSenderName = findViewById<EditText>(R.id.mSenderName)
                    mSenderName.visibility = View.GONE
                    val mSenderAddress = findViewById<EditText>(R.id.mSenderAddress)
                    mSenderAddress.visibility =View.GONE
                    val mSenderPhone = findViewById<EditText>(R.id.mSenderPhone)
                    mSenderPhone.visibility =View.GONE
                }

                sender_type = senderType.`val`
                sender_type_price = senderType.price_thai_storage?.toDoubleOrNull() ?: 0.0
                loadShippingPrice()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        })
    }

    /**
     * Hides the cart item and titles the cash item with the currency label and Center.cash().
     * Tapping it opens BalanceActivity with code 99, which onActivityResult does not handle.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_appbar, menu)

        val item = menu.findItem(R.id.action_cart)
        val item_cash = menu.findItem(R.id.action_cash)
        item.setVisible(false)

        item_cash.setOnMenuItemClickListener(object: MenuItem.OnMenuItemClickListener{
            override fun onMenuItemClick(item: MenuItem): Boolean {
                val intent = Intent(this@PaymentCreateActivity, BalanceActivity::class.java)
                startActivityForResult(intent, 99)
                return true
            }

        })
        item_cash.setTitle(Center.getResource(applicationContext, "thai_currency") + " " + Center.cash())
        return true
    }

    /**
     * Returns RESULT_OK with the Intent this activity was started with; it does not call finish.
     */
    fun sendDataBackToPreviousActivity() {
        setResult(Activity.RESULT_OK, intent)
    }



    /**
     * An inner class, so it reads the activity's applicationContext for colours. Each element
     * draws as a parcel row, or as a progress row when it is null.
     */
    inner class PaymentCreateAdapter(
        val data: List<Payment?>,
        val context: Context
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        val activity get() = this@PaymentCreateActivity
        private val VIEW_ITEM = 1
        private var VIEW_PROG = 0

        override fun getItemViewType(position: Int): Int {
            // A null element selects the progress layout.
            return if (data[position] != null) VIEW_ITEM else VIEW_PROG
        }

        override fun getItemCount(): Int = data.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == VIEW_ITEM) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_tracking_payment, parent, false)
                PaymentCreateHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.progressbar, parent, false)
                ProgressViewHolder(view)
            }
        }

        /**
         * The price text is the total minus service fees, followed by " + fees" when those are
         * non-zero. Example: total 250 with fees 30 shows 220 + 30, each passed through
         * Center.decimal(…, 2).
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is PaymentCreateHolder) {
                val payment = data[position]
                val priceQc = (payment?.price_qc?.toDoubleOrNull() ?: 0.0)
                val priceElse = (payment?.price_else?.toDoubleOrNull() ?: 0.0)
                val priceCraft = (payment?.price_craft?.toDoubleOrNull() ?: 0.0)
                val priceRepack = (payment?.price_repack?.toDoubleOrNull() ?: 0.0)
                val priceExpress = (payment?.price_express?.toDoubleOrNull() ?: 0.0)
                val totalServiceFee = priceQc + priceElse + priceCraft + priceRepack + priceExpress
                val total = (payment?.total?.toDoubleOrNull() ?: 0.0)
                val price = total - totalServiceFee
                holder.price.text = Center.decimal(price, 2).toString()
                if (totalServiceFee != 0.0) {
                    holder.price.text = "${holder.price.text} + ${Center.decimal(totalServiceFee, 2)}"
                }

                holder.pricesale.visibility = View.GONE
                // total_full falls back to total; when the two texts differ, total_full is shown
                // struck through.
                val total_full = payment?.total_full ?: payment?.total
                if (total_full != payment?.total) {
                    holder.pricesale.text = payment?.total_full
                    holder.pricesale.visibility = View.VISIBLE
                    holder.pricesale.paintFlags = holder.pricesale.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }

                // Backgrounds in priority order: payment_id "-3", then craft and QC together,
                // craft alone, QC alone, and white.
                if (payment?.payment_id == "-3") {
                    holder.row.setBackgroundResource(R.color.colorClaim)
                } else if (payment?.is_craft == "1" && payment?.is_qc == "1") {
                    holder.row.setBackgroundResource(R.color.colorCraftQc)
                } else if (payment?.is_craft == "1") {
                    holder.row.setBackgroundResource(R.color.colorCraft)
                } else if (payment?.is_qc == "1") {
                    holder.row.setBackgroundResource(R.color.colorQc)
                } else {
                    holder.row.setBackgroundResource(R.color.colorWhite)
                }

                var trackingClient = payment?.tracking_client?.joinToString("\n")
                // Client tracking numbers go one per line under the main tracking line.
                if ((payment?.tracking_client?.size ?: 0) > 0) {
                    holder.tracking.text = "${payment?.tracking} (${payment?.type_name ?: "-"})\n${trackingClient}"
                } else {
                    holder.tracking.text = "${payment?.tracking} (${payment?.type_name ?: "-"})"
                }
                // A "no" of "-99" shows "MALL" instead of lot/no.
                if (payment?.no != "-99") {
                    holder.lot.text = "${payment?.lot_name}/${payment?.no}"
                } else {
                    holder.lot.text = "MALL"
                }
                holder.kg.text = payment?.weight

                val width = (payment?.width?.toDoubleOrNull() ?: 0.0)
                val height = (payment?.height?.toDoubleOrNull() ?: 0.0)
                val long = (payment?.long?.toDoubleOrNull() ?: 0.0)
                // A missing or unparsable amount counts as 0 here, while onCreate uses 1.
                val quantity = (payment?.amount?.toIntOrNull() ?: 0)
                val cubic = Center.calCubic(width, long, height, quantity).toString()


                holder.imageShip.setImageResource(R.drawable.delivery_truck)
                if (payment?.ship == "1") {
                    holder.imageShip.setImageResource(R.drawable.ship)
                }

                holder.cube.text = cubic

                holder.cube.setTextColor(Color.GRAY)
                holder.kg.setTextColor(Color.GRAY)
                // Highlights weight when the kg price is set and non-zero, otherwise volume when
                // the cubic price is; both stay gray when neither is.
                if (payment?.price_kg?.toString() != "0.00" && (payment?.price_kg?.toDoubleOrNull() ?: 0.0) != 0.0) {
                    holder.kg.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorSubPrimary))
                } else if (payment?.price_cubic?.toString() != "0.00" && (payment?.price_cubic?.toDoubleOrNull() ?: 0.0) != 0.0) {
                    holder.cube.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorSubPrimary))
                }

                // The listener gets this adapter and the bound holder.
                holder.row.setOnClickListener(PaymentCreateItemClickListener(this, holder))

            } else if (holder is ProgressViewHolder) {
                holder.progressBar.isIndeterminate = true
            }
        }

    }

    /**
     * Looks up the row's views once, when the holder is created.
     */
    class PaymentCreateHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val row: LinearLayout = itemView.findViewById(R.id.mRow)
        val imageShip: ImageView = itemView.findViewById(R.id.mImageShip)
        val lot: TextView = itemView.findViewById(R.id.mLot)
        val tracking: TextView = itemView.findViewById(R.id.mTracking)
        val price: TextView = itemView.findViewById(R.id.mPrice)
        val pricesale: TextView = itemView.findViewById(R.id.mPricesale)
        val kg: TextView = itemView.findViewById(R.id.mKg)
        val cube: TextView = itemView.findViewById(R.id.mCube)
    }

    /**
     * Request codes that onActivityResult routes on; code 99, used elsewhere in this class, is not
     * among them.
     */
    companion object {
        const val START_ACTIVITY_ADDRESS_REQUEST_CODE = 0
        const val START_ACTIVITY_RECEIPT_REQUEST_CODE = 1
        const val START_ACTIVITY_PAYMENT_REQUEST_CODE = 2
    }
}
