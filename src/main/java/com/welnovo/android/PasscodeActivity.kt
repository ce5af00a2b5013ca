/*
 * Puts a numeric pin, kept on the server, in front of the next screen. onCreate shows a progress
 * dialog and runs load, which fetches the user record for the stored login and decrypts its pin;
 * only then does setupViews run, so pin is set before the view is configured. With a pin, the
 * passcode view checks input against it, and a match goes straight to goto_. Without one, the user
 * sets a six-digit pin, which is encrypted and sent to savePin, and only a non-error reply leads
 * to goto_. goto_ uses the "type" extra read in onCreate to pick the next screen or to return
 * RESULT_OK.
 */
package com.welnovo.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.hanks.passcodeview.PasscodeView
import com.welnovo.android.apisend.SendUserPin
import com.welnovo.android.apisend.SendUsername
import com.welnovo.android.config.Center
import com.welnovo.android.config.CipherConversion
import com.welnovo.android.enums.PasscodeGoto
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.models.LoginBean
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.network.ApiInterface

import dmax.dialog.SpotsDialog

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PasscodeActivity : AppCompatActivityCustom(), PasscodeView.PasscodeViewListener {

    /**
     * Stays empty until a successful, non-error getUser reply is decrypted into it; setupViews
     * treats empty as meaning no pin has been set yet.
     */
    private var pin = ""
    /**
     * Null when the intent carries no "type" extra, and goto_ then does nothing.
     */
    private var passcodeGoto: PasscodeGoto? = null

    /**
     * One dialog serves both server calls: it is shown once in onCreate and dismissed in every
     * reply and failure path of load and savePin.
     */
    private var progressDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passcode)

        progressDialog = SpotsDialog.Builder()
                .setContext(this)
                .setTheme(R.style.DialogCustom)
                .build()

        passcodeGoto = intent.getParcelableExtra<PasscodeGoto>("type")

        // Registering the listener routes completed entries to onSuccess and onFail below.
        findViewById<PasscodeView>(R.id.passcodeView).setListener(this)
        findViewById<PasscodeView>(R.id.passcodeView).setIsAutoClear(true)
        findViewById<PasscodeView>(R.id.passcodeView).setIsAutoNext(true)
        findViewById<PasscodeView>(R.id.passcodeView).setDurationAnimation(200)
        findViewById<PasscodeView>(R.id.passcodeView).correctStatusColor = ContextCompat.getColor(applicationContext, R.color.colorSubPrimary)

        // setupViews is passed as the callback so the view is configured only after load has
        // filled pin.
        doAsync {
            uiThread {
                progressDialog?.show()
                load {
                    setupViews()
                }
            }
        }
    }

    /**
     * Posts the stored username, or an empty one when no login is saved, to getUser. callback runs
     * only when the body is non-null, the status is successful and isError is false. An error flag
     * shows the server message, a transport failure shows a fixed message, and a null body or
     * unsuccessful status only dismisses the dialog, so setupViews is not reached in any of these
     * cases.
     */
    fun load (callback: (() -> Unit)){
        var login = Center.getLogin(applicationContext)
        var api = ApiInterface.client
        var send = SendUsername(login?.username ?: "")
        api.getUser(data = send).enqueue(object: Callback<LoginBean> {
            override fun onResponse(call: Call<LoginBean>, response: Response<LoginBean>) {
                var respond = response.body()

                doAsync {
                    uiThread {
                        progressDialog?.dismiss()
                    }
                }

                // Shown on every response, before the result is checked.
                Toast.makeText(applicationContext, login?.username ?: "", Toast.LENGTH_LONG).show()

                if(respond != null && response.isSuccessful){
                    if(respond.isError) {
                        Center.showMessage(this@PasscodeActivity, respond.message)
                    } else {
                        // A null _pin is passed to decrypt as an empty string.
                        pin = CipherConversion.decrypt(respond.obj._pin ?: "")
                        callback()
                    }
                }
            }

            override fun onFailure(call: Call<LoginBean>, t: Throwable) {
                doAsync {
                    uiThread {
                        progressDialog?.dismiss()
                    }
                }
                Center.showMessage(this@PasscodeActivity, "Error call service")

            }
        })
    }

    // With a stored pin the view checks it; otherwise it asks for a new one
    fun setupViews() {
        // Check mode: the number of cells follows the stored pin, so a four-character pin gives
        // four cells.
        if(pin != ""){
            findViewById<TextView>(R.id.message).visibility = View.GONE
            findViewById<PasscodeView>(R.id.passcodeView).firstInputTip = ""
            findViewById<PasscodeView>(R.id.passcodeView).passcodeType = PasscodeView.PasscodeViewType.TYPE_CHECK_PASSCODE
            findViewById<PasscodeView>(R.id.passcodeView).passcodeLength = pin.length
            findViewById<PasscodeView>(R.id.passcodeView).localPasscode = pin
        } else {
            var messageLbl = findViewById<TextView>(R.id.message)
            messageLbl.text = Center.getResource(applicationContext, "enter_new_pin_message")
            // The label is hidden when the resource lookup returns empty text.
            messageLbl.visibility = if(messageLbl.text != "") View.VISIBLE else View.GONE

            findViewById<PasscodeView>(R.id.passcodeView).firstInputTip = Center.getResource(applicationContext, "enter_new_pin")
            findViewById<PasscodeView>(R.id.passcodeView).passcodeType = PasscodeView.PasscodeViewType.TYPE_SET_PASSCODE
            // A new pin is always six digits, unlike check mode, where the length comes from the
            // stored pin.
            findViewById<PasscodeView>(R.id.passcodeView).passcodeLength = 6
            findViewById<PasscodeView>(R.id.passcodeView).updateFirstInputTip()
        }
    }

    /**
     * Branches on the mode set by setupViews, not on pin, so a match in check mode never calls the
     * server.
     */
    override fun onSuccess(number: String?) {
        if(findViewById<PasscodeView>(R.id.passcodeView).passcodeType == PasscodeView.PasscodeViewType.TYPE_CHECK_PASSCODE){
            goto_()
        } else {
            var login = Center.getLogin(applicationContext)
            var api = ApiInterface.client
            // Sends the saved username and password with the encrypted entry; a null entry is
            // encrypted as an empty string.
            var send = SendUserPin(login?.username ?: "", login?.password ?: "", CipherConversion.encrypt(number ?: ""))
            api.savePin(data = send).enqueue(object: Callback<ResponseBean>{
                override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                    var respond = response.body()

                    doAsync {
                        uiThread {
                            progressDialog?.dismiss()
                        }
                    }

                    // goto_ runs only on a successful, non-error reply; otherwise the user stays
                    // on this screen.
                    if(respond != null && response.isSuccessful) {
                        if(respond.isError){
                            Center.showMessage(this@PasscodeActivity, respond.message)
                        } else {
                            goto_()
                        }
                    }
                }

                override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                    doAsync {
                        uiThread {
                            progressDialog?.dismiss()
                        }
                    }
                    Center.showMessage(this@PasscodeActivity, "Error call service")
                }
            })
        }
    }

    /**
     * Most targets start the next screen with request code 99 and close this one, so it is
     * replaced in the back stack. Payment and OrderPayment instead hand RESULT_OK back to the
     * screen that opened this one.
     */
    fun goto_() {
        when(passcodeGoto){
            PasscodeGoto.Menu -> {
                startActivityForResult(Intent(applicationContext, MenuActivity::class.java), 99)
                finish()
            }
            PasscodeGoto.ChangePassword -> {
                startActivityForResult(Intent(applicationContext, EditpasswordActivity::class.java), 99)
                finish()
            }
            PasscodeGoto.Payment, PasscodeGoto.OrderPayment -> {
                setResult(Activity.RESULT_OK)
                finish()
            }
            PasscodeGoto.YuanWithdraw -> {
                startActivityForResult(Intent(applicationContext, YuanWithdrawActivity::class.java), 99)
                finish()
            }
            PasscodeGoto.Alipay -> {
                startActivityForResult(Intent(applicationContext, AlipayCreateActivity::class.java), 99)
                finish()
            }
            PasscodeGoto.Taobao -> {
                startActivityForResult(Intent(applicationContext, TaobaoCreateActivity::class.java), 99)
                finish()
            }
            PasscodeGoto.ShopCashback -> {
                startActivityForResult(Intent(applicationContext, ShopbackCreateActivity::class.java), 99)
                finish()
            }
            PasscodeGoto.Transfer -> {
                startActivityForResult(Intent(applicationContext, TransferCreateActivity::class.java), 99)
                finish()
            }
            PasscodeGoto.RefillWithdraw -> {
                startActivityForResult(Intent(applicationContext, RefillWithdrawActivity::class.java), 99)
                finish()
            }
            PasscodeGoto.PointWithdraw -> {
                startActivityForResult(Intent(applicationContext, PointWithdrawActivity::class.java), 99)
                finish()
            }
            // With no destination, the user stays on this screen after a correct or newly set pin.
            null -> {}
        }
    }

    /**
     * A wrong entry only shows a toast, and the auto-clear set in onCreate leaves the view ready
     * for another try.
     */
    override fun onFail(wrongNumber: String?) {
        Toast.makeText(applicationContext, "Passcode is Wrong", Toast.LENGTH_SHORT).show()
    }

}
