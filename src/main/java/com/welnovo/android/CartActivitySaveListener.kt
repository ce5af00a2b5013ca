/*
 * Handles the checkout click. Once chkSave passes and the user confirms, it joins the ids of every
 * selected item in checkboxList with commas and Base64-encodes them. It sends them through
 * saveCheckout together with the userid, the first cart object's random value, the trex48 text and
 * the activity's ship value. The progress dialog is shown before the call and dismissed in both
 * callbacks. On success the activity returns data and finishes; every other outcome re-enables the
 * save button for a retry.
 */
package com.welnovo.android

import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.welnovo.android.apisend.Sendcheckout
import com.welnovo.android.config.Center
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.network.ApiInterface
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CartActivitySaveListener(private val activity: CartActivity) :View.OnClickListener {
    override fun onClick(p0: View?) {
        // A failed chkSave stops here, before any confirmation or request.
        if (!activity.chkSave())
            return


        val tran = Center.getResource(activity.applicationContext,"approve_question_desc")


        Center.confirm(activity,tran){
            activity.doAsync{uiThread {
                //show progress dialog
                activity.progressDialog?.show()
            }}

            val mtgSave = activity.findViewById<Button>(R.id.mtgSave)
            // Disabled so the checkout cannot be sent twice while a request is pending. It is
            // re-enabled on failure, on a server-reported error, an error status or no body.
            mtgSave.isEnabled = false
            val data = activity.mCartAdapter.data
            // Only the first cart object's random value is sent, and it falls back to an empty
            // string when data or obj is null.
            val random = data?.obj?.first()?.random ?: ""
            val idpref = Center.getUserIdLogin(activity.applicationContext)
            // With no stored login, the userid sent is "0".
            var userid = idpref ?: "0"
            val listid = mutableListOf<String>()
            activity.checkboxList.forEach { obj ->
                val size = obj.list.size
                for (i in 0 until size) {
                    val item = obj.list[i]
                    if (item.is_select)
                        listid.add(item.id)
                }
            }
            // For example, selected ids 3 and 7 give "3,7". Base64.DEFAULT then encodes it with a
            // trailing newline, so the server receives the encoded text, not the raw list.
            var stringlist = listid.joinToString(",")
            //Base64 string listid
            val byte = stringlist.toByteArray()
            stringlist = Base64.encodeToString(byte,Base64.DEFAULT)
            val trex = activity.findViewById<EditText>(R.id.trex48)
            // The free text from trex48 is sent unchanged as the quote field.
            val quote = trex.text.toString()
            val sendobj = Sendcheckout(userid,random,stringlist,quote,activity.ship)

            val call = ApiInterface.getClient().saveCheckout(data = sendobj)
            call.enqueue(object : Callback<ResponseBean> {
                override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                    val mtgSave = activity.findViewById<Button>(R.id.mtgSave)
                    mtgSave.isEnabled = true

                    doAsync{uiThread {
                        //dismiss progress dialog
                        activity.progressDialog?.dismiss()
                    }}
                }

                override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                    val bean = response.body()
                    doAsync{uiThread {
                        //dismiss progress dialog
                        activity.progressDialog?.dismiss()
                    }}

                    // A null body or non-2xx status shows a generic error and re-enables the
                    // button, just as onFailure does.
                    if (bean != null && response.isSuccessful) {

                        // A server-reported error leaves the user on the cart with the button
                        // usable again.
                        if (bean.isError)
                        {
                            val mtgSave = activity.findViewById<Button>(R.id.mtgSave)
                            mtgSave.isEnabled = true
                            Center.showMessage(activity, bean.message)
                        }

                        else{
                            // The result is handed back and the activity finished only after the
                            // user closes the success message.
                            Center.showMessage(activity, bean.message){
                                //send data back to previous activity

                                activity.sendDataBackToPreviousActivity()
                                activity.finish()
                            }
                        }
                    } else {
                        activity.findViewById<Button>(R.id.mtgSave).isEnabled = true
                        Center.showMessage(activity, "Error call service")
                    }
                }
            })


        }
    }
}
