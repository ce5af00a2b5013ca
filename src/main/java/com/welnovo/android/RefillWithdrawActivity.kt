/*
 * Runs the screen where a user requests a cash withdrawal to a bank account. On creation it builds
 * a progress dialog, fills the labels from getResource and fetches the balance into `cash` and the
 * amount field. The bank fields can also be filled from BankActivity through onActivityResult.
 * Pressing the bottom action runs chkSave, then a confirm dialog, then posts SendWithdrawBank
 * through saveWithdraw. The button stays disabled from the press until the user declines or the
 * call ends, and on success RESULT_OK is set before finishing.
 */
package com.welnovo.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.appcompat.widget.Toolbar

import com.welnovo.android.apisend.SendWithdrawBank
import com.welnovo.android.config.Center.Companion.confirm
import com.welnovo.android.config.Center.Companion.format
import com.welnovo.android.config.Center.Companion.getLogin
import com.welnovo.android.config.Center.Companion.getResource
import com.welnovo.android.config.Center.Companion.getUserIdLogin
import com.welnovo.android.config.Center.Companion.setCash
import com.welnovo.android.config.Center.Companion.showMessage
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.models.Bank
import com.welnovo.android.models.BankWithdraw
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.models.ResponseStringBean
import com.welnovo.android.network.ApiInterface

import dmax.dialog.SpotsDialog

