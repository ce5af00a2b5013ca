/*
 * Handles the reply to a request for intro texts and picks which guidance to show. A reply that
 * lists texts shows the intro. Otherwise, if the user has the "order" permission, it shows the
 * spotlight tour on first launch, or else the instruction dialog, whose completion starts the tour
 * through OnResponseInstruction. Failed, bodiless or error replies show nothing.
 */
package com.welnovo.android

import com.welnovo.android.config.Center
import com.welnovo.android.models.ResponseStringListBean
import android.view.View
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SpotlightCallback(val fragment: MenuFragment, val view: View?) : Callback<ResponseStringListBean> {
    override fun onResponse(call: Call<ResponseStringListBean>, response: Response<ResponseStringListBean>) {
        val body = response.body()
        if (body != null) {
            if (!response.isSuccessful) return
            if (body.isError) return
            // A fragment left before the reply shows nothing; the flag is read before it is set.
            fragment.activity ?: return
            val isShownAlready = Center.isShowInstructionAlready
            Center.isShowInstructionAlready = true
            if (!body.obj.isEmpty()) {
                Center.showIntro(fragment.activity!!, body)
            } else if (!Center.checkPermission("order")) {
            } else {
                // The spotlight tour is shown only on the first launch of the app
                if (view != null && Center.isFirstTimeApp(fragment.activity!!.applicationContext)) {
                    Center.saveFirstTimeApp(fragment.activity!!.applicationContext)
                    fragment.startSpotlight(view)
                } else {
                    // Skips the dialog when an earlier reply already set isShowInstructionAlready,
                    // or when the user asked never to see it.
                    if (!isShownAlready && !Center.getNeverShowInstructionFirst(fragment.activity!!.applicationContext)) {
                        Center.showInstruction(fragment.activity!!, OnResponseInstruction(this))
                    }
                }
            }
        }
    }

    /**
     * Network failures are ignored, so no guidance appears.
     */
    override fun onFailure(call: Call<ResponseStringListBean>, t: Throwable) {
    }
}
