/*
 * Runs a registration form: it sets the field icons and localized labels, then loads the user
 * types from the server and turns each one into a radio button. The register button checks the
 * form with chkSave and asks for confirmation. It then sends the field values as a SendRegister
 * and, on success, returns RESULT_OK to the caller and closes. The terms link opens
 * ConditionActivity for a result, and that result ticks the acceptance box. The field type carries
 * the user-type choice from the radio buttons into the request.
 */
package com.welnovo.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.welnovo.android.config.Center
import com.welnovo.android.extensions.AppCompatActivityCustomEmpty
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.models.UsertypeBean
import com.welnovo.android.network.ApiInterface
import com.welnovo.android.apisend.SendRegister
import java.util.regex.Pattern
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterActivity : AppCompatActivityCustomEmpty() {
    private var allow_edit: Boolean = false
    /**
     * Set by load only when the user-type response reports no error; otherwise it stays null and
     * setregister adds no radio buttons.
     */
    var item: UsertypeBean? = null;
    var progressDialog: AlertDialog? = null
    var page = 1
    /**
     * Holds the tag (the user-type id as a string) of the last clicked radio button. It stays
     * empty until one is clicked and is sent as it is.
     */
    var type:String = ""
   /**
    * Hands back the activity's own launching intent with RESULT_OK; it is called only after a
    * successful registration, just before finish.
    */
   fun sendDataBackToPreviousActivity() {
        setResult(Activity.RESULT_OK, intent)
    }

    companion object {
        /**
         * Request code 0 marks the terms screen, so onActivityResult can tell its result from
         * others.
         */
        const val START_ACTIVITY_REQUEST_CODE = 0
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        val text= findViewById<TextView>(R.id.texcon)
        text.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                var intent = Intent(
                    this@RegisterActivity.applicationContext,
                    ConditionActivity::class.java
                )
                // Launched for a result so that accepting the terms can tick checkBoxre when this
                // screen resumes.
                this@RegisterActivity.startActivityForResult(
                    intent, START_ACTIVITY_REQUEST_CODE
                )
            }

        })

        findViewById<Button>(R.id.mbcancle).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
   findViewById<ImageView>(R.id.rg1).setImageResource(R.drawable.icons8_user)
   findViewById<ImageView>(R.id.rg2).setImageResource(R.drawable.icons8_gmail)
      findViewById<ImageView>(R.id.rg3).setImageResource(R.drawable.icons8_employee_card)
   findViewById<ImageView>(R.id.rg4).setImageResource(R.drawable.check_in)
   findViewById<ImageView>(R.id.rg5).setImageResource(R.drawable.icons8_contacts)
   findViewById<ImageView>(R.id.rg6).setImageResource(R.drawable.icons8_contact_card)
        findViewById<ImageView>(R.id.rg7).setImageResource(R.drawable.icons8_line_me)
        findViewById<ImageView>(R.id.rg8).setImageResource(R.drawable.icons8_password)
        findViewById<ImageView>(R.id.rg9).setImageResource(R.drawable.wechat)
        // Label texts are looked up by key through Center.getResource rather than set directly, so
        // all labels come from the same lookup.
        findViewById<TextView>(R.id.Grub).text = Center.getResource(applicationContext,"user_type")
        findViewById<Button>(R.id.mbcancle).text = Center.getResource(applicationContext,"order_status_4")
        findViewById<Button>(R.id.mbregister).text = Center.getResource(applicationContext,"register")
        findViewById<TextView>(R.id.mregister).text = Center.getResource(applicationContext,"register")
        findViewById<TextView>(R.id.mdetailuser).text = Center.getResource(applicationContext,"personal_info")
        val uTypeGroup = findViewById<RadioGroup>(R.id.mUserTypeGroup)
        // Clears any buttons the layout declares, so the group holds only the types that
        // setregister adds from the server.
        uTypeGroup.removeAllViews()

        setregister()}
    /**
     * Fetches the user types without blocking and runs callback once on every path: on network
     * failure, after a successful body is handled, or at the end when the body is null or the
     * response is unsuccessful.
     */
    fun load(callback: () -> Unit){
        doAsync {
            val callAsync = ApiInterface.Factory.getClient().getUsertype()
            callAsync.enqueue(object : Callback<UsertypeBean> {
                override fun onFailure(call: Call<UsertypeBean>, t: Throwable) {
                    callback()
                    Log.e("feed_network", t.message.toString())
                }

                override fun onResponse(
                    call: Call<UsertypeBean>,
                    response: Response<UsertypeBean>
                ) {
                    // A null body skips this block. A body from an unsuccessful response enters it
                    // but skips the inner check, so both cases reach the final callback.
                    response.body()?.apply {
                        if (response.isSuccessful) {
                            if (this.isError) {
                                Center.showMessage(this@RegisterActivity, this.message)
                            } else {
                                item = this
                            }
                            callback()
                            // Returning here stops the callback below from running a second time
                            // for the same response.
                            return
                        }
                    }
                    callback()
                }
            })
        }
    }

    // Result of the terms screen: ticks the acceptance box
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == START_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing intent or missing "data" extra counts as false, so the box is unticked
                // rather than left as it was.
                val result = data?.getBooleanExtra("data", false) ?: false
                findViewById<CheckBox>(R.id.checkBoxre).isChecked = result

            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
    fun setregister(){
                   // The radio buttons are built inside the callback because item is filled in
                   // only after the asynchronous fetch completes.
                   load {

            item?.apply {
                this.obj?.forEach {
                    val radioButton = RadioButton(this@RegisterActivity)
                    radioButton.layoutParams = RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.MATCH_PARENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT
                    )
                    radioButton.setTextColor(
                        ContextCompat.getColor(
                            this@RegisterActivity.applicationContext,
                            R.color.colorText
                        )
                    )
                    radioButton.textSize = 15f
                    radioButton.layoutParams = RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.MATCH_PARENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT
                    )
                    findViewById<RadioGroup>(R.id.mUserTypeGroup).addView(radioButton)
                    radioButton.text = it.name
                    // The id is stored as the tag so the click listener can read it back without
                    // looking up the list again.
                    radioButton.tag = it.id
                    radioButton.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // The buttons are direct children of the RadioGroup, so the group
                            // keeps only one checked while type records the latest click.
                            type = v!!.tag.toString()
                        }
                    })
                }
            }
        }
        findViewById<Button>(R.id.mbregister).setOnClickListener(object : View.OnClickListener {
            // The confirmation dialog appears only after chkSave passes; its lambda carries out
            // the submission.
            override fun onClick(v: View?) {if (this@RegisterActivity.chkSave()) {
                Center.confirm(
                    this@RegisterActivity,
                    Center.getResource(
                        this@RegisterActivity.applicationContext,
                        "approve_question_desc"
                    ),
                    {


                        this@RegisterActivity.doAsync {
                            uiThread {
                                this@RegisterActivity.progressDialog?.show()
                            }
                        }
                        // Disabled to block repeat submissions. It is re-enabled on network
                        // failure, on a server error and on a missing body, and stays disabled on
                        // success because the activity then finishes.
                        findViewById<Button>(R.id.mbregister).isEnabled = false
                        val username = findViewById<EditText>(R.id.re1).text.toString()
                        val email = findViewById<EditText>(R.id.re2).text.toString()
                        val name = findViewById<EditText>(R.id.re3).text.toString()
                        val address = findViewById<EditText>(R.id.re4).text.toString()
                        val phone = findViewById<EditText>(R.id.re5).text.toString()
                        val phone2 = findViewById<EditText>(R.id.re6).text.toString()
                        // Copies the field at submit time, so the request carries whichever type
                        // was clicked last.
                        val type = this@RegisterActivity.type
                        val lineid = findViewById<EditText>(R.id.re7).text.toString()
                        val wechatid = findViewById<EditText>(R.id.re8).text.toString()
                        val password = findViewById<EditText>(R.id.re9).text.toString()
                        // The arguments go in constructor order: password comes second, not in the
                        // order the fields were read, and the last three are empty strings.
                        val user = SendRegister(
                            username,
                            password,
                            email,
                            name,
                            address,
                            phone,
                            phone2,
                            type,
                            lineid,
                            wechatid,
                            "","","")
                        val callAsync = ApiInterface.Factory.getClient().saveRegister(data = user)
                        callAsync.enqueue(object :Callback<ResponseBean>{
                            override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                                findViewById<Button>(R.id.mbregister).isEnabled = true
                                doAsync {
                                    uiThread {
                                        this@RegisterActivity.progressDialog?.dismiss()
                                    }
                                }
                            }

                            override fun onResponse(
                                call: Call<ResponseBean>,
                                response: Response<ResponseBean>
                            ) {
                                doAsync {
                                    uiThread {
                                        this@RegisterActivity.progressDialog?.dismiss()
                                    }
                                }
                                response.body()?.apply {
                                    if (response.isSuccessful){
                                        if (!this.isError){
                                            // The result is set and the activity closed only from
                                            // the message's callback, so the user sees the server
                                            // message first.
                                            Center.showMessage(this@RegisterActivity,this.message,{
                                                sendDataBackToPreviousActivity()
                                                finish()
                                            })

                                        }else{
                                            findViewById<Button>(R.id.mbregister).isEnabled = true
                                            Center.showMessage(this@RegisterActivity,this.message)
                                        }
                                    }
                                } ?: run {
                                    findViewById<Button>(R.id.mbregister).isEnabled = true
                                    Center.showMessage(this@RegisterActivity, "Error call service")
                                }
                            }

                        })
            } ) }}
               })
    }
    /**
     * Runs every check instead of stopping at the first failure. It collects all messages, shows
     * them together in one dialog and returns false if any check failed.
     */
    fun chkSave(): Boolean{
        val errList = arrayListOf<String>()
        var result = true
        // The * quantifier also matches an empty string. For example, "john" and "" pass, while
        // "john1" and "jo hn" fail.
        val regex = "^[a-zA-Z]*$"
        val usernameValid = Pattern.matches(regex,findViewById<EditText>(R.id.re1).text.toString())
        // Compares the confirmation field re10 with the password field re9 exactly, with no
        // trimming.
        if (findViewById<EditText>(R.id.re10).text.toString() != findViewById<EditText>(R.id.re9).text.toString()){
            result = false
            errList.add("รหัสผ่านไม่ตรงกัน")
        }
        // Length 6 or less fails, so at least 7 characters are needed: "abcdef" fails and
        // "abcdefg" passes.
        if (findViewById<EditText>(R.id.re9).text.length <=6){
            result = false
            errList.add("รหัสผ่านไม่สมบูรณ์")
        }
        if (!usernameValid){
            result = false
            errList.add("ชื่อผู้ใช้กรุณาใช้ (a-z, A-Z) เท่านั้น")
        }
        // Leading and trailing spaces and control characters are trimmed for this check only. The
        // request still sends the untrimmed text from re2.
        if (Patterns.EMAIL_ADDRESS.matcher(findViewById<EditText>(R.id.re2).text.toString().trim { it <= ' ' }).matches() == false){
            result = false
            errList.add("กรุณากรอกอีเมลให้ถูกต้อง")
        }
        // The box is ticked either by the user or by an accepted result from the terms screen.
        if (findViewById<CheckBox>(R.id.checkBoxre).isChecked == false){
            result = false
            errList.add("ยอมรับเงื่อนไข")
        }

        // The messages are joined one per line, so several failures appear in a single dialog.
        val errMsg = errList.joinToString("\n")
        if (errList.size > 0){
            Center.showMessage(this,errMsg)
        }

        return result
    }
}
