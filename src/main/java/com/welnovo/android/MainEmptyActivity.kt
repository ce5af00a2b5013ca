/*
 * A launch screen that asks for internet and storage permissions and then sends the user on to the
 * login screen (MainActivity) or the menu (MenuActivity). If all permissions are granted, it
 * copies the bundled database, sets Center.lang, loads resources if Center requires it, and then
 * checks any stored login with the server. That order matters because checkLogin reads the login
 * through DatabaseAdapter, so the copy must come first. A denied permission goes straight to
 * MainActivity. Every path ends by finishing this activity.
 */
package com.welnovo.android

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.welnovo.android.apisend.SendPasswordCheck
import com.welnovo.android.config.Center
import com.welnovo.android.config.GlobalVariable
import com.welnovo.android.config.LANGUAGE
import com.welnovo.android.database.CMAssetBundle
import com.welnovo.android.database.DatabaseAdapter
import com.welnovo.android.extensions.AppCompatActivityCustomEmpty
import com.welnovo.android.models.ResponseIntBean
import com.welnovo.android.network.ApiInterface
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainEmptyActivity : AppCompatActivityCustomEmpty() {
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_empty)
        // Nothing else runs from onCreate; all navigation starts from the permission listener's
        // callback.
        checkRuntimePermission()
    }


    private fun checkRuntimePermission() {
        Dexter.withActivity(this)
            .withPermissions(
                Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    // Setup runs only when every requested permission is granted; a single denial
                    // skips the database copy, the language setup and the login check.
                    if (report.areAllPermissionsGranted()) {

                        // Copy the bundled database from assets
                        var dbName = GlobalVariable.DATABASE_NAME
                        // This runs before checkLogin on both branches below, so DatabaseAdapter
                        // has the copied file to read.
                        CMAssetBundle.copyAssetFile(dbName, false, applicationContext)

                        var storedLang = Center.getLang(applicationContext)
                        // Only a stored value equal to the name of LANGUAGE.cn selects Chinese; a
                        // null result or any other value, such as "en", falls back to LANGUAGE.th.
                        Center.lang = if (storedLang?.value == LANGUAGE.cn.toString()) LANGUAGE.cn else LANGUAGE.th
                        if (Center.isLoadResource(applicationContext)) {
                          // checkLogin is passed as the completion block so the login check waits
                          // for resource loading; without loading it runs at once.
                          Center.loadResource(applicationContext) { checkLogin() }
                        } else {
                            checkLogin()
                        }

                    } else {

                        // After a denial the user still reaches MainActivity, and this activity is
                        // finished.
                        val intent = Intent(applicationContext, MainActivity::class.java)
                        startActivityForResult(intent, 99)
                        finish()

                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: MutableList<PermissionRequest>,
                    token: PermissionToken
                ) {
                    // Continuing without showing a rationale lets the system permission dialog
                    // appear again directly.
                    token.continuePermissionRequest()
                }
            })
            .check()
    }


     /**
      * With no stored login it opens MainActivity. Otherwise it sends the stored credentials for
      * checking, and the response decides between clearing the login, showing a message, or
      * entering the menu.
      */
     internal fun checkLogin() {

             val database = DatabaseAdapter(applicationContext)
             val userlogin = database.getUserlogin()

             if (userlogin != null) {

                 doAsync {

                     val sendPassword = SendPasswordCheck(userlogin!!.userid, userlogin!!.password)
                     val call = ApiInterface.Factory.getClient().getPasswordCheck(data = sendPassword)

                     call.enqueue(object : Callback<ResponseIntBean> {
                         // A network failure is logged and shown; its OK opens MainActivity and
                         // keeps the stored login.
                         override fun onFailure(call: Call<ResponseIntBean>, t: Throwable) {
                             Log.e("feed_network", t.message.toString())
                             Center.showMessage(this@MainEmptyActivity, "Error call service") { openLogin() }
                         }

                         override fun onResponse(
                             call: Call<ResponseIntBean>,
                             response: Response<ResponseIntBean>
                         ) {
                             var responseBean = response.body()

                             // A non-2xx status or empty body is shown as a failure.
                             if (response.isSuccessful && responseBean != null) {

                                 // obj is tested before isError, so a response with obj 0 clears
                                 // the stored login and opens MainActivity with no message, even
                                 // if isError is true.
                                 if (responseBean.obj == 0) {
                                     Center.clearLogin(this@MainEmptyActivity.applicationContext)
                                     openLogin()

                                 } else if (responseBean.isError) {
                                     // An error with a non-zero obj keeps the stored login and
                                     // opens MainActivity only after the user dismisses the
                                     // message.
                                     Center.showMessage(this@MainEmptyActivity, responseBean.message) { openLogin() }
                                 } else {
                                     // Only this branch reaches MenuActivity; it first saves the
                                     // token "1".
                                     Center.saveToken(this@MainEmptyActivity.applicationContext ,"1")
                                     val intent = Intent(this@MainEmptyActivity.applicationContext, MenuActivity::class.java)
                                     startActivity(intent)
                                     finish()
                                 }
                             } else {
                                 Center.showMessage(this@MainEmptyActivity, "Error call service") { openLogin() }
                             }
                         }
                     })
                 }


             } else {
                 openLogin()
             }
    }

    /**
     * Finishing here keeps this screen out of the back stack; each failed or missing login in
     * checkLogin ends here.
     */
    private fun openLogin() {
        startActivity(Intent(applicationContext, MainActivity::class.java))
        finish()
    }

}
