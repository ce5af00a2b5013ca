/*
 * Creates or edits a receipt record. It reads an optional Receipt from the launching intent, fills
 * the labels and fields, and on confirm validates the form, copies the field values into that
 * Receipt, and posts a SendReceipt with the stored login through a Retrofit call. The image picker
 * from the base class is bound to the attachment view and delete button at the end of setViews,
 * and its base64 result is sent as the upload. The confirm button is disabled from the tap until
 * the dialog is cancelled or the network callback runs. On a successful save, the server message's
 * callback sets RESULT_OK and finishes.
 */
package com.welnovo.android

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.welnovo.android.apisend.SendReceipt
import com.welnovo.android.config.Center
import com.welnovo.android.extensions.AppCompatActivityCustomWithPicker
import com.welnovo.android.models.Receipt
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.network.ApiInterface

import dmax.dialog.SpotsDialog

import kotlinx.android.synthetic.main.activity_receipt_create.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.find
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReceiptCreateActivity : AppCompatActivityCustomWithPicker() {

    var progressDialog: AlertDialog? = null
    var name = ""
    var address = ""
    var phone = ""
    var tax = ""
    var type = ""
    /**
     * The receipt being edited. An empty id marks a new receipt, and confirm overwrites its name,
     * phone, address, tax and type.
     */
    var item: Receipt? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receipt_create)

        name = Center.getResource(this.applicationContext, "receipt_name")
        address = Center.getResource(this.applicationContext, "receipt_address")
        phone = Center.getResource(this.applicationContext, "receipt_phone")
        tax = Center.getResource(this.applicationContext, "receipt_tax")
        type = Center.getResource(this.applicationContext, "receipt_type")

        // Without a "product" extra, a Receipt of fifteen empty strings is used, so id == ""
        // selects add mode and upload_file == "" selects the no-attachment state.
        item = intent.getParcelableExtra("product") ?:
        Receipt("","","","",
                "","","",
                "","","",
                "","","",
                "","")

        progressDialog = SpotsDialog.Builder()
                .setContext(this)
                .setTheme(R.style.DialogCustom)
                .build()

        // setEvents reaches btnDeleteForPicker through a safe call, so it depends on setViews
        // having assigned that button first.
        setViews()
        setEvents()

        val toolbar = this.find<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The !! relies on setSupportActionBar having just installed the toolbar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    private fun setEvents() {

        btnDeleteForPicker?.setOnClickListener {
            // Clearing upload_file drops the existing server image, so chkSave then demands a
            // newly picked image, and old_upload_file goes out empty.
            item?.upload_file = ""
            deleteImagePicker()
        }

        mImageAttachment.setOnClickListener {
            choosePhotoFromGallery()
        }

        mCancel.setOnClickListener {
            finish()
        }

        mConfirm.setOnClickListener { button ->
            if (!chkSave()) { return@setOnClickListener}
            // Disabled to block a second submit while the request runs; the cancel lambda and
            // every callback branch turn it back on.
            button.isEnabled = false
            // The first lambda runs on confirmation; the second, on cancel, only re-enables the
            // button.
            Center.confirm(this, {

                // doAsync plus uiThread posts the dialog show onto the UI thread.
                doAsync {
                    uiThread {
                        progressDialog?.show()
                    }
                }

                item?.let {
                    it.name = mReceiptNameValue.text.toString()
                    it.phone = mReceiptPhoneValue.text.toString()
                    it.address = mReceiptAddressValue.text.toString()
                    it.tax = mReceiptTaxValue.text.toString()
                    // The second box maps to "1" and anything else to "0". chkSave has already
                    // ensured one box is checked.
                    if(mChkType2.isChecked) {
                        it.type = "1"
                    } else {
                        it.type = "0"
                    }
                }

                val login = Center.getLogin(this.applicationContext)
                // A missing login sends empty credentials, and a new receipt sends an empty
                // receipt_id.
                val sent = SendReceipt(
                        username = login?.username ?: "",
                        password = login?.password ?: "",

                        receipt_id = item?.id ?: "",
                        receipt_name = item?.name ?: "",
                        receipt_phone = item?.phone ?: "",
                        receipt_address = item?.address ?: "",
                        receipt_tax_id = item?.tax ?: "",
                        receipt_type = item?.type ?: "0",
                        old_upload_file = item?.upload_file ?: "",
                        upload_file = base64ForPicker
                )

                ApiInterface.getClient().saveReceipt(data = sent)
                        .enqueue(object: Callback<ResponseBean> {
                            // A transport failure hides the progress dialog, re-enables the button
                            // and only logs; the user sees no message.
                            override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                                doAsync {
                                    uiThread {
                                        progressDialog?.hide()
                                    }
                                }
                                button.isEnabled = true
                                Log.e("feed_network", t.message.toString())
                            }

                            override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                                val bean = response.body()

                                doAsync {
                                    uiThread {
                                        progressDialog?.hide()
                                    }
                                }

                                // A non-2xx status or an empty body re-enables the button without
                                // showing anything.
                                if(bean == null || !response.isSuccessful) {
                                    button.isEnabled = true
                                } else {
                                    if(bean.isError) {
                                        button.isEnabled = true
                                        Center.showMessage(
                                                this@ReceiptCreateActivity,
                                                bean.message
                                        )
                                    } else {
                                        // The button is re-enabled on success too. Returning the
                                        // result and closing happen only in the message's
                                        // callback.
                                        button.isEnabled = true
                                        Center.showMessage(
                                                this@ReceiptCreateActivity,
                                                bean.message,
                                        {
                                            sendDataBackToPreviousActivity()
                                            finish()
                                        })
                                    }
                                }
                            }

                        })

            }, {
                button.isEnabled = true
            })
        }

        // Checking one box unchecks the other. Unchecking never checks the other, so both can end
        // up unchecked, which chkSave rejects.
        mChkType1.setOnCheckedChangeListener({ _, isChecked: Boolean ->
            if (isChecked) {
                mChkType2.isChecked = false
            }
        })

        mChkType2.setOnCheckedChangeListener({ _, isChecked: Boolean ->
            if(isChecked) {
                mChkType1.isChecked = false
            }
        })
    }

    /**
     * Runs every check and collects all failures into one dialog, joined by blank lines, and
     * returns false if any check failed. For example, no type and an empty name yield two messages
     * and false.
     */
    fun chkSave(): Boolean {
        var ok = true
        val messages = arrayListOf<String>()

        if (!mChkType1.isChecked && !mChkType2.isChecked) {
            messages.add(
                Center.getResource(this.applicationContext, "receipt_please_select_receipt")
            )
            ok = false
        }

        // An attachment is satisfied either by an existing upload_file or by an image currently
        // held by the picker.
        if (item?.upload_file == "" && !isHaveImagePicker) {
            messages.add(
                Center.getResource(this.applicationContext, "receipt_please_attachment")
            )
            ok = false
        }

        // Only exact empty strings fail, so a field of spaces passes.
        if (mReceiptNameValue.text.toString() == ""
                || mReceiptAddressValue.text.toString() == ""
                || mReceiptPhoneValue.text.toString() == ""
                || mReceiptTaxValue.text.toString() == "") {
            messages.add(Center.getResource(this.applicationContext, "receipt_please_input"))
            ok = false
        }

        val message = messages.joinToString("\n\n")
        if(messages.size > 0) {
            Center.showMessage(this, message)
        }

        return ok
    }

    private fun setViews() {
        // The empty id set by the fallback in onCreate selects the add title; any other id selects
        // the edit title.
        if(item?.id == "") {
            toolbar.title = Center.getResource(this.applicationContext, "add_user_receipt")
        } else {
            toolbar.title = Center.getResource(this.applicationContext, "edit_user_receipt")
        }

        mReceiptType.text = Center.getResource(this.applicationContext, "receipt_type")
        mChkType1.text = Center.getResource(this.applicationContext, "receipt_type_1")
        mChkType2.text = Center.getResource(this.applicationContext, "receipt_type_2")
        mReceiptName.text = Center.getResource(this.applicationContext, "receipt_name")
        mReceiptAddress.text = Center.getResource(this.applicationContext, "receipt_address")
        mReceiptPhone.text = Center.getResource(this.applicationContext, "receipt_phone")
        mReceiptTax.text = Center.getResource(this.applicationContext, "receipt_tax")
        mReceiptIden.text = Center.getResource(this.applicationContext, "receipt_attach")
        mReceiptMessage.text = Center.getResource(this.applicationContext, "receipt_message")
        btnDelete.text = Center.getResource(this.applicationContext, "delete")

        mReceiptNameValue.setText(item?.name)
        mReceiptAddressValue.setText(item?.address)
        mReceiptPhoneValue.setText(item?.phone)
        mReceiptTaxValue.setText(item?.tax)

        // A type other than "0" or "1" leaves both boxes unchecked, so the user must pick one
        // before saving.
        mChkType1.isChecked = item?.type == "0"
        mChkType2.isChecked = item?.type == "1"

        mConfirm.text = Center.getResource(this.applicationContext, "save")
        mCancel.text = Center.getResource(this.applicationContext, "cancel")

        // With no stored file, a half-transparent placeholder is shown and delete is hidden.
        // Otherwise Glide loads path_upload_file at full opacity and delete is shown.
        if (item?.upload_file == "") {
            mImageAttachment.setImageResource(R.drawable.add_new_100)
            mImageAttachment.alpha = 0.5f

            btnDelete.visibility = View.GONE
        } else {
            Glide.with(this.applicationContext)
                    .load(item?.path_upload_file)
                    .into(mImageAttachment)
            mImageAttachment.alpha = 1.0f

            btnDelete.visibility = View.VISIBLE
        }

        // Config on picker
        imageViewForPicker = mImageAttachment
        btnDeleteForPicker = btnDelete
    }

    fun sendDataBackToPreviousActivity() {
        // Returns the intent this activity was started with as the result data; no extras are
        // added here.
        setResult(Activity.RESULT_OK, intent)
    }

}
