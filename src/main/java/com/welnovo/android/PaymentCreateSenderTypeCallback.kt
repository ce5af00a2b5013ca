/*
 * Handles the sender-type reply. An error flagged by the server is shown to the user as a message.
 * Otherwise listSenderTypeData is replaced by the returned entries, listSenderType is rebuilt from
 * their names in the same order, and setupSenderType is called. A network failure is only logged,
 * an unsuccessful or empty response is ignored, and this callback does not touch the progress
 * dialog.
 */
package com.welnovo.android

import android.util.Log
import com.welnovo.android.config.Center
import com.welnovo.android.models.SenderTypeBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PaymentCreateSenderTypeCallback(val loadData: PaymentCreateLoadDataAction) : Callback<SenderTypeBean> {

    override fun onFailure(call: Call<SenderTypeBean>, t: Throwable) {
        Log.e("feed_network", t.message.toString())
    }

    override fun onResponse(call: Call<SenderTypeBean>, response: Response<SenderTypeBean>) {
        val body = response.body()
        if (body != null && response.isSuccessful) {
            if (body.isError) {
                Center.showMessage(loadData.activity, body.message)
            } else {
                loadData.activity.listSenderTypeData.clear()
                loadData.activity.listSenderTypeData.addAll(body.obj)
                loadData.activity.listSenderType.clear()
                for (it in loadData.activity.listSenderTypeData) {
                    loadData.activity.listSenderType.add(it.name)
                }
                loadData.activity.setupSenderType()
            }
        }
    }

}
