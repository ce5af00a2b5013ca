/*
 * Handles the shipping-type reply and fills the activity's shipping lists. The hiding of the
 * progress dialog is scheduled first on both the failure and the response paths, so it happens
 * whatever the body holds. On a good reply the data list is rebuilt with a placeholder entry ahead
 * of the server entries. Each entry then goes either into the visible name list or into a separate
 * check list, and setupShippingType runs last.
 */
package com.welnovo.android

import android.util.Log
import com.welnovo.android.config.Center
import com.welnovo.android.models.ShippingType
import com.welnovo.android.models.ShippingTypeBean
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PaymentCreateShippingTypeCallback(val loadData: PaymentCreateLoadDataAction) : Callback<ShippingTypeBean> {

    override fun onFailure(call: Call<ShippingTypeBean>, t: Throwable) {
        // Progress is hidden on a failure too.
        doAsync(PaymentCreateShippingTypeAsyncAction(this))
        Log.e("feed_network", t.message.toString())
    }

    override fun onResponse(call: Call<ShippingTypeBean>, response: Response<ShippingTypeBean>) {
        doAsync(PaymentCreateShippingTypeAsyncAction(this))
        val body = response.body()
        if (body != null && response.isSuccessful) {
            if (body.isError) {
                Center.showMessage(loadData.activity, body.message)
            } else {
                loadData.activity.listShippingTypeData.clear()
                // Both lists are cleared before they are refilled, so a repeated reply does not
                // add duplicate entries.
                loadData.activity.listShippingTypeDataCheck.clear()
                // Placeholder entry shown first in the shipping type list
                loadData.activity.listShippingTypeData.add(ShippingType(
                        "", "", "", "", "", "0", "", "", "",
                        Center.getResource(loadData.activity.applicationContext, "please_select"),
                        "", "", "", "","0", "0",
                        Center.getResource(loadData.activity.applicationContext, "please_select")
                ))
                loadData.activity.listShippingTypeData.addAll(body.obj)
                loadData.activity.listShippingType.clear()
                for (it in loadData.activity.listShippingTypeData) {
                    // Only entries whose is_quick_show is "0" get a name in listShippingType. Once
                    // any entry goes to the check list instead, positions in listShippingType can
                    // differ from those in listShippingTypeData.
                    if (it.is_quick_show == "0") {
                        loadData.activity.listShippingType.add(it.name)
                    } else {
                        loadData.activity.listShippingTypeDataCheck.add(it)
                    }
                }
                loadData.activity.setupShippingType()
            }
        }
    }

}
