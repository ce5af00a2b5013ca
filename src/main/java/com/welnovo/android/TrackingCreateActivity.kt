/*
 * Shows one tracking record taken from the launching intent and lets the user edit its tracking
 * number, order number, remark, ship type and two switches before posting them to the save
 * endpoint. onCreate reads the "is" flag and the "product" parcelable, fills the static labels
 * from Center.getResource, works out allow_edit and then calls setupView, which binds the record
 * to views and wires the click handlers. The field ship is shared by the bottom-sheet picker,
 * setupView and the save handler, so the value sent is whatever was set last. A save runs chkSave,
 * then a confirm dialog, then an asynchronous Retrofit call whose answer re-enables the button and
 * may set RESULT_OK.
 */
package com.welnovo.android

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.welnovo.android.apisend.SendTrackingSave
import com.welnovo.android.config.Center
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.extensions.BottomSheetDialogCustom
import com.welnovo.android.models.Export
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.models.Tracking
import com.welnovo.android.network.ApiInterface

import dmax.dialog.SpotsDialog

import java.util.Timer
import kotlin.concurrent.schedule

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Views are looked up by id each time they are needed rather than held in fields, so every handler
 * reads a view's state at the moment it runs.
 */
class TrackingCreateActivity : AppCompatActivityCustom() {

    /**
     * Record being shown, read from the "product" extra in onCreate; it may be null, and every
     * read goes through ?. so a missing extra leaves views empty or on their fallbacks.
     */
    var item : Tracking? = null
    /**
     * Spinner dialog shown when a save starts and dismissed when its answer or failure arrives.
     */
    private var progressDialog : AlertDialog? = null

    var page = 1

    var search = ""
    /**
     * Set from the "is" boolean extra, default false; when true it forces allow_edit on and makes
     * both switches clickable whatever lot_id holds.
     */
    var isCreate = false
    /**
     * Decides whether trex46 and trex47 are enabled; worked out once in onCreate before setupView
     * reads it.
     */
    private var allow_edit = false
    /**
     * Ship type code sent on save: "0" pairs with the delivery_truck icon and "1" with the ship
     * icon. setupView sets it from item.ship and the picker rows overwrite it.
     */
    var ship = "0"

