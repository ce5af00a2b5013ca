/*
 * Runs the login screen: it wires the register and lost-password links, a password visibility
 * toggle and the login action, then sends the username, the encrypted password and the Firebase
 * token to the login API. A successful reply is saved through Center and opens MenuActivity.
 * Before logging in, onLogin checks the storage and internet permissions; if any is missing,
 * checkRuntimePermission asks for them. Once all are granted, that flow copies the database asset,
 * picks the language and may load resources behind the shared progress dialog. The dialog is built
 * in setupView and shown or hidden from several callbacks.
 */
package com.welnovo.android

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.firebase.iid.FirebaseInstanceId
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.welnovo.android.apisend.SendLoginWithToken
import com.welnovo.android.config.Center
import com.welnovo.android.config.CipherConversion
import com.welnovo.android.config.GlobalVariable
import com.welnovo.android.config.LANGUAGE
import com.welnovo.android.database.CMAssetBundle
import com.welnovo.android.extensions.AppCompatActivityCustomEmpty
import com.welnovo.android.models.LoginBean
import com.welnovo.android.network.ApiInterface

import dmax.dialog.SpotsDialog

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivityCustomEmpty() {

    /**
     * Stays null until setupView runs; every use goes through ?., so a call made before that is
     * simply skipped.
     */
    private var progressDialog: AlertDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<TextView>(R.id.mRegister).setOnClickListener {
            val intent = Intent(applicationContext, RegisterActivity::class.java)
            // Both links start their screens with the same request code 99, so a returned result
            // cannot tell them apart by code alone.
            startActivityForResult(intent, 99)
        }
        findViewById<TextView>(R.id.mForgotPassword).setOnClickListener {
            val intent = Intent(applicationContext, LostpasswordActivity::class.java)
            startActivityForResult(intent, 99)
        }
        // setupView runs before setEventWidget, so the dialog exists by the time any handler can
        // fire.
        setupView()
        setEventWidget()
    }

    private fun checkRuntimePermission() {
        // Dexter asks for all three permissions at once; the setup work below runs only when every
        // one is granted, and a partial grant does nothing further here.
        Dexter.withActivity(this)
            .withPermissions(
                Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    if (report.areAllPermissionsGranted()) {
                        // Copies the bundled database file named by GlobalVariable.DATABASE_NAME,
                        // passing the false flag as given, before any resource loading starts.
                        CMAssetBundle.copyAssetFile(
                            GlobalVariable.DATABASE_NAME,
                            false,
                            applicationContext
                        )
                        // Only a stored value equal to LANGUAGE.cn's string selects cn; any other
                        // value, or no stored value, falls back to th. For example, a stored "th"
                        // or a null result both give th.
                        val lang = Center.getLang(applicationContext)?.let {
                            if (it.value == LANGUAGE.cn.toString()) LANGUAGE.cn else LANGUAGE.th
                        } ?: LANGUAGE.th
                        Center.lang = lang

                        // The dialog is shown only when Center reports that resources need
                        // loading; the completion callback of loadResource dismisses it.
                        if (Center.isLoadResource(applicationContext)) {
                            doAsync {
                                uiThread {
                                    progressDialog?.show()
                                }
                            }
                            Center.loadResource(applicationContext) {
                                doAsync { uiThread { progressDialog?.dismiss() } }
                            }
                        }
                    }
                }
                override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>, token: PermissionToken) {
                    // Continues the request without showing a custom rationale, so the system
                    // prompt can appear again.
                    token.continuePermissionRequest()
                }
            }).check()
    }

    private fun setupView()
    {
        progressDialog = SpotsDialog.Builder()
            .setContext(this)
            .setTheme(R.style.DialogCustom)
            .build()



    }
    private fun setEventWidget()
    {
        // Any editor action on the password field triggers login; returning true marks the event
        // as handled.
        findViewById<EditText>(R.id.mPassword).setOnEditorActionListener { _, _, _ ->
            onLogin()
            true
        }
        findViewById<Button>(R.id.mLogin).setOnClickListener {
            // The button is re-enabled as soon as onLogin returns, which happens before the
            // network reply because the request runs in the background.
            findViewById<Button>(R.id.mLogin).isEnabled = false
            onLogin()
            findViewById<Button>(R.id.mLogin).isEnabled = true
        }
        findViewById<ImageView>(R.id.mShowPassword).setOnClickListener(){
            // The tag is compared with the Int 0, so a tag that is null or of another type takes
            // the else branch and sets the hidden state.
            if(findViewById<ImageView>(R.id.mShowPassword).tag==0){
                findViewById<ImageView>(R.id.mShowPassword).setImageResource(R.drawable.ic_baseline_visibility_24)
                findViewById<ImageView>(R.id.mShowPassword).tag = 1
                findViewById<EditText>(R.id.mPassword).transformationMethod =
                    HideReturnsTransformationMethod.getInstance()
                // Changing the transformation method moves the cursor, so it is put back at the
                // end of the text.
                findViewById<EditText>(R.id.mPassword).setSelection(findViewById<EditText>(R.id.mPassword).text.length)
            }else{
                findViewById<ImageView>(R.id.mShowPassword).setImageResource(R.drawable.ic_baseline_visibility_off_24)
                findViewById<ImageView>(R.id.mShowPassword).tag = 0
                findViewById<EditText>(R.id.mPassword).transformationMethod =
                    PasswordTransformationMethod.getInstance();
                findViewById<EditText>(R.id.mPassword).setSelection(findViewById<EditText>(R.id.mPassword).text.length)
            }
        }
    }

    private fun onLogin()
    {
        // Login runs only when all three permissions are granted; if any is missing, the message
        // below is shown and the permissions are asked for.
        if (ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(
            applicationContext,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(
            applicationContext,
            Manifest.permission.INTERNET
        ) == PackageManager.PERMISSION_GRANTED) {
            doAsync {
                uiThread { progressDialog?.show() }
                val username = findViewById<EditText>(R.id.mUsername).text.toString()
                // Only the password passes through CipherConversion; the username is sent as
                // typed.
                val password = CipherConversion.encrypt(findViewById<EditText>(R.id.mPassword).text.toString())
                // If Firebase has no token yet, an empty device id is sent.
                val deviceId = FirebaseInstanceId.getInstance().token ?: ""
                val paramsGet = SendLoginWithToken(
                    username,
                    password,
                    "1", deviceId
                )
                ApiInterface.client.getLogin(data = paramsGet)
                    .enqueue(object : Callback<LoginBean> {
                        // On a network failure the error is only logged and the dialog hidden; the
                        // user sees no message.
                        override fun onFailure(call: Call<LoginBean>, t: Throwable) {
                            Log.e("feed_network", t.message.toString())
                            doAsync { uiThread { progressDialog?.hide() } }
                        }

                        override fun onResponse(
                            call: Call<LoginBean>,
                            response: Response<LoginBean>
                        ) {
                            doAsync { uiThread { progressDialog?.hide() } }
                            // A non-2xx reply or an empty body leaves the user on this screen with
                            // no message.
                            if (response.isSuccessful) {
                                if (response.body() != null) {
                                    val obj = response.body()!!
                                    // When the server flags an error, its message is shown;
                                    // otherwise the login data is saved, MenuActivity opens, and
                                    // finish removes this screen so Back does not return to it.
                                    if (obj.isError) {
                                        Center.showMessage(this@MainActivity,obj.message)
                                    } else {
                                        Center.saveLogin(this@MainActivity,obj.obj)
                                        val intent = Intent(
                                            applicationContext,
                                            MenuActivity::class.java
                                        )
                                        startActivity(intent)
                                        finish()
                                    }
                                }
                            }
                        }
                    })
            }
        }else
        {
            // Shows a fixed message, then requests the permissions; the user must tap login again
            // after granting them.
            Center.showMessage(this,"\u0e01\u0e23\u0e38\u0e13\u0e32\u0e2d\u0e19\u0e38\u0e0d\u0e32\u0e15\u0e43\u0e2b\u0e49\u0e1a\u0e31\u0e01\u0e17\u0e36\u0e01\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25")
            checkRuntimePermission()
        }
    }

}
