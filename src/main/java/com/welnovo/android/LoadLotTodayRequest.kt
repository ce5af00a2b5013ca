/*
 * Requests the lot-today data through the shared Retrofit client and fills three colored cards in
 * the fragment's view from the reply. The call is enqueued, so the callbacks run later. Both
 * callbacks dismiss the progress dialog by posting to the UI thread through doAsync. A non-null
 * body on a successful response fills each card in turn: the card is hidden when its text is empty
 * and shown otherwise, and then its text and background color are set from the paired str and
 * color fields.
 */
package com.welnovo.android

import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.welnovo.android.config.Center
import com.welnovo.android.models.LotTodayBean
import com.welnovo.android.network.ApiInterface
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoadLotTodayRequest(val fragment: MenuFragment): (AnkoAsyncContext<MenuFragment>) -> Unit {
    override fun invoke(p1: AnkoAsyncContext<MenuFragment>) {
        ApiInterface.client.getLotToday().enqueue(object : Callback<LotTodayBean> {
            override fun onFailure(call: Call<LotTodayBean>, t: Throwable) {
                // A failed call is logged, and the progress dialog is dismissed as for a response.
                doAsync {
                    uiThread {
                        fragment.progressDialog?.dismiss()
                    }
                }
                // t.message can be null, and toString turns that into the text "null", so Log.e
                // always receives a string.
                Log.e("feed_network", t.message.toString())
            }

            override fun onResponse(call: Call<LotTodayBean>, response: Response<LotTodayBean>) {
                // The body is read before the dismissal is posted. A null body, as for an error
                // response, leaves every card unchanged.
                val dataNetwork = response.body()
                doAsync {
                    uiThread {
                        fragment.progressDialog?.dismiss()
                    }
                }

                if (dataNetwork != null) {
                    // A non-2xx code skips all view updates, but the dialog has already been
                    // dismissed above.
                    if (response.isSuccessful) {
                        // Nothing is filled once the fragment's view is gone.
                        fragment.view ?: return
                        val bg_lot_today: CardView = fragment.view!!.findViewById(R.id.list_lot_today)
                        // An empty str hides the first card and any other value shows it. For
                        // example, "" gives GONE and "A12" gives VISIBLE. The yellow and green
                        // cards follow str2 and str3 in the same way.
                        bg_lot_today.visibility = if (dataNetwork.str == "") View.GONE else View.VISIBLE
                        val bg_lot_today_yellow: CardView = fragment.view!!.findViewById(R.id.list_lot_today_yellow)
                        bg_lot_today_yellow.visibility = if (dataNetwork.str2 == "") View.GONE else View.VISIBLE
                        val bg_lot_today_green: CardView = fragment.view!!.findViewById(R.id.list_lot_today_green)
                        bg_lot_today_green.visibility = if (dataNetwork.str3 == "") View.GONE else View.VISIBLE

                        // The error flag only adds a message; the cards below are still filled
                        // from the same body.
                        if (dataNetwork.isError) {
                            Center.showMessage(fragment.activity!!, dataNetwork.message)
                        }


                        val txt_lot_today: TextView = fragment.view!!.findViewById(R.id.txt_lot)
                        txt_lot_today.text = dataNetwork.str

                        val bg_lot_today_ld: LinearLayout = fragment.view!!.findViewById(R.id.bg_lot_today)
                        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and
                        // throws IllegalArgumentException for anything else. A throw here stops
                        // the yellow and green cards from being filled.
                        bg_lot_today_ld.setBackgroundColor(Color.parseColor(dataNetwork.color))

                        val bg_lot_today_yellow_txt_lot: TextView = fragment.view!!.findViewById(R.id.txt_yellow)
                        bg_lot_today_yellow_txt_lot.text = dataNetwork.str2

                        val bg_lot_today_yellow_ld: LinearLayout = fragment.view!!.findViewById(R.id.bg_yellow)
                        bg_lot_today_yellow_ld.setBackgroundColor(Color.parseColor(dataNetwork.color2))


                        val txt_lot_today_green: TextView = fragment.view!!.findViewById(R.id.txt_green)
                        txt_lot_today_green.text = dataNetwork.str3

                        val bg_lot_today_green_ld: LinearLayout = fragment.view!!.findViewById(R.id.bg_green)
                        bg_lot_today_green_ld.setBackgroundColor(Color.parseColor(dataNetwork.color3))

                    }
                }
            }
        })
    }
}