    /**
     * Hands back the same intent that started this activity, so the caller gets its own "product"
     * and "is" extras with RESULT_OK; it is reached only after a successful save and does not call
     * finish.
     */
    private fun sendDataBackToPreviousActivity() {
        setResult(Activity.RESULT_OK, this.intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tracking_create)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // No result is set on this path, so leaving by the up arrow returns RESULT_CANCELED unless
        // a save already set RESULT_OK.
        toolbar.setNavigationOnClickListener {
            finish()
        }

        isCreate = intent.getBooleanExtra("is",false)

        val mmt1 = findViewById<LinearLayout>(R.id.mmt1)
        // The picker opens only when the switch trex50 is clickable, so the ship type is locked by
        // the same rule setupView applies to the switches: lot_id "0" or create mode.
        mmt1.setOnClickListener {
            val chkCraft = findViewById<Switch>(R.id.trex50)
            if (chkCraft.isClickable) {
                val view = layoutInflater.inflate(R.layout.bottom_tracking_payment, null, false)
                val bottomSheet = BottomSheetDialogCustom(this)
                view.findViewById<ImageView>(R.id.rcar).setImageResource(R.drawable.delivery_truck)
                view.findViewById<ImageView>(R.id.rShip).setImageResource(R.drawable.ship)

                view.findViewById<ImageView>(R.id.close).setImageResource(R.drawable.ic_close)
                view.findViewById<ImageView>(R.id.close).setOnClickListener {
                    bottomSheet.dismiss()
                }

                val nm1 = view.findViewById<LinearLayout>(R.id.nm1)
                nm1.setOnClickListener {
                    // Both item.ship and the field ship are set; the save handler reads the field,
                    // so the pick is sent even when item is null, and Center.getShipping gets the
                    // same code as fallback.
                    item?.ship = "1"
                    ship = "1"
                    findViewById<ImageView>(R.id.mtcShip).setImageResource(R.drawable.ship)
                    findViewById<TextView>(R.id.trex49).text = Center.getShipping(applicationContext,item?.ship ?: "1")
                    bottomSheet.dismiss()
                }

                val nm2 = view.findViewById<LinearLayout>(R.id.nm2)
                nm2.setOnClickListener {
                    // Mirror of nm1 for code "0" with the delivery_truck icon.
                    item?.ship = "0"
                    ship = "0"
                    findViewById<ImageView>(R.id.mtcShip).setImageResource(R.drawable.delivery_truck)
                    findViewById<TextView>(R.id.trex49).text = Center.getShipping(applicationContext,item?.ship ?: "0")
                    bottomSheet.dismiss()
                }

                bottomSheet.setContentView(view)
                bottomSheet.show()
            }
        }


        // Built once here; the save handlers only show or dismiss this instance.
        progressDialog = SpotsDialog.Builder().setContext(this).setTheme(R.style.DialogCustom).build()

        item = intent.getParcelableExtra("product")

        // The static labels and the save button take their text from Center.getResource by key;
        // the matching values are filled in setupView.
        findViewById<TextView>(R.id.mHeader1).text = Center.getResource(applicationContext,"detail")
        findViewById<TextView>(R.id.mh2).text = Center.getResource(applicationContext,"size")
        findViewById<TextView>(R.id.mh3).text = Center.getResource(applicationContext,"price")

        findViewById<TextView>(R.id.tc1).text = Center.getResource(applicationContext,"no_for_grid")
        findViewById<TextView>(R.id.tc2).text = Center.getResource(applicationContext,"tracking")
        findViewById<TextView>(R.id.tc3).text = Center.getResource(applicationContext,"order_number")
        findViewById<TextView>(R.id.tc4).text = Center.getResource(applicationContext,"remark_for_this_order")
        findViewById<TextView>(R.id.tc5).text = Center.getResource(applicationContext,"ship_type")
        findViewById<TextView>(R.id.tc6).text = Center.getResource(applicationContext,"type")
        findViewById<TextView>(R.id.tc7).text = Center.getResource(applicationContext,"payment_list")
        findViewById<TextView>(R.id.tc8).text = Center.getResource(applicationContext,"lot_and_no")

        findViewById<TextView>(R.id.trex11).text = Center.getResource(applicationContext,"weight")
        findViewById<TextView>(R.id.trex12).text = Center.getResource(applicationContext,"width")
        findViewById<TextView>(R.id.trex13).text = Center.getResource(applicationContext,"height")
        findViewById<TextView>(R.id.trex14).text = Center.getResource(applicationContext,"long")
        findViewById<TextView>(R.id.trex15).text = Center.getResource(applicationContext,"amount")
        findViewById<TextView>(R.id.trex16).text = Center.getResource(applicationContext,"total_weight")
        findViewById<TextView>(R.id.trex17).text = Center.getResource(applicationContext,"total_cubic")

        findViewById<TextView>(R.id.trex25).text = Center.getResource(applicationContext,"price_kg")
        findViewById<TextView>(R.id.trex26).text = Center.getResource(applicationContext,"price_cubic")
        findViewById<TextView>(R.id.trex27).text = Center.getResource(applicationContext,"qc")
        findViewById<TextView>(R.id.trex28).text = Center.getResource(applicationContext,"repack")
        findViewById<TextView>(R.id.trex29).text = Center.getResource(applicationContext,"express")
        findViewById<TextView>(R.id.trex30).text = Center.getResource(applicationContext,"else")
        findViewById<TextView>(R.id.trex31).text = Center.getResource(applicationContext,"price_craft")

        findViewById<TextView>(R.id.mHeader4).text = Center.getResource(applicationContext,"detail_date")
        findViewById<TextView>(R.id.trex39).text = Center.getResource(applicationContext,"date_warehouse")
        findViewById<TextView>(R.id.trex40).text = Center.getResource(applicationContext,"date_outofchina")
        findViewById<TextView>(R.id.trex41).text = Center.getResource(applicationContext,"date_thai")

        findViewById<Button>(R.id.mtcSave).text = Center.getResource(applicationContext,"save_button")

        findViewById<TextView>(R.id.k1).text = Center.getResource(applicationContext,"kg")
        findViewById<TextView>(R.id.k2).text = Center.getResource(applicationContext,"cm")
        findViewById<TextView>(R.id.k3).text = Center.getResource(applicationContext,"cm")
        findViewById<TextView>(R.id.k4).text = Center.getResource(applicationContext,"cm")

        // allow_edit ends up true unless lot_id is a non-empty value other than "0" and isCreate
        // is false. Examples: lot_id "0" gives true; lot_id null or "", including a null item
        // where item?.lot_id is null, gives true; lot_id "12" gives false unless the "is" extra
        // was true.
        if (item?.lot_id != "0")  {

            if ((item?.lot_id ?: "") == "" || item == null) {
                allow_edit = true
            }

        }else{
            allow_edit = true
        }

        if (isCreate){
            allow_edit = true
        }

        // Must run after item and allow_edit are set, since setupView reads both.
        setupView()

    }

