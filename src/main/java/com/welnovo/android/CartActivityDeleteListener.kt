/*
 * Handles a click that deletes the selected cart items. It collects the id of each item whose
 * is_select flag is set, across every group in the activity's checkboxList, and asks the user to
 * confirm the count. After confirmation it shows the progress dialog and posts the ids with the
 * login userid through deletesCart. Both callbacks dismiss the dialog, and a response without an
 * error flag reloads the cart.
 */
package com.welnovo.android

import android.view.View
import com.welnovo.android.apisend.SendListIdAndUser
import com.welnovo.android.config.Center
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.network.ApiInterface
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CartActivityDeleteListener(private val activity: CartActivity):  View.OnClickListener {
    override fun onClick(p0: View?) {
        val list_id = mutableListOf<String>()
        activity.checkboxList.forEach { obj ->
            val size = obj.list.size
            for (i in 0 until size) {
                val item = obj.list[i]
                if (item.is_select)
                    list_id.add(item.id)
            }
        }

        // With nothing selected, no confirmation or request happens and only a message is shown.
        if (list_id.size==0)
            Center.showMessage(activity,"ไม่มีรายการที่จะลบ")
        else{
            Center.confirm(activity,"มี ${list_id.size} รายการ ที่ต้องการลบ ?"){
                activity.doAsync{uiThread {
                    //show progress dialog
                    activity.progressDialog?.show()
                }}

                val idpref = Center.getLogin(activity.applicationContext)
                // With no stored login, the request still goes out with an empty userid.
                val userid = idpref?.userid ?: ""

                val sendobj = SendListIdAndUser(list_id,userid)
                val call = ApiInterface.getClient().deletesCart(sendobj)
                call.enqueue(object : Callback<ResponseBean> {
                    override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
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

                        // A null body or an unsuccessful status ends here without any message once
                        // the dialog is dismissed.
                        if (bean != null && response.isSuccessful) {

                            if (bean.isError)
                                Center.showMessage(activity, bean.message)
                            else{
                                Center.showMessage(activity, bean.message){

                                    // The reload waits until the user closes the success message,
                                    // so the list is rebuilt after the server has removed the
                                    // items.
                                    activity.refreshItems()
                                }
                            }
                        }
                    }
                })
            }
        }


    }
}