import kotlinx.android.synthetic.main.activity_refill_withdraw.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RefillWithdrawActivity : AppCompatActivityCustom() {

    var banks = ArrayList<Bank>()
    private var progressDialog: AlertDialog? = null
    var selectBank:String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refill_withdraw)
        // Built once here and reused: the withdraw request shows it and both of its callbacks
        // dismiss it.
        progressDialog = SpotsDialog.Builder().setContext(this).setTheme(R.style.DialogCustom).build();
        setupViews()
        setupEvent()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    /**
     * Adds one error line per empty field and one for the balance check, then shows all lines in a
     * single message. It returns false if any check failed, so the caller never asks for
     * confirmation on invalid input.
     */
    fun chkSave(): Boolean {
        var validate = true
        val errorText = ArrayList<String>()

        if(mAmountValue.text.toString() == ""){
            errorText.add("\"${mAmount.text}\" \u0e01\u0e23\u0e38\u0e13\u0e32\u0e01\u0e23\u0e2d\u0e01")
            validate = false
        }

        if(mBankAccValue.text.toString() == ""){
            errorText.add("\"${mBankAcc.text}\" \u0e01\u0e23\u0e38\u0e13\u0e32\u0e01\u0e23\u0e2d\u0e01")
            validate = false
        }

        if(mBankNoValue.text.toString() == ""){
            errorText.add("\"${mBankNo.text}\" \u0e01\u0e23\u0e38\u0e13\u0e32\u0e01\u0e23\u0e2d\u0e01")
            validate = false
        }

        if(mBankNameValue.text.toString() == ""){
            errorText.add("\"${mBankName.text}\" \u0e01\u0e23\u0e38\u0e13\u0e32\u0e01\u0e23\u0e2d\u0e01")
            validate = false
        }

        mAmountValue.setText((mAmountValue.text.toString().replace(",","").toDoubleOrNull() ?: 0.0).toString())
        val value = mAmountValue.text.toString().toDouble()
        // The requested amount may not exceed the current balance
        if(value > cash){
            // Since cash stays 0.0 until loadCash succeeds, any positive amount fails here if the
            // balance has not loaded.
            errorText.add(getResource(applicationContext,"no_remain_cash")!!)
            validate = false
        }

        val data = errorText.joinToString("\n")
        if(errorText.size > 0){
            showMessage(this, data)
        }
        return validate
    }

    private fun setupEvent(){
        mButtonSelect.setOnClickListener {
            val intent = Intent(applicationContext, BankActivity::class.java)
            startActivityForResult(intent, START_ACTIVITY_BANK_REQUEST_CODE)
        }

        mBottomAction.setOnClickListener { button ->
            if(!chkSave()) return@setOnClickListener
            // Disabling blocks a second submission while the confirm dialog and the request are
            // pending. Every outcome below turns the button back on: decline, network failure,
            // error reply or success.
            button.isEnabled = false
            confirm(this, {
                // The show is posted through a background task back to the UI thread, so it may
                // appear after the request below has already been enqueued.
                doAsync {
                    uiThread {
                        progressDialog?.show()
                    }
                }
                // Credentials come from the stored login; if none is stored, null username and
                // password go into SendWithdrawBank.
                val login = getLogin(applicationContext)
                val username = login?.username
                val password = login?.password
                val amount = mAmountValue.text.toString()
                val bankNo = mBankNoValue.text.toString()
                val bankName = mBankNameValue.text.toString()
                val bankAcc = mBankAccValue.text.toString()
                val sendData = SendWithdrawBank(username, password, amount, bankNo ,bankName ,bankAcc)

                ApiInterface.getClient().saveWithdraw(data = sendData).enqueue(object : Callback<ResponseBean> {
                    // A network or parsing failure gets the same generic message as an
                    // unsuccessful HTTP reply.
                    override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                        doAsync {
                            uiThread {
                                progressDialog?.dismiss()
                            }
                        }
                        button.isEnabled = true
                        showMessage(this@RefillWithdrawActivity, "Error call service")
                    }
                    override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                        val resource = response.body()
                        doAsync {
                            uiThread {
                                progressDialog?.dismiss()
                            }
                        }
                        // Only a successful response with a parsed body shows the server's
                        // message. Any other response enables the button again and shows the
                        // error.
                        if(resource != null && response.isSuccessful){
                            if(resource.isError){
                                button.isEnabled = true
                                showMessage(this@RefillWithdrawActivity, resource.message)
                            }else{
                                button.isEnabled = true
                                // The activity closes only through this callback, after it reports
                                // RESULT_OK to its caller.
                                showMessage(this@RefillWithdrawActivity,resource.message,{
                                    sendDataBackToPreviousActivity()
                                    finish()
                                })
                            }
                        }else{
                            button.isEnabled = true
                            showMessage(this@RefillWithdrawActivity, "Error call service")
                        }
                    }
                })
            },{
                // This is the decline branch of confirm: nothing is sent and the button is
                // re-enabled.
                button.isEnabled = true
            })

        }
    }

    private fun setupViews(){
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(getResource(applicationContext,"withdraw_cash"))

        mCash.setText(getResource(applicationContext,"your_balance"))
        mAmount.setText(getResource(applicationContext,"amount_cash"))
        mHeader1.setText(getResource(applicationContext,"bank_desination"))
        mBaht.setText(getResource(applicationContext,"thai_currency"))
        mBankNo.setText(getResource(applicationContext,"bank_no"))
        mBankName.setText(getResource(applicationContext,"bank_name"))
        mBankAcc.setText(getResource(applicationContext,"bank_acc"))
        mBottomAction.setText(getResource(applicationContext,"save_button"))
        mButtonSelect.setText(getResource(applicationContext,"select_from_history"))
        // Passes an empty callback because this screen only needs the side effects of loadCash on
        // the views and `cash`.
        loadCash {
        }
    }

    /**
     * Holds the last balance from the server. chkSave compares against it, and it stays 0.0 until
     * the first successful load.
     */
    private var cash:Double = 0.toDouble()

    /**
     * The user id falls back to "0" when none is stored. A network failure is only logged, so the
     * fields keep their old text and callback is not called.
     */
    fun loadCash(callback: () -> Unit){
        ApiInterface.getClient().getUserCash(getUserIdLogin(this) ?: 0.toString()).enqueue(object: Callback<ResponseStringBean> {
            override fun onFailure(call: Call<ResponseStringBean>, t: Throwable) {
                Log.e("feed_network",t.message.toString())
            }
            override fun onResponse(call: Call<ResponseStringBean>, response: Response<ResponseStringBean>) {
                val resource = response.body()
                if(resource != null && response.isSuccessful){
                    if(resource.isError){
                        showMessage(this@RefillWithdrawActivity, resource.message)
                    }else{
                        // Text that does not parse as a number gives 0.0 here, while setCash still
                        // receives the raw string.
                        cash = resource.obj.toDoubleOrNull() ?: 0.0
                        setCash(resource.obj)
                    }

                    // This also runs when the server reports an error, so the display then shows
                    // the previous value of `cash`.
                    mCashValue.setText(format(cash)+" "+getResource(applicationContext,"thai_currency")!!)

                    // This prefills the amount with the whole balance, e.g. 2500.0, so saving
                    // without edits withdraws everything.
                    mAmountValue.setText(cash.toString())
                    callback()
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        //requestCode คือ ID ของ Activity ที่เราเรียกไป -> ต้องกำหนดไว้
        //resultCode คือ ผลลัพธ์ที่ได้จาก Activity ที่เรียกไป -> มาจาก setResult(ค่าหรือ Flag ที่เราต้องการ)
        //data คือ ค่าที่ส่งมาจาก Activity ที่เรียกไป -> มาจาก setResult(returnIntent)
        if (requestCode == START_ACTIVITY_BANK_REQUEST_CODE){
            // A cancelled pick or a missing intent leaves the bank fields unchanged.
            if (resultCode == Activity.RESULT_OK && data !== null){
                val item = data.getParcelableExtra<BankWithdraw>("selectItem")
                // branch_no goes to the number field, branch_bank to the bank field and
                // branch_name to the account field.
                mBankNoValue.setText(item.branch_no)
                mBankNameValue.setText(item.branch_bank)
                mBankAccValue.setText(item.branch_name)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun sendDataBackToPreviousActivity() {
        // Hands back the intent that started this activity as the result data, with nothing added
        // to it.
        setResult(Activity.RESULT_OK, intent)
    }

    companion object {
        const val START_ACTIVITY_REQUEST_CODE = 0
        /**
         * onActivityResult matches this code to recognize the reply from BankActivity.
         */
        const val START_ACTIVITY_BANK_REQUEST_CODE = 1
    }
}
