/*
 * Loads the logged-in member's profile into an edit form and saves changes back through the API.
 * onCreate sets the field labels and calls setupview, which starts load; load fetches the user by
 * the stored login's username and keeps it in item, then runs a callback that copies item into the
 * views. The save button, after a confirmation, builds a SendUserSave from the edited fields plus
 * item's id and posts it. A non-error reply shows the server message, then sets RESULT_OK and
 * closes the screen.
 */
package com.welnovo.android

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.welnovo.android.apisend.SendUserSave
import com.welnovo.android.apisend.SendUsername
import com.welnovo.android.config.Center
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.models.LoginBean
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.models.User
import com.welnovo.android.network.ApiInterface
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EdituserActivity : AppCompatActivityCustom() {

    /**
     * Only used through safe calls, so show and dismiss do nothing while this is null.
     */
    private var progressDialog: AlertDialog? = null
    var page = 1
    private var allow_edit = false
    /**
     * Set only by a successful getUser reply without an error flag; it stays null if that request
     * fails, returns no body or reports an error.
     */
    var item: User? = null

    /**
     * Returns the launching intent itself as the result data; the caller receives it once finish
     * runs.
     */
    fun sendDataBackToPreviousActivity() {
        setResult(Activity.RESULT_OK, intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edituser_create)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        // Label texts come from Center.getResource by key, so the visible wording depends on those
        // keys resolving.
        findViewById<TextView>(R.id.ed1).text = Center.getResource(applicationContext, "name_lastname")
        findViewById<TextView>(R.id.ed2).text = Center.getResource(applicationContext, "member_code")
        findViewById<TextView>(R.id.ed3).text = Center.getResource(applicationContext, "email")
        findViewById<TextView>(R.id.ed4).text = Center.getResource(applicationContext, "phone")
        findViewById<TextView>(R.id.ed5).text = Center.getResource(applicationContext, "phone")
        findViewById<TextView>(R.id.ed6).text = Center.getResource(applicationContext, "addresss")
        findViewById<TextView>(R.id.ed7).text = Center.getResource(applicationContext, "status")

        findViewById<Button>(R.id.meditSave).text = Center.getResource(applicationContext, "instruction_button_save")

        // Must follow setContentView, because both the load callback and the click listener look
        // up views by id.
        setupview()

    }

    /**
     * The callback runs exactly once on every path: missing body or non-2xx status, error flag,
     * success, or network failure. On Android, Retrofit delivers these callbacks on the main
     * thread, so the callback may touch views.
     */
    fun load(callback: () -> Unit) {
        doAsync {

            val member = Center.getLogin(applicationContext)
            // With no stored login, an empty username is still sent rather than skipping the
            // request.
            val username = member?.username ?: ""
            val param = SendUsername(username)

            ApiInterface.getClient().getUser(data = param)
                .enqueue(object : Callback<LoginBean> {

                    override fun onResponse(call: Call<LoginBean>, response: Response<LoginBean>) {
                        val raw = response.body()
                        // Here item is left unchanged, so the form is filled from whatever it
                        // already holds.
                        if (raw == null || !response.isSuccessful) {
                            callback()
                            return
                        }
                        // An error reply shows its message and does not replace item.
                        if (raw.isError) {
                            Center.showMessage(
                                    this@EdituserActivity,
                                    raw.message
                            )
                        } else {
                            item = raw.obj
                        }
                        callback()

                    }

                    override fun onFailure(call: Call<LoginBean>, t: Throwable) {
                        // The callback runs before the log call, so the form is filled even when
                        // the request failed.
                        callback()
                        Log.e("feed_network", "${t.message}")
                    }

                })
        }
    }


    fun setupview() {
        // If item is still null, each field is set to null, which TextView displays as empty.
        load {
            findViewById<EditText>(R.id.edit1).setText(item?.name)
            findViewById<TextView>(R.id.edit6).text = item?.code

            findViewById<EditText>(R.id.edit2).setText(item?.email)
            findViewById<EditText>(R.id.edit3).setText(item?.phone)
            findViewById<EditText>(R.id.edit4).setText(item?.phone2)
            findViewById<EditText>(R.id.edit5).setText(item?.address)
            findViewById<TextView>(R.id.meditStatus).text = item?.status

            // Only an exact match with this fixed status text selects the colour background; any
            // other value, including null, gets the drawable.
            if(item?.status == "อนุมัติแล้ว"){
                findViewById<TextView>(R.id.meditStatus).setBackgroundResource(R.color.colorStatusDander)

            }else{
                findViewById<TextView>(R.id.meditStatus).setBackgroundResource(R.drawable.delivery_truck)
            }



        }
        // The listener is attached right away, not inside the load callback, so a tap before load
        // finishes sends an empty id.
        findViewById<Button>(R.id.meditSave).setOnClickListener {
            if (chkSave()) {
                Center.confirm(
                        this,
                        Center.getResource(applicationContext, "approve_question_desc")
                ) {
                    doAsync {
                        uiThread {
                            progressDialog?.show()
                        }
                    }
                    // Disabling blocks repeat submissions; only an error reply or a network
                    // failure turns it back on.
                    findViewById<Button>(R.id.meditSave).isEnabled = false

                    val name = findViewById<EditText>(R.id.edit1).text.toString()
                    val email = findViewById<EditText>(R.id.edit2).text.toString()
                    val phone = findViewById<EditText>(R.id.edit3).text.toString()
                    val address = findViewById<EditText>(R.id.edit5).text.toString()
                    val phone2 = findViewById<EditText>(R.id.edit4).text.toString()
                    val id = item?.id ?: ""
                    // Arguments are positional, so their order must match SendUserSave's
                    // constructor: id, name, email, phone, address, phone2.
                    val param =
                            SendUserSave(
                                    id,
                                    name,
                                    email,
                                    phone,
                                    address,
                                    phone2
                            )

                    ApiInterface.getClient().saveUser(
                            data = param
                    )
                            .enqueue(object : Callback<ResponseBean> {
                                override fun onResponse(
                                        call: Call<ResponseBean>,
                                        response: Response<ResponseBean>
                                ) {

                                    val raw = response.body()
                                    doAsync {
                                        uiThread {
                                            progressDialog?.dismiss()
                                        }
                                    }
                                    // If the body is missing or the status is not 2xx, only the
                                    // dismiss above happens and the button stays disabled.
                                    if (raw != null && response.isSuccessful == true) {
                                        if (raw.isError) {
                                            findViewById<Button>(R.id.meditSave).isEnabled = true
                                            Center.showMessage(
                                                    this@EdituserActivity,
                                                    raw.message
                                            )

                                        } else {
                                            // sendDataBackToPreviousActivity and finish run inside
                                            // the block passed to showMessage, so the screen
                                            // closes only after that block is invoked.
                                            Center.showMessage(
                                                    this@EdituserActivity,
                                                    raw.message
                                            ) {
                                                sendDataBackToPreviousActivity()
                                                finish()
                                            }

                                        }
                                    }

                                }

                                override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                                    // Re-enabling lets the user retry after a transport failure;
                                    // no message is shown here.
                                    findViewById<Button>(R.id.meditSave).isEnabled = true
                                    doAsync {
                                        uiThread {
                                            progressDialog?.dismiss()
                                        }
                                    }
                                }
                            })
                }
            }
        }
    }

    fun chkSave(): Boolean {

        var txtMsge = ""
        if (txtMsge != ""){
            Center.showMessage(
                    this,
                    txtMsge)
        }
        return true

    }


}