    private fun setupView() {

        // Values are bound straight from item; a null field shows as empty text.
        findViewById<TextView>(R.id.trex45).text = item?.tracking_no

        val trex46 = findViewById<EditText>(R.id.trex46)
        trex46.setText(item?.tracking)

        val trex47 = findViewById<EditText>(R.id.trex47)
        trex47.setText(item?.order)

        val trex48 = findViewById<EditText>(R.id.trex48)
        trex48.setText(item?.quote)

        // The ship label falls back to the "ship" resource text when lot_type_name is null, and
        // trex1 falls back to "-".
        findViewById<TextView>(R.id.trex49).text = (item?.lot_type_name ?: Center.getResource(applicationContext,"ship"))
        findViewById<TextView>(R.id.trex1).text = (item?.protype_name ?: "-")

        findViewById<TextView>(R.id.trex2).text = item?.payment_no
        // Lot and number joined with "/": lot_name "A" with no null gives "A/0", and a null
        // lot_name with no "5" gives "-/5".
        findViewById<TextView>(R.id.trex3).text = (item?.lot_name ?: "-") + "/" + (item?.no ?: "0")

        //size
        findViewById<TextView>(R.id.trex18).text = item?.weight
        findViewById<TextView>(R.id.trex19).text = item?.width
        findViewById<TextView>(R.id.trex20).text = item?.height
        findViewById<TextView>(R.id.trex21).text = item?.long
        findViewById<TextView>(R.id.trex22).text = item?.amount
        // trex23 sits under the total_weight label but shows the same item.weight as trex18;
        // nothing is multiplied by amount here.
        findViewById<TextView>(R.id.trex23).text = item?.weight

        // คิดคิวบ์
        val wid = item?.width?.toDoubleOrNull() ?: 0.0
        val lon =  item?.long?.toDoubleOrNull() ?: 0.0
        val hg = item?.height?.toDoubleOrNull() ?: 0.0
        // Unparsable or missing sizes count as 0.0 while an unparsable amount counts as 1, so
        // width "abc", long "50", height "40" and amount "" reach Center.calCubic as 0.0, 50.0,
        // 40.0 and 1; its result is shown through toString.
        val amo = item?.amount?.toIntOrNull() ?: 1
        findViewById<TextView>(R.id.trex24).text = Center.calCubic(wid, lon , hg, amo).toString()

        //prices
        findViewById<TextView>(R.id.trex32).text = item?.price_kg
        findViewById<TextView>(R.id.trex33).text = item?.price_cubic
        findViewById<TextView>(R.id.trex34).text = item?.price_qc
        findViewById<TextView>(R.id.trex35).text = item?.price_repack
        findViewById<TextView>(R.id.trex36).text = item?.price_express
        findViewById<TextView>(R.id.trex37).text = item?.price_else
        findViewById<TextView>(R.id.trex38).text = item?.price_craft

        //date
        val trex42 = findViewById<TextView>(R.id.trex42)
        trex42.text = item?.date_warehouse
        // The placeholder "00/00/0000" is shown as "-"; any other value is shown as given, and the
        // same check repeats for trex43 and trex44.
        if (item?.date_warehouse == "00/00/0000"){
            findViewById<TextView>(R.id.trex42).text = "-"
        }

        val trex43 = findViewById<TextView>(R.id.trex43)
        trex43.text = item?.date_outofchina
        if (item?.date_outofchina == "00/00/0000"){
            findViewById<TextView>(R.id.trex43).text = "-"
        }

        val trex44 = findViewById<TextView>(R.id.trex44)
        trex44.text = item?.date_thai
        if (item?.date_thai == "00/00/0000"){
            findViewById<TextView>(R.id.trex44).text = "-"
        }

        findViewById<ImageView>(R.id.click).setImageResource(R.drawable.right_arrow)

        val chkCraft = findViewById<Switch>(R.id.trex50)
        chkCraft.isChecked = (item?.is_craft == "1")

        val chkQC = findViewById<Switch>(R.id.trex51)
        chkQC.isChecked = (item?.is_qc == "1")

        // Switches can be toggled only when lot_id is exactly "0" or in create mode; unlike
        // allow_edit, a null or empty lot_id does not unlock them.
        chkCraft.isClickable = (item?.lot_id == "0" || isCreate)

        chkQC.isClickable = (item?.lot_id == "0" || isCreate)

        // Only trex46 and trex47 follow allow_edit; trex48, bound to item.quote, stays enabled in
        // every case.
        trex46.isEnabled = allow_edit
        trex47.isEnabled = allow_edit


        // Copies the field's current text, not the original item value, through Center.copyText,
        // then shows dialog_copy with a transparent window background.
        findViewById<TextView>(R.id.tc2).setOnClickListener {
            val copies = findViewById<EditText>(R.id.trex46)
            Center.copyText(applicationContext, copies.text.toString())
            val view = LayoutInflater.from(applicationContext).inflate(R.layout.dialog_copy, null, false)
            val dial = Dialog(this)
            dial.setContentView(view)
            dial.findViewById<TextView>(R.id.cc1).text = "Copy Success"
            dial.findViewById<ImageView>(R.id.oc1).setImageResource(R.drawable.easy_filled)
            dial.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dial.show()
            // The Timer runs the dismiss on its own non-daemon thread after 500 ms; a new Timer is
            // made for each tap.
            val timer = Timer("autoClose", false)
            timer.schedule(500) {
                dial.dismiss()
            }
        }

        findViewById<TextView>(R.id.tc3).setOnClickListener {
            // The order-number label copies trex47, which is the field bound to item.order.
            val copies = findViewById<EditText>(R.id.trex47)
            Center.copyText(applicationContext, copies.text.toString())
            val view = LayoutInflater.from(applicationContext).inflate(R.layout.dialog_copy, null, false)
            val dial = Dialog(this)
            dial.setContentView(view)
            dial.findViewById<TextView>(R.id.cc1).text = "Copy Success"
            dial.findViewById<ImageView>(R.id.oc1).setImageResource(R.drawable.easy_filled)
            dial.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dial.show()
            val timer = Timer("autoClose", false)
            timer.schedule(500) {
                dial.dismiss()
            }
        }

        findViewById<TextView>(R.id.tc4).setOnClickListener {
            // The remark label copies trex48, which is the field bound to item.quote.
            val copies = findViewById<EditText>(R.id.trex48)
            Center.copyText(applicationContext, copies.text.toString())
            val view = LayoutInflater.from(applicationContext).inflate(R.layout.dialog_copy, null, false)
            val dial = Dialog(this)
            dial.setContentView(view)
            dial.findViewById<TextView>(R.id.cc1).text = "Copy Success"
            dial.findViewById<ImageView>(R.id.oc1).setImageResource(R.drawable.easy_filled)
            dial.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dial.show()
            val timer = Timer("autoClose", false)
            timer.schedule(500) {
                dial.dismiss()
            }
        }


        findViewById<RelativeLayout>(R.id.mRowPay).setOnClickListener {
            // payment_id null, "-3", "-2" and "0" do nothing; any other id, such as "57", opens
            // ExportDetailActivity.
            when {
                item?.payment_id == null -> {

                }
                item?.payment_id == "-3" -> {

                }
                item?.payment_id == "-2" -> {

                }
                item?.payment_id == "0"  -> {

                }
                else -> {

                    val detail = Intent(applicationContext, ExportDetailActivity::class.java)
                    // Only payment_id carries data; every other Export field is blank, false or
                    // 0.0, so the detail screen gets just the id.
                    val export = Export(
                        doc_id = "",
                        id = "",
                        prefix = "",
                        no = "",
                        doc_num = "",
                        doc_adjust = "",
                        lot_id = "",
                        lot_no = "",
                        lot_name = "",
                        lot_type_name = "",
                        lot_status_name = "",
                        payment_id = item?.payment_id ?: "",
                        payment_no = "",
                        payment_all = "",
                        payment_area = "",
                        payment_delivery = "",
                        header = "",
                        payment_code = "",
                        payment_type = "",
                        payment_note = "",
                        payment_podate = "",
                        payment_deposit = "",
                        payment_printdate = "",
                        payment_status_name = "",
                        device_name = "",
                        device_model = "",
                        payment_currency = "",
                        payment_price = "",
                        payment_local_ship = "",
                        payment_tax = "",
                        payment_total_price = "",

                        exp_foot_name = "",
                        exp_foot_desc = "",

                        amount = "",
                        price = "",
                        price_baht = "",
                        totalprice_baht = "",

                        exrate = "",
                        region = "",
                        image = "",

                        paid_price = 0.0,
                        fullPhoto = false,
                        isDetail = false
                    )
                    detail.putExtra("product", export)
                    // Request code 99 marks this launch when a result comes back.
                    startActivityForResult(detail, 99)


                }
            }
        }

        // Elvis binds tighter than ==, so this reads (item?.ship ?: "") == "0": a null item or
        // null ship picks "1" and the ship icon, replacing the field's initial "0".
        if (item?.ship ?: "" == "0"){
            ship = "0"
            findViewById<ImageView>(R.id.mtcShip).setImageResource(R.drawable.delivery_truck)
        }else{
            ship = "1"
            findViewById<ImageView>(R.id.mtcShip).setImageResource(R.drawable.ship)
        }

        findViewById<Button>(R.id.mtcSave).setOnClickListener {
            // chkSave shows its own message when it fails, so nothing else happens here on false.
            if (chkSave()) {
                Center.confirm(this, (Center.getResource(applicationContext, "approve_question_desc"))) {
                    // doAsync with uiThread posts the spinner show to the UI thread.
                    doAsync {
                        uiThread {
                            progressDialog?.show()
                        }
                    }
                    val send = findViewById<Button>(R.id.mtcSave)
                    // Disabling the button blocks a second submit while the request is in flight.
                    // It is turned back on whatever the answer; a failure or an answer without a
                    // body also shows a message.
                    send.isEnabled = false
                    val user = Center.getLogin(applicationContext)
                    val tracking = findViewById<EditText>(R.id.trex46).text.toString()
                    val order = findViewById<EditText>(R.id.trex47).text.toString()
                    val quote = findViewById<EditText>(R.id.trex48).text.toString()

                    // Copies the field at this moment; a later pick in the bottom sheet does not
                    // change a request already built.
                    val ship = ship
                    // The request's first field takes item.id, not item.payment_id; a null item
                    // sends an empty string.
                    val payment_id = item?.id ?: ""

                    // user_id is an empty string when Center.getLogin gives null.
                    val user_id = user?.userid ?: ""
                    // Switch states become "1" or "0", the same codes setupView compares is_craft
                    // and is_qc against.
                    val is_craft = if (findViewById<Switch>(R.id.trex50).isChecked) "1" else "0"
                    val is_qc = if (findViewById<Switch>(R.id.trex51).isChecked) "1" else "0"

                    val sendTrackPayment = SendTrackingSave(
                            payment_id, user_id, tracking, order, quote, ship, is_craft, is_qc
                    )
                    // enqueue makes the call off the main thread, and Retrofit on Android delivers
                    // both callbacks on the main thread, so views are touched directly inside
                    // them.
                    ApiInterface.getClient().saveTracking(data = sendTrackPayment).enqueue(object : Callback<ResponseBean> {
                        // Network or conversion failure: button back on, spinner off, generic
                        // message.
                        override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                            val send = findViewById<Button>(R.id.mtcSave)
                            send.isEnabled = true
                            doAsync {
                                uiThread {
                                    progressDialog?.dismiss()
                                }
                            }
                            Center.showMessage(this@TrackingCreateActivity, "Error call service")
                        }

                        override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                            val body = response.body()
                            doAsync {
                                uiThread {
                                    progressDialog?.dismiss()
                                }
                            }
                            // A reply counts only with a 2xx code and a parsed body; otherwise the
                            // generic message is shown. body.isError then decides between just
                            // showing body.message and showing it with a block that sets
                            // RESULT_OK.
                            if (body != null && response.isSuccessful) {
                                if (body.isError) {
                                    val send = findViewById<Button>(R.id.mtcSave)
                                    send.isEnabled = true
                                    Center.showMessage(this@TrackingCreateActivity, body.message)
                                }else{
                                    val send = findViewById<Button>(R.id.mtcSave)
                                    send.isEnabled = true
                                    // sendDataBackToPreviousActivity runs in the block passed to
                                    // Center.showMessage rather than right away.
                                    Center.showMessage(this@TrackingCreateActivity, body.message) {
                                        sendDataBackToPreviousActivity()
                                    }
                                }

                            } else {
                                findViewById<Button>(R.id.mtcSave).isEnabled = true
                                Center.showMessage(this@TrackingCreateActivity, "Error call service")
                            }
                        }

                    })
                }
            }
        }
    }

    /**
     * Checks only that trex46 is not empty; other fields may be blank. On failure it shows a fixed
     * prefix joined to the current text of tc2, set from the "tracking" resource in onCreate, and
     * returns false.
     */
    fun chkSave(): Boolean {
        var res = true
        var msg = ""
        if (findViewById<EditText>(R.id.trex46).text.isEmpty()) {
            res = false
            msg = "กรุณากรอก " + findViewById<TextView>(R.id.tc2).text
        }
        if (msg != "") {
            Center.showMessage(this, msg)
        }
        return res
    }

}
