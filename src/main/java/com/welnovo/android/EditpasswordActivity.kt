/*
 * Lets a logged-in user set a new password and then sends them back to the main screen. onCreate
 * sets up the toolbar and the localized labels, then setupview shows the stored username and wires
 * the save button. A tap passes through chkSave and a confirmation dialog. It then encrypts the
 * typed password and posts it with the user id through Retrofit. The button stays disabled while
 * the request runs and is enabled again on a network failure or a server rejection; on success the
 * stored login is cleared once the message is dismissed.
 */
package com.welnovo.android

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.welnovo.android.apisend.SendPasswordCheck
import com.welnovo.android.config.Center
import com.welnovo.android.config.CipherConversion
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.models.User
import com.welnovo.android.network.ApiInterface
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditpasswordActivity : AppCompatActivityCustom() {
    var progressDialog: AlertDialog? = null
    var page = 1
    private var allow_edit = false

    var item: User? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_password)
        val toolbar = findViewById<Toolbar>(R.id.toolbaredit)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }


        // Label texts come from Center.getResource by key rather than from the layout, so they
        // follow whatever text source Center uses.
        findViewById<TextView>(R.id.mnameuse1).text = Center.getResource(applicationContext, "username")
        findViewById<TextView>(R.id.mnameuse2).text = Center.getResource(applicationContext, "password")
        findViewById<Button>(R.id.msavepass).text = Center.getResource(applicationContext, "save_button")

        setupview()
    }

    @SuppressLint("SetTextI18n")
    fun setupview() {
        var login = Center.getLogin(applicationContext)
        // The username shown here is also what chkSave compares the new password against.
        findViewById<TextView>(R.id.user1).text = login?.username

        findViewById<Button>(R.id.msavepass).setOnClickListener {
            // chkSave shows its own error messages, so a failed check needs no handling here.
            if(chkSave() == true) {
                // Nothing is sent unless the user accepts the confirmation dialog.
                Center.confirm(this, Center.getResource(applicationContext, "approve_question_desc")) {

                    doAsync {
                        uiThread {
                            progressDialog?.show()
                        }
                    }
                    // Disabling the button blocks a second submission while the request is in
                    // flight; only the failure and server-rejection paths enable it again.
                    findViewById<Button>(R.id.msavepass).isEnabled = false
                    // The login is read again at tap time, so the id sent matches the currently
                    // stored session.
                    var login = Center.getLogin(applicationContext)
                    var input = findViewById<EditText>(R.id.pass1).text.toString()
                    // Only the encrypted form of the typed password goes into the request.
                    var text_pass=  CipherConversion.encrypt(input)
                    // With no stored login the request is still built, using an empty user id.
                    val user_id = login?.userid ?: ""
                    val passwordchange = SendPasswordCheck(user_id, text_pass)
                    // enqueue runs the call off the main thread; Retrofit on Android delivers
                    // these callbacks on the main thread, which is why they touch views directly.
                    ApiInterface.client.savePasswordChange(data = passwordchange).enqueue(object : Callback<ResponseBean> {
                        override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                            Log.e("feed_network", t.message.toString())
                            doAsync { uiThread { progressDialog?.dismiss() } }
                            findViewById<Button>(R.id.msavepass).isEnabled = true
                            Center.showMessage(this@EditpasswordActivity, "Error call service")
                        }

                        override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                            doAsync { uiThread { progressDialog?.dismiss() } }
                            val status = response.body()
                            // When the body is null, or the HTTP status is not successful, neither
                            // branch runs and no message is shown.
                            status?.let {
                                if (response.isSuccessful) {

                                    // The server reports a rejected change through isError on an
                                    // HTTP success. The message is shown, the login is kept and
                                    // the button can be tapped again.
                                    if (status.isError) {
                                        findViewById<Button>(R.id.msavepass).isEnabled = true
                                        Center.showMessage(this@EditpasswordActivity, status.message)

                                    } else {

                                        // The login is cleared and MainActivity opened only after
                                        // the success message is dismissed; finish removes this
                                        // screen from the back stack.
                                        Center.showMessage(this@EditpasswordActivity, status.message,
                                            onDismiss = {

                                                Center.clearLogin(applicationContext)

                                                var intent = Intent(applicationContext, MainActivity::class.java)
                                                startActivityForResult(intent, 99)
                                                finish()
                                            })
                                    }
                                }
                            }
                        }
                    })

                }
            }
        }
    }

    /**
     * Returns false when the password field is empty (with a message) or equals the shown
     * username; all collected messages are shown together in one dialog.
     */
    fun chkSave(): Boolean {

        var messages = ArrayList<String>()
        var isValid = true
        if (findViewById<EditText>(R.id.pass1).text.toString() == "") {
            messages.add("กรุณากรอก")
            isValid = false
        }

        // This check adds no message, so with username "anna" and password "anna" chkSave returns
        // false and nothing is shown.
        if (findViewById<EditText>(R.id.pass1).text.toString() == findViewById<TextView>(R.id.user1).text.toString()) {
            isValid = false
        }

        var message = messages.joinToString("\n")
        // The dialog appears only when at least one check added text.
        if (messages.size > 0) {
            Center.showMessage(this, message)
        }
        return isValid
    }



}
