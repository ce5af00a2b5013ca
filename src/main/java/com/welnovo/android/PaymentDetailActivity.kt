/*
 * Shows one payment record passed in the launching intent and lets the user add it to or remove it
 * from a multi-item payment selection, edit its remark, and go on to pay. onCreate reads the
 * record and the current selection from the intent, builds a three-step shipping timeline, fills
 * the labels, wires the buttons and attaches the timeline list, in that order. The selection list,
 * the isChecked flag and the activity's own intent are shared state: toggling the item or saving
 * the remark writes into that intent and sets it as this screen's result. Paying hands the
 * selection to PaymentCreateActivity and closes this screen once that screen returns OK.
 */
package com.welnovo.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welnovo.android.adapter.PaymentTimeline
import com.welnovo.android.adapter.TimeLineAdapter
import com.welnovo.android.apisend.SendQuote
import com.welnovo.android.config.Center
import com.welnovo.android.database.UserLogin
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.models.Payment
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.network.ApiInterface
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PaymentDetailActivity : AppCompatActivityCustom() {
    /**
     * True when this screen's item counts as selected. It starts from the item's isSelect flag and
     * is flipped by each add or remove tap.
     */
    private var isChecked = false
    private lateinit var mLayoutManager: LinearLayoutManager
    private lateinit var mTimelimeAdapter: TimeLineAdapter
    /**
     * Timeline rows filled by addDataTimeline before setRecycle hands this same list to the
     * adapter.
     */
    private val mDataList = ArrayList<PaymentTimeline>()

    var user: UserLogin? = null

    var item: Payment? = null

    private var currency = ""

    /**
     * Payments chosen for paying, received from the caller. This screen adds or removes its own
     * item by id, and the count and total shown are computed from this list.
     */
    private var selectedItem:ArrayList<Payment> = arrayListOf<Payment>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_payment_detail)

        item = intent.getParcelableExtra("item")
        // Falls back to an empty list when the caller sent no selection.
        selectedItem = intent.getParcelableArrayListExtra("selectedItem") ?: arrayListOf<Payment>()
        isChecked = item?.isSelect == "1"

        user = Center.getLogin(this.applicationContext)

        // Order matters here. Each dated step demotes any earlier current step, so the rows must
        // be added as warehouse, then out of China, then Thailand.
        addDataTimeline(item?.date_warehouse,Center.getResource(applicationContext,"date_warehouse"))
        addDataTimeline(item?.date_outofchina,Center.getResource(applicationContext,"date_outofchina"))
        addDataTimeline(item?.date_thai,Center.getResource(applicationContext,"date_thai"))

        // setupViews sets currency, which setCountItem later uses. setRecycle must come after the
        // timeline is filled because the adapter takes mDataList as it stands.
        setupViews()
        setEvents()
        setRecycle()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    private fun setEvents(){
        // The add button is shown only for items whose can_payment is "1", and the click handler
        // checks the same rule again.
        findViewById<Button>(R.id.mAdd).visibility = if(item?.can_payment == "1") View.VISIBLE else View.GONE
        findViewById<Button>(R.id.mAdd).setOnClickListener {
            if(item?.can_payment == "1"){
                setSelectedItem(!isChecked, item)
                setCountItem()
            }
        }

        // Whenever this text callback fires, the new remark is stored on item and sent to the
        // server at once. Missing data falls back to an id of "0" and empty credentials.
        findViewById<EditText>(R.id.mQuoteValue).afterTextChanged {
            item?.quote = it

            val send = SendQuote(
                id = item?.id ?: "0",
                quote = it,
                username = user?.username ?: "",
                password = user?.password ?: ""
            )

            ApiInterface.client.savePaymentQuote(data = send).enqueue(object : Callback<ResponseBean> {
                override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                    response.body()?.let {
                        if (response.isSuccessful) {
                            if(it.isError){
                                Center.showMessage(activity = this@PaymentDetailActivity, message =  it.message)
                            }else{
                                // Here intent is the activity's own launching intent, reused as
                                // result data so the caller receives the edited item. A later
                                // setSelectedItem call replaces the result code but keeps the
                                // extras added here.
                                intent.putExtra("item", item)
                                setResult(Activity.RESULT_FIRST_USER,intent)
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<ResponseBean>, t: Throwable) {

                }
            })
        }

        findViewById<Button>(R.id.mPayment).setOnClickListener {
            // The button is disabled for the duration of the click. It is re-enabled both on the
            // empty-selection exit and after the launch request.
            findViewById<Button>(R.id.mPayment).isEnabled = false

            if(selectedItem.size == 0){
                Center.showMessage(activity = this@PaymentDetailActivity, message =  "กรุณาเลือกรายการ")
                findViewById<Button>(R.id.mPayment).isEnabled = true
                return@setOnClickListener
            }

            // This local intent shadows the activity's own intent, so the result intent is left
            // untouched.
            val intent = Intent(applicationContext, PaymentCreateActivity::class.java)
            intent.putParcelableArrayListExtra("selectedItem",selectedItem)
            startActivityForResult(intent, START_ACTIVITY_REQUEST_CODE)
            findViewById<Button>(R.id.mPayment).isEnabled = true
        }

    }

    /**
     * Builds one timeline row. A missing or "00/00/0000" date gives an empty pending row with
     * status 0. A real date becomes the new current step with status 1, and every earlier current
     * step becomes 2. Example: with warehouse and Thailand dated but out of China empty, the
     * statuses come out as 2, 0, 1.
     */
    private fun addDataTimeline(date: String?, title: String) {
        if((date ?: "00/00/0000") == "00/00/0000") {
            mDataList.add(PaymentTimeline("",title,0))
        }
        else {
            // The previous current step (status 1) becomes a passed step (status 2)
            mDataList.map {
                // map is used only for its side effect on each row, and the mapped list is
                // discarded.
                it.status = if(it.status == 1) 2 else it.status
            }
            mDataList.add(PaymentTimeline(date!!,title,1))
        }
    }

    private fun setRecycle() {
        mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.mRecyclerViewTimeline).layoutManager = mLayoutManager
        mTimelimeAdapter = TimeLineAdapter(mDataList)
        findViewById<RecyclerView>(R.id.mRecyclerViewTimeline).adapter = mTimelimeAdapter
    }

    private fun setupViews(){
        currency = Center.getResource(this.applicationContext, "thai_currency")

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // Example: lot type "Sea", lot "A12" and number "3" give the title "Sea A12/3".
        toolbar.title = (item?.lot_type_name ?: "") + " " + (item?.lot_name ?: "-") + "/" + (item?.no ?: "0")
        findViewById<TextView>(R.id.mMessageTitle).text = "ยังไม่ชำระเงิน"
        findViewById<TextView>(R.id.mMessageDetail).text = "ช่องทางการจัดส่งสินค้าประเภท ${item?.type_name ?: "-"} ทาง${item?.lot_type_name ?: "-"} ลูกค้าสามารถคลิกชำระเงิน หรือเลือกรายการไว้ก่อน และกดลูกศรเพื่อกลับไปเลือกรายการเพิ่ม หากไม่ประสงค์ชำระเงิน สามารถกดลูกศรเพื่อกลับไปหน้ารายการได้เลย"
        findViewById<TextView>(R.id.mHeader1).text = Center.getResource(this.applicationContext, "shipping_detail")
        findViewById<TextView>(R.id.mQuote).text = Center.getResource(this.applicationContext, "remark_for_this_order")
        findViewById<EditText>(R.id.mQuoteValue).hint = Center.getResource(this.applicationContext, "remark_for_this_order")
        findViewById<EditText>(R.id.mQuoteValue).setText(item?.quote ?: "")
        findViewById<TextView>(R.id.mTracking).text = Center.getResource(this.applicationContext, "tracking")

        // The first line is the main tracking number with the type in brackets, followed by each
        // client tracking number on its own line.
        val arr = arrayListOf<String>("${item?.tracking ?: ""} (${item?.type_name ?: "-"})")
        arr.addAll(item?.tracking_client ?: emptyList())
        findViewById<TextView>(R.id.mTrackingValue).text = arr.joinToString("\n")

        findViewById<TextView>(R.id.mOrder).text = "${Center.getResource(this.applicationContext, "order")} ${item?.order_id ?: "-"}"

        findViewById<TextView>(R.id.mHeader2).text = Center.getResource(this.applicationContext, "payment_detail")
        findViewById<TextView>(R.id.mSize).text = Center.getResource(this.applicationContext, "size")
        findViewById<TextView>(R.id.mWeight).text = Center.getResource(this.applicationContext, "weight")
        findViewById<TextView>(R.id.mAmount).text = Center.getResource(this.applicationContext, "amount")
        findViewById<TextView>(R.id.mCube).text = Center.getResource(this.applicationContext, "cubic")
        findViewById<TextView>(R.id.mService).text = Center.getResource(this.applicationContext, "service_price")
        findViewById<TextView>(R.id.mPriceTotal).text = Center.getResource(this.applicationContext, "total_price_order")

        val W = Center.getResource(this.applicationContext, "width")
        val H = Center.getResource(this.applicationContext, "height")
        val L = Center.getResource(this.applicationContext, "long")
        val KG = Center.getResource(this.applicationContext, "kg")
        val CM = Center.getResource(this.applicationContext, "cm")

        // Dimensions that are missing or not numeric count as 0.0. In that case the cubic value
        // drops to 0, while the size text still shows the raw strings.
        val w = item?.width?.toDoubleOrNull() ?: 0.0
        val h = item?.height?.toDoubleOrNull() ?: 0.0
        val l = item?.long?.toDoubleOrNull() ?: 0.0

        // cm³ to m³
        val cubic = w*h*l/1000000.0

        findViewById<TextView>(R.id.mSizeValue).text = "$W ${item?.width ?: "0.00"} $H ${item?.height ?: "0.00"} $L ${item?.long ?: "0.00"} $CM"
        findViewById<TextView>(R.id.mWeightValue).text = "${item?.weight ?: ""} $KG"
        findViewById<TextView>(R.id.mAmountValue).text = "${item?.amount ?: ""}"
        // Example: 50 × 40 × 30 cm gives 60000 / 1000000 = 0.06, which is passed to Center.decimal
        // with 4 places.
        findViewById<TextView>(R.id.mCubeValue).text = "${Center.decimal(cubic, 4)}"
        findViewById<TextView>(R.id.mServiceValue).text = "${item?.service_price ?: ""}"
        // Elvis binds tighter than !=, so a missing or unparsable price counts as 0. A non-zero
        // per-kg price wins; otherwise a non-zero per-cube price is shown. When both are zero,
        // this code sets neither mPrice nor mPriceValue.
        if(item?.price_kg?.toDoubleOrNull() ?: 0.0 != 0.0){
            findViewById<TextView>(R.id.mPriceValue).text = "$currency ${item?.price_kg ?: "0.00"}"
            findViewById<TextView>(R.id.mPrice).text = Center.getResource(this.applicationContext, "price_kg")
        }
        else{
            if(item?.price_cubic?.toDoubleOrNull() ?: 0.0 != 0.0){
                findViewById<TextView>(R.id.mPriceValue).text = "$currency ${item?.price_cubic ?: "0.00"}"
                findViewById<TextView>(R.id.mPrice).text = Center.getResource(this.applicationContext, "price_cubic")
            }
        }
        findViewById<TextView>(R.id.mPriceTotalValue).text = "$currency ${item?.total ?: "0.00"}"

        // The button's look follows the starting selection state: a red remove label when
        // selected, and the primary-colour add label otherwise.
        if(isChecked){
            findViewById<Button>(R.id.mAdd).text = Center.getResource(
                this.applicationContext,
                "remove_to_payment"
            )
            findViewById<Button>(R.id.mAdd).setBackgroundResource(R.color.colorRed)
       }
        else {
            findViewById<Button>(R.id.mAdd).text = Center.getResource(this.applicationContext, "add_to_payment")
            findViewById<Button>(R.id.mAdd).setBackgroundResource(R.color.colorPrimary)
        }

        // This call relies on currency, which was set at the top of this method.
        setCountItem()
    }

    /**
     * Updates the selection by id. Adding happens only when the item is not already present, and
     * removing only when it is. In any other case the list and button stay as they were, yet
     * isChecked still takes the new value. Every call writes checked and item into the activity's
     * intent and sets it as the result with RESULT_OK.
     */
    private fun setSelectedItem(checked: Boolean, item: Payment?){
        val old = selectedItem.firstOrNull { s-> s.id == item?.id }

        isChecked = checked

        if(checked && old == null && item != null) {
            selectedItem.add(item)
            findViewById<Button>(R.id.mAdd).text = Center.getResource(
                this.applicationContext,
                "remove_to_payment"
            )
            findViewById<Button>(R.id.mAdd).setBackgroundResource(R.color.colorRed)
        }
        else if(!checked && old != null) {
            selectedItem.remove(old)
            findViewById<Button>(R.id.mAdd).text = Center.getResource(this.applicationContext, "add_to_payment")
            findViewById<Button>(R.id.mAdd).setBackgroundResource(R.color.colorPrimary)
        }

        intent.putExtra("checked", checked)
        intent.putExtra("item", item)
        setResult(Activity.RESULT_OK, intent)
    }

    private fun setCountItem() {
        findViewById<TextView>(R.id.mAmountAll).text = "${selectedItem.size}"
        // Sums each selected payment's total, counting unparsable values as 0. For example,
        // "100.50" and "abc" give 100.5 before Center.format is applied.
        findViewById<TextView>(R.id.mTotal).text = "$currency ${Center.format(selectedItem.sumByDouble { x -> x.total?.toDoubleOrNull() ?: 0.0 })}"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a RESULT_OK from the create screen started with this request code closes this
        // screen; any other result leaves it open.
        if(requestCode == START_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK)
            finish()
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        const val START_ACTIVITY_REQUEST_CODE = 0
    }
}
