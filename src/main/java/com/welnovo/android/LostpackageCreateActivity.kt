/*
 * Runs a screen for filing a lost-package claim: the user enters an order reference, a cashback
 * amount and a remark, and attaches images picked from a gallery screen. Pressing save first sends
 * a check request through chkSave, and only when the server reports no error does a confirmation
 * dialog appear and the full claim get posted with every attached bitmap encoded as Base64 PNG.
 * Attached images live as bitmaps in the inner ImageCreateAdapter, whose first grid cell is always
 * an add tile, so bitmap indexes are one less than adapter positions. When the claim is accepted,
 * the screen sets RESULT_OK for its caller and finishes.
 */
package com.welnovo.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welnovo.android.apisend.SendLostpackage
import com.welnovo.android.apisend.SendLostpackageCheck
import com.welnovo.android.config.Center
import com.welnovo.android.database.UserLogin
import com.welnovo.android.extensions.AppCompatActivityCustomWithPicker
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.network.ApiInterface

import dmax.dialog.SpotsDialog

import id.zelory.compressor.Compressor

import java.io.ByteArrayOutputStream
import java.io.File

import kotlinx.android.synthetic.main.activity_lostpackage_create.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LostpackageCreateActivity : AppCompatActivityCustomWithPicker() {
    /**
     * Spinner dialog shown around both network calls; it is shown and dismissed through doAsync
     * and uiThread so the calls land on the main thread.
     */
    internal var progressDialog: AlertDialog? = null
    private lateinit var mImageCreateAdapter: ImageCreateAdapter
    private var user: UserLogin? = null
    /**
     * Currency suffix text, loaded in onCreate before setupViews reads it for mYuanPostfix.
     */
    private var yuan: String = ""
    /**
     * Holds only the paths from the latest picker result, because it is cleared on each result,
     * while the adapter keeps the bitmaps from every pick.
     */
    private val imagesPathList = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lostpackage_create)
        progressDialog = SpotsDialog.Builder()
            .setContext(this)
            .setTheme(R.style.DialogCustom)
            .build()
        // Center.getLogin may return null, so user stays nullable.
        user = Center.getLogin(this.applicationContext)
        // Must run before setupViews, which copies this value into the postfix label.
        yuan = Center.getResource(this.applicationContext, "cn_currency")
        setupViews()
        setRecycle()
        setupEvent()
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setRecycle() {
        mImageCreateAdapter = ImageCreateAdapter(ArrayList<Bitmap>(), this.applicationContext)
        mRecyclerView.adapter = mImageCreateAdapter
        // Five columns, so the add tile plus four bitmaps fill the first row.
        mRecyclerView.layoutManager = GridLayoutManager(this.applicationContext, 5)
    }

    private fun setupViews() {
        toolbar.title = Center.getResource(this.applicationContext, "lost_package_new")
        mHeader1.text = Center.getResource(this.applicationContext, "detail")
        mOrder.text = Center.getResource(this.applicationContext, "order")
        mRemark.text = Center.getResource(this.applicationContext, "remark")
        mRemarkValue.hint = Center.getResource(this.applicationContext, "remark")
        mCashback.text = Center.getResource(this.applicationContext, "cashback")
        mYuanPostfix.text = yuan
        mHeader2.text = Center.getResource(this.applicationContext, "image_list")
        mSave.text = Center.getResource(applicationContext, "save_button")
    }

    /**
     * Wires the save button to a check, confirm and post sequence, and wires the hint button to an
     * instruction popup.
     */
    fun setupEvent() {
        mSave.setOnClickListener {
            // The lambda below runs only when checkLostpackage answers with a body whose isError
            // is false.
            chkSave {
                Center.confirm(this, Center.getResource(this.applicationContext, "approve_question_desc")) {
                    doAsync {
                        uiThread {
                            progressDialog?.show()
                        }
                    }
                    // Disabled until the request ends so repeated taps cannot post the same claim
                    // twice; each failure path below turns it back on.
                    mSave.isEnabled = false
                    // With no stored login, nothing is sent.
                    Center.getLogin(this.applicationContext)?.let {
                        val data = SendLostpackage(
                            it.userid,
                            mOrderValue.text.toString(),
                            mCashbackValue.text.toString(),
                            mRemarkValue.text.toString(),
                            mImageCreateAdapter.data.filterNotNull().map {
                                ByteArrayOutputStream().let { baos ->
                                    it.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, baos)
                                    // Base64.DEFAULT inserts line breaks into long output, so the
                                    // server receives wrapped text.
                                    Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
                                }
                            })
                        ApiInterface.client.saveLostpackage(data = data)
                            .enqueue(object : Callback<ResponseBean> {
                                // A transport failure re-enables save and hides the spinner, but
                                // shows no message.
                                override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                                    mSave.isEnabled = true
                                    doAsync {
                                        uiThread {
                                            progressDialog?.dismiss()
                                        }
                                    }
                                }

                                override fun onResponse(
                                    call: Call<ResponseBean>,
                                    response: Response<ResponseBean>
                                ) {
                                    doAsync {
                                        uiThread {
                                            progressDialog?.dismiss()
                                        }
                                    }
                                    // Retrofit leaves body() null for non-2xx codes, so those
                                    // responses fall into the run branch below and show the
                                    // generic error.
                                    response.body()?.let { res ->
                                        if (response.isSuccessful) {
                                            // A server-side rejection re-enables save and shows
                                            // the server's message.
                                            if (res.isError) {
                                                mSave.isEnabled = true
                                                Center.showMessage(this@LostpackageCreateActivity, res.message)
                                            } else {
                                                // On success the message gets a callback that sets
                                                // the result and closes this screen.
                                                Center.showMessage(this@LostpackageCreateActivity, res.message, {
                                                    sendDataBackToPreviousActivity()
                                                    finish()
                                                })

                                            }
                                        }
                                    } ?: run {
                                        mSave.isEnabled = true
                                        Center.showMessage(this@LostpackageCreateActivity, "Error call service")
                                    }
                                }
                            })
                    }
                }
            }
        }

        // The view is disabled while the popup is being opened so a double tap cannot open it
        // twice.
        mHint.setOnClickListener { v ->
            v.isEnabled = false
            // Fixed multi-line instruction text passed unchanged to Center.showHowto.
            val message = "\n1. \u0e1e\u0e34\u0e21\u0e1e\u0e4c\u0e0a\u0e37\u0e48\u0e2d\u0e2d\u0e2d\u0e40\u0e14\u0e2d\u0e23\u0e4c\u0e17\u0e35\u0e48\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32\u0e02\u0e32\u0e14\n            \n2. \u0e41\u0e19\u0e1a\u0e20\u0e32\u0e1e\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32\u0e17\u0e35\u0e48\u0e44\u0e14\u0e49\u0e23\u0e31\u0e1a \u0e41\u0e25\u0e30\u0e20\u0e32\u0e1e\u0e16\u0e38\u0e07\u0e17\u0e35\u0e48\u0e43\u0e2a\u0e48\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32\u0e21\u0e32 (\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e41\u0e19\u0e1a\u0e44\u0e14\u0e49\u0e2b\u0e25\u0e32\u0e22\u0e46\u0e23\u0e39\u0e1b\u0e42\u0e14\u0e22\u0e01\u0e14\u0e1a\u0e31\u0e19\u0e17\u0e36\u0e01\u0e17\u0e35\u0e25\u0e30\u0e23\u0e39\u0e1b)\n            \n3. \u0e40\u0e02\u0e35\u0e22\u0e19\u0e23\u0e32\u0e22\u0e25\u0e30\u0e40\u0e2d\u0e35\u0e22\u0e14\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32\u0e17\u0e35\u0e48\u0e44\u0e14\u0e49\u0e23\u0e31\u0e1a\u0e44\u0e21\u0e48\u0e04\u0e23\u0e1a \u0e43\u0e2b\u0e49\u0e16\u0e39\u0e01\u0e15\u0e49\u0e2d\u0e07 \u0e40\u0e0a\u0e48\u0e19\n\n   \u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e17\u0e35\u0e48 1.1 \u0e2a\u0e31\u0e48\u0e07 100 \u0e0a\u0e34\u0e49\u0e19 \u0e44\u0e14\u0e49\u0e23\u0e31\u0e1a 90 \u0e0a\u0e34\u0e49\u0e19 \u0e02\u0e32\u0e14\u0e2a\u0e35\u0e41\u0e14\u0e07 10 \u0e0a\u0e34\u0e49\u0e19 \u0e04\u0e37\u0e19\u0e40\u0e07\u0e34\u0e19 30 \u0e2b\u0e22\u0e27\u0e19\n   \n   \u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e17\u0e35\u0e48 2.3 \u0e44\u0e21\u0e48\u0e44\u0e14\u0e49\u0e23\u0e31\u0e1a\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32 \u0e23\u0e2d\u0e07\u0e40\u0e17\u0e49\u0e32\u0e2a\u0e35\u0e41\u0e14\u0e07 \u0e44\u0e0b\u0e2a\u0e4c 36 \u0e04\u0e37\u0e19\u0e40\u0e07\u0e34\u0e19 20 \u0e2b\u0e22\u0e27\u0e19\n   \n   \u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e17\u0e35\u0e48 3.1 \u0e2a\u0e31\u0e48\u0e07\u0e2a\u0e35\u0e41\u0e14\u0e07\u0e41\u0e25\u0e30\u0e2a\u0e35\u0e14\u0e33 \u0e2d\u0e22\u0e48\u0e32\u0e07\u0e25\u0e30 5 \u0e0a\u0e34\u0e49\u0e19 \u0e44\u0e21\u0e48\u0e44\u0e14\u0e49\u0e23\u0e31\u0e1a\u0e2a\u0e35\u0e41\u0e14\u0e07 2 \u0e0a\u0e34\u0e49\u0e19 \u0e2a\u0e35\u0e14\u0e33 2 \u0e0a\u0e34\u0e49\u0e19 \u0e23\u0e27\u0e21\u0e04\u0e37\u0e19\u0e40\u0e07\u0e34\u0e19 10 \u0e2b\u0e22\u0e27\u0e19\n\n4. \u0e22\u0e2d\u0e14\u0e40\u0e07\u0e34\u0e19\u0e17\u0e35\u0e48\u0e15\u0e49\u0e2d\u0e07\u0e04\u0e37\u0e19 \u0e43\u0e2b\u0e49\u0e43\u0e2a\u0e48\u0e08\u0e33\u0e19\u0e27\u0e19\u0e40\u0e07\u0e34\u0e19\u0e2b\u0e22\u0e27\u0e19\u0e23\u0e27\u0e21\u0e17\u0e31\u0e49\u0e07\u0e2b\u0e21\u0e14\u0e17\u0e35\u0e48\u0e23\u0e49\u0e32\u0e19\u0e15\u0e49\u0e2d\u0e07\u0e04\u0e37\u0e19\u0e19\u0e30\u0e04\u0e30 \n   \u0e25\u0e39\u0e01\u0e04\u0e49\u0e32\u0e01\u0e23\u0e38\u0e13\u0e32\u0e15\u0e23\u0e27\u0e08\u0e2a\u0e2d\u0e1a\u0e04\u0e27\u0e32\u0e21\u0e16\u0e39\u0e01\u0e15\u0e49\u0e2d\u0e07\u0e02\u0e2d\u0e07\u0e40\u0e25\u0e02\u0e17\u0e35\u0e48\u0e2d\u0e2d\u0e40\u0e14\u0e2d\u0e23\u0e4c \n   \u0e08\u0e33\u0e19\u0e27\u0e19\u0e1a\u0e23\u0e23\u0e17\u0e31\u0e14\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32\u0e17\u0e35\u0e48\u0e41\u0e08\u0e49\u0e07\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32\u0e2b\u0e21\u0e14 \n   \u0e41\u0e25\u0e30\u0e22\u0e2d\u0e14\u0e40\u0e07\u0e34\u0e19\u0e43\u0e2b\u0e49\u0e16\u0e39\u0e01\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e48\u0e2d\u0e19\u0e01\u0e14\u0e1a\u0e31\u0e19\u0e17\u0e36\u0e01\u0e19\u0e30\u0e04\u0e30\n   \u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e04\u0e27\u0e32\u0e21\u0e23\u0e27\u0e14\u0e40\u0e23\u0e47\u0e27\u0e43\u0e19\u0e01\u0e32\u0e23\u0e15\u0e34\u0e14\u0e15\u0e48\u0e2d\u0e2a\u0e2d\u0e1a\u0e16\u0e32\u0e21\u0e23\u0e49\u0e32\u0e19\u0e04\u0e49\u0e32\u0e04\u0e48\u0e30\n            "
            Center.showHowto(this, message)
            v.isEnabled = true
        }
    }

    /**
     * Asks the server whether a claim may be filed for the entered order, and calls callback only
     * on a non-error answer.
     */
    fun chkSave(callback: () -> Unit) {
        val data = SendLostpackageCheck(
            Center.getUserIdLogin(this.applicationContext) ?: "0",
            mOrderValue.text.toString()
        )
        doAsync {
            uiThread {
                progressDialog?.show()
            }
        }
        ApiInterface.client.checkLostpackage(data = data)
            .enqueue(object : Callback<ResponseBean> {
                // Unlike the save call, a failure here shows a generic error message.
                override fun onFailure(call: Call<ResponseBean>, t: Throwable) {
                    doAsync {
                        uiThread {
                            progressDialog?.dismiss()
                        }
                    }
                    Center.showMessage(this@LostpackageCreateActivity, "Error call service")
                }

                override fun onResponse(call: Call<ResponseBean>, response: Response<ResponseBean>) {
                    doAsync {
                        uiThread {
                            progressDialog?.dismiss()
                        }
                    }
                    // A null body or a server error means callback is never invoked, so the
                    // confirmation dialog does not open.
                    response.body()?.let { res ->
                        if (response.isSuccessful) {
                            if (res.isError) {
                                Center.showMessage(this@LostpackageCreateActivity, res.message)
                            } else {
                                callback()
                            }
                        }
                    }
                }
            })
    }

    /**
     * Handles the gallery picker result, which arrives as one string extra that holds file paths
     * joined by "|".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            PICKER_CODE -> if (resultCode == Activity.RESULT_OK && data != null) {
                imagesPathList.clear()
                // For example "a.jpg|b.jpg" yields two paths, and each one adds one bitmap.
                val paths = data.getStringExtra("data").split("|")
                paths.forEach {
                    imagesPathList.add(it)
                    val file = File(it)
                    // Compression runs synchronously on the main thread, once per picked file.
                    val bitmap = Compressor(this).compressToBitmap(file)
                    mImageCreateAdapter.data.add(bitmap)
                }
                // A full refresh is used because several bitmaps may have been appended after the
                // add tile.
                mImageCreateAdapter.notifyDataSetChanged()
            }
        }
    }

    internal fun sendDataBackToPreviousActivity() {
        // Returns the activity's current intent as the result data for the caller.
        setResult(Activity.RESULT_OK, intent)
    }

    /**
     * Shows an add tile at position 0 followed by one cell per bitmap in data, which the save step
     * also reads.
     */
    inner class ImageCreateAdapter(val data: MutableList<Bitmap>, val context: Context) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Type codes returned by getItemViewType; VIEW_ADD marks the add tile.
         */
        private val VIEW_ITEM = 1
        private var VIEW_ADD = 0

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ImageHolder) {
                if (holder.itemViewType == VIEW_ITEM) {
                    // Position is shifted by one for the add tile: position 3 shows data[2].
                    val item = data[position - 1]
                    holder.image.setImageBitmap(item)
                    holder.image.alpha = 1f
                    holder.remove.visibility = View.VISIBLE
                    holder.remove.setOnClickListener {
                        // Reads the position at click time, since earlier removals can make the
                        // bound position stale.
                        val curPos = holder.adapterPosition
                        data.removeAt(curPos - 1)
                        notifyItemRemoved(curPos)
                        // Rebinding from the removed position onward refreshes the remaining
                        // cells.
                        notifyItemRangeChanged(curPos, itemCount)
                    }
                } else if (holder.itemViewType == VIEW_ADD) {
                    holder.image.setImageResource(R.drawable.add_new_100)
                    holder.image.alpha = 0.5f
                    holder.remove.visibility = View.GONE
                    holder.image.setOnClickListener {
                        // Assigns the activity's own intent property to the picker intent before
                        // launching it.
                        intent = Intent(this@LostpackageCreateActivity, CustomPhotoGalleryActivity::class.java)
                        // The result comes back in onActivityResult under PICKER_CODE.
                        startActivityForResult(intent, PICKER_CODE)
                    }
                }
            }
        }

        /**
         * Only position 0 is the add tile; every later position is an image.
         */
        override fun getItemViewType(position: Int): Int {
            if (position == 0) {
                return VIEW_ADD
            }
            return VIEW_ITEM
        }

        override fun getItemCount(): Int {
            // The extra item is the add tile, so an empty list still shows one cell.
            return data.size + 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Both view types use the same layout; onBindViewHolder sets the image and remove icon
            // for each.
            val root = LayoutInflater.from(parent.context).inflate(R.layout.list_create_image, parent, false)
            return ImageHolder(root)
        }
    }

    /**
     * Caches the image view and the remove icon; the remove icon is hidden on the add tile.
     */
    class ImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.mAttachment)
        val remove: ImageView = itemView.findViewById(R.id.mRemoveImage)

    }

    companion object {
        /**
         * Request code that onActivityResult matches for picker results.
         */
        const val PICKER_CODE = 1
        const val START_ACTIVITY_REQUEST_CODE = 0
        const val PICK_IMAGE_MULTIPLE = 1
    }
}
