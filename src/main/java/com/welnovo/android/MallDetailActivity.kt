/*
 * Shows one mall product. onCreate reads the "id" extra and calls loadProduct, which fetches the
 * detail through Retrofit; a successful, non-error reply stores the bean and its obj, and setViews
 * then fills the toolbar, texts, WebView and a one-slide image slider. Tapping the slide opens a
 * full-screen Fresco viewer whose overlay page counter onImageChange updates. The Buy button
 * disables itself and opens ModalMallAdd with the stored bean; the modal calls back onClose to
 * re-enable it and afterSave to reload and open payment.
 */
package com.welnovo.android

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.daimajia.slider.library.SliderLayout
import com.daimajia.slider.library.SliderTypes.BaseSliderView
import com.daimajia.slider.library.SliderTypes.DefaultSliderView
import com.daimajia.slider.library.Tricks.ViewPagerEx
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.decoder.SimpleProgressiveJpegConfig
import com.stfalcon.frescoimageviewer.ImageViewer
import com.welnovo.android.config.Center
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.models.MallDetail
import com.welnovo.android.models.MallDetailBean
import com.welnovo.android.network.ApiInterface
import dmax.dialog.SpotsDialog
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MallDetailActivity : AppCompatActivityCustom(), ViewPagerEx.OnPageChangeListener, ModalMallAdd.ModalMallAddListener, ImageViewer.OnImageChangeListener, ImageViewer.OnDismissListener {

    /**
     * Spinner shown at the start of loadProduct and dismissed in both Retrofit callbacks.
     */
    private var progressDialog: AlertDialog? = null
    
    /**
     * Product id from the launching intent, sent to getMallDetail on every load, including the
     * reload in afterSave.
     */
    private var id: String = ""

    /**
     * Both stay null until a successful, non-error response arrives; mallDetail is the obj of
     * item.
     */
    private var mallDetail: MallDetail? = null
    private var item: MallDetailBean? = null

    /**
     * Slider page index, kept up to date by onPageSelected.
     */
    private var current_image: Int = 0

    /**
     * Assigned only inside the slide click handler, before the viewer that calls onImageChange is
     * shown.
     */
    private lateinit var frescoView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mall_detail)

        id = intent.getStringExtra("id")

        progressDialog = SpotsDialog.Builder().setContext(this).setTheme(R.style.DialogCustom).build()

        setEvents()

        // The request is asynchronous, so setViews runs later from the callback, after the toolbar
        // below is already installed.
        loadProduct()

        val toolbar =  findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setEvents(){
        findViewById<Button>(R.id.mBuy).setOnClickListener {
            // Stays disabled so the modal cannot be opened twice; only onClose enables it again.
            it.isEnabled = false
            val buyDialog = ModalMallAdd()
            buyDialog.product = item
            buyDialog.show(supportFragmentManager, buyDialog.tag)
        }
    }

    fun setViews(){
        val toolbar =  findViewById<Toolbar>(R.id.toolbar)
        // Name falls back to empty but code is appended as is, so name "Rice" and code "A1" give
        // "Rice (A1)".
        toolbar.title = (mallDetail?.name?:"") + " (" + mallDetail?.code + ")"

        findViewById<Button>(R.id.mBuy).text = Center.getResource(applicationContext, "buy_mall")
        findViewById<TextView>(R.id.mTitle).text = mallDetail?.name?:""
        // A missing price shows as "0.0" after the currency text.
        findViewById<TextView>(R.id.mBaht).text = Center.getResource(applicationContext, "thai_currency") + " " + (mallDetail?.range_price?:"0.0")
        findViewById<TextView>(R.id.mDesc).text = mallDetail?.desc?:""

        // fromHtml parses the detail markup and toString keeps only its text, which is then loaded
        // into the WebView; API 24 and up need the mode flag.
        val detail: String
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            detail = Html.fromHtml(mallDetail?.detail, Html.FROM_HTML_MODE_LEGACY).toString()
        } else {
            detail = Html.fromHtml(mallDetail?.detail).toString()
        }

        findViewById<WebView>(R.id.mWebView).loadDataWithBaseURL(null, detail, "text/html; charset=utf-8", "UTF-8", null)
        findViewById<WebView>(R.id.mWebView).setPadding(0, 0, 0, 0)
        // Pinch zoom works while the on-screen zoom buttons stay hidden.
        findViewById<WebView>(R.id.mWebView).settings.setSupportZoom(true)
        findViewById<WebView>(R.id.mWebView).settings.displayZoomControls = false
        findViewById<WebView>(R.id.mWebView).settings.builtInZoomControls = true

        // slider image
        findViewById<SliderLayout>(R.id.mSlider).removeAllSliders()

        // Falls back to an empty URL when adjustUrlImage returns null.
        val image = Center.adjustUrlImage(mallDetail?.path_image)?:""

        val textSliderView = DefaultSliderView(this@MallDetailActivity)
        textSliderView
                .image(image)
                .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                .setOnSliderClickListener {
                    // Fresco is configured and initialized on every tap, right before the viewer
                    // needs it, with progressive JPEG decoding and downsampling.
                    val config = ImagePipelineConfig
                            .newBuilder(it.context)
                            .setProgressiveJpegConfig(SimpleProgressiveJpegConfig())
                            .setResizeAndRotateEnabledForNetwork(true)
                            .setDownsampleEnabled(true)
                            .build()

                    Fresco.initialize(it.context, config)

                    // The list holds one image, so the total shown in chapNum is "1".
                    val images = arrayListOf(image)
                    frescoView = ImageOverlayView(it.context)
                    val chapNum = frescoView.findViewById<TextView>(R.id.chapNum)
                    chapNum.text = images.size.toString()
                    ImageViewer.Builder(it.context, images)
                            .hideStatusBar(false)
                            .setOverlayView(frescoView)
                            .setImageChangeListener(this@MallDetailActivity)
                            .setOnDismissListener(this@MallDetailActivity)
                            .setStartPosition(findViewById<SliderLayout>(R.id.mSlider).currentPosition)
                            .show()
                }

        // The slide's bundle carries the image URL under "extra".
        textSliderView.bundle(Bundle())
        textSliderView.bundle.putString("extra", image)

        findViewById<SliderLayout>(R.id.mSlider).addSlider(textSliderView)

        findViewById<SliderLayout>(R.id.mSlider).setPresetTransformer(SliderLayout.Transformer.Default)
        findViewById<SliderLayout>(R.id.mSlider).setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom)
        // Slides change every 4000 ms.
        findViewById<SliderLayout>(R.id.mSlider).setDuration(4000)
        // Registers this activity so onPageSelected tracks the current page.
        findViewById<SliderLayout>(R.id.mSlider).addOnPageChangeListener(this)

    }

    /**
     * Viewer positions start at 0, so position 0 shows "1".
     */
    override fun onImageChange(position: Int) {
        val pageNum = frescoView.findViewById<TextView>(R.id.pageNum)
        pageNum.text = (position + 1).toString()
    }
    override fun onDismiss() {

    }

    fun loadProduct(){
        // Posts the show call to the main thread.
        doAsync { uiThread { progressDialog?.show() } }

        ApiInterface.getClient()
                .getMallDetail(id = id)
                .enqueue(object: Callback<MallDetailBean> {
                    override fun onResponse(call: Call<MallDetailBean>, response: Response<MallDetailBean>) {
                        val body = response.body()

                        // The spinner clears on any HTTP reply, before the body is checked.
                        doAsync { uiThread { progressDialog?.dismiss() } }

                        // An unsuccessful status or empty body leaves the screen as it was.
                        if (body != null && response.isSuccessful) {
                            if(body.isError){
                                // On a reported error only the message is shown and the stored
                                // fields are unchanged.
                                Center.showMessage(this@MallDetailActivity, body.message)
                            }else{
                                this@MallDetailActivity.item = body
                                this@MallDetailActivity.mallDetail = body.obj
                                setViews()
                            }
                        }
                    }

                    override fun onFailure(call: Call<MallDetailBean>, t: Throwable) {
                        doAsync { uiThread { progressDialog?.dismiss() } }

                        // Network failures are only logged under the tag "feed_network".
                        Log.e("feed_network", t.message.toString())
                    }
                })
    }

    override fun onPageSelected(position: Int) {
        current_image = position
    }

    /**
     * After the modal saves, the product is reloaded, and setViews rebuilds the views, while
     * PaymentActivity opens with request code 99.
     */
    override fun afterSave() {
        loadProduct()
        startActivityForResult(Intent(this, PaymentActivity::class.java), 99)
    }

    /**
     * Hides the keyboard left by the modal and re-enables Buy.
     */
    override fun onClose() {
        hideKeyboard(this)
        findViewById<Button>(R.id.mBuy).isEnabled = true
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * The cart action view and its inner button both open CartActivity, and the cash item opens
     * BalanceActivity, all with request code 99.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_appbar, menu)

        val cartItem = menu.findItem(R.id.action_cart)
        val cashItem = menu.findItem(R.id.action_cash)

        val button = cartItem.actionView.findViewById<Button>(R.id.action_button)
        val badge = cartItem.actionView.findViewById<TextView>(R.id.cart_badge)

        cartItem.actionView.setOnClickListener(View.OnClickListener {
            val intent = Intent(this, CartActivity::class.java)
            startActivityForResult(intent, 99)
        })

        cashItem.setOnMenuItemClickListener {
            val intent = Intent(this, BalanceActivity::class.java)
            startActivityForResult(intent, 99)

            true
        }

        button.setOnClickListener {
            val intent = Intent(this, CartActivity::class.java)
            startActivityForResult(intent, 99)
        }

        // Title is the currency text, a space, then Center.cash().
        cashItem.title = Center.getResource(applicationContext, "thai_currency") + " " + Center.cash()

        // A zero cart count hides the badge; any other count is shown as text.
        if(Center.cart() == 0){
            badge.text = ""
            badge.visibility = View.GONE
        }else{
            badge.text = Center.cart().toString()
            badge.visibility = View.VISIBLE
        }

        // The cart entry shows only when checkPermission("order") returns true.
        cartItem.isVisible = Center.checkPermission("order")

        return true
    }
}
