/*
 * Shows one product, taken from the "product" intent extra, as a title, shop name, two prices and
 * an image slider whose slides open a full-screen image viewer. A search box sends its keyword
 * through ApiInterface. A successful result replaces the product, is saved as a recent item, and
 * setViews redraws the screen. The add button opens ModalCartAdd and stays disabled until the
 * modal calls back onClose. When started with a true "spotlight" extra, the first window focus
 * change runs a six-target guided tour. Finishing that tour without skipping opens the same modal.
 */
package com.welnovo.android

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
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
import com.takusemba.spotlight.OnSpotlightStateChangedListener
import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.target.CustomTarget
import com.takusemba.spotlight.target.Target
import com.welnovo.android.apisend.SendProduct
import com.welnovo.android.config.Center
import com.welnovo.android.database.Recent
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.models.Product
import com.welnovo.android.models.ProductBean
import com.welnovo.android.network.ApiInterface
import com.welnovo.android.shape.RoundedRectangle
import dmax.dialog.SpotsDialog
import kotlinx.android.synthetic.main.activity_product.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProductActivity : AppCompatActivityCustom(), ViewPagerEx.OnPageChangeListener, ModalCartAdd.ModalCartAddListener, ImageViewer.OnImageChangeListener, ImageViewer.OnDismissListener {
    /**
     * Index of the slide last selected in the slider, kept up to date by onPageSelected.
     */
    private var current_image = 0
    /**
     * Assigned in the slide click handler before the viewer that reports page changes to
     * onImageChange is built; reading it before any slide click would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var frescoView: View
    /**
     * Product on screen; null when the extra is missing, and replaced by each successful search.
     * Every view fed from it falls back to an empty string.
     */
    private var item: Product? = null
    private var progressDialog: AlertDialog? = null
    /**
     * Assigned only inside the layout callback of setSpotlight; the close buttons' shared listener
     * reads it after that assignment.
     */
    lateinit var spotlight: Spotlight
    /**
     * One-shot flag: set from the intent and cleared on first use, so later focus changes never
     * restart the tour.
     */
    private var isSpotlight = false
    /**
     * Set by the overlay close buttons just before closing, so onEnded can tell a skip from a full
     * run through the tour.
     */
    var isSkip = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product)

        // Must be read before setViews, which fills every view from item.
        item = intent.getParcelableExtra("product")
        if (intent.hasExtra("spotlight")) {
            // Read only when the extra is present, and defaults to false otherwise.
            isSpotlight = intent.getBooleanExtra("spotlight", false)
        }
        progressDialog = SpotsDialog.Builder().setContext(this)
                .setTheme(R.style.DialogCustom)
                .build()
        setViews()
        setEvents()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Non-null here because setSupportActionBar has just installed the toolbar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Runs on every focus gain and loss; setSpotlight itself makes sure the tour starts at
        // most once.
        setSpotlight()
    }

    private fun setSpotlight() {
        if (!isSpotlight) return
        // Cleared before the listener is registered, so a second focus change cannot register
        // another one.
        isSpotlight = false
        // Sizes are read after layout, when the slider and labels have real widths and heights
        // instead of zero.
        this.mSlider.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // The listener removes itself first, so the tour is built once even though
                    // global layout fires repeatedly.
                    mSlider.viewTreeObserver.removeOnGlobalLayoutListener(this)
                } else {
                    mSlider.viewTreeObserver.removeGlobalOnLayoutListener(this)
                }

                val targets = ArrayList<Target>()

                // Screen metrics are passed with each anchor view to Center.getCustomTarget, which
                // builds that target's overlay.
                val displaymetrics = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(displaymetrics)
                val height = mSlider.height
                val width: Int = mSlider.width

                val custom1 = Center.getCustomTarget(layoutInflater, FrameLayout(this@ProductActivity), mSlider, displaymetrics)
                custom1.findViewById<TextView>(R.id.custom_text).text = Center.getResource(applicationContext, "instruction_cart_product")
                // Each target highlights one view, and targets go into the list in this order:
                // slider, title, yuan price, baht price, shop, add button.
                val target1 = CustomTarget.Builder(this@ProductActivity)
                        .setShape(RoundedRectangle(height.toFloat(), width.toFloat(), 25f))
                        .setPoint(mSlider)
                        .setOverlay(custom1)
                        .build()
                targets.add(target1)

                val custom3 = Center.getCustomTarget(layoutInflater, FrameLayout(this@ProductActivity), mTitle, displaymetrics)
                custom3.findViewById<TextView>(R.id.custom_text).text = Center.getResource(applicationContext, "instruction_cart_title")
                val target3 = CustomTarget.Builder(this@ProductActivity)
                        .setShape(RoundedRectangle(mTitle.height.toFloat(), mTitle.width.toFloat(), 25f))
                        .setPoint(mTitle)
                        .setOverlay(custom3)
                        .build()
                targets.add(target3)

                val custom4 = Center.getCustomTarget(layoutInflater, FrameLayout(this@ProductActivity), mYuan, displaymetrics)
                custom4.findViewById<TextView>(R.id.custom_text).text = Center.getResource(applicationContext, "instruction_cart_yuan")
                // Pads the highlight 8 px past the label: a 40 by 120 label gets a 48 by 128 shape
                // with radius 25.
                val target4 = CustomTarget.Builder(this@ProductActivity)
                        .setShape(RoundedRectangle(8 + mYuan.height.toFloat(), mYuan.width.toFloat() + 8, 25f))
                        .setPoint(mYuan)
                        .setOverlay(custom4)
                        .build()
                targets.add(target4)

                val custom5 = Center.getCustomTarget(layoutInflater, FrameLayout(this@ProductActivity), mBaht, displaymetrics)
                custom5.findViewById<TextView>(R.id.custom_text).text = Center.getResource(applicationContext, "instruction_cart_baht")
                val target5 = CustomTarget.Builder(this@ProductActivity)
                        .setShape(RoundedRectangle(8 + mBaht.height.toFloat(), mBaht.width.toFloat() + 8, 25f))
                        .setPoint(mBaht)
                        .setOverlay(custom5)
                        .build()
                targets.add(target5)

                val custom6 = Center.getCustomTarget(layoutInflater, FrameLayout(this@ProductActivity), mShopName, displaymetrics)
                custom6.findViewById<TextView>(R.id.custom_text).text = Center.getResource(applicationContext, "instruction_cart_shop")
                // The shop and add button targets use 16 px of padding and a smaller radius of 20.
                val target6 = CustomTarget.Builder(this@ProductActivity)
                        .setShape(RoundedRectangle(16 + mShopName.height.toFloat(), mShopName.width.toFloat() + 16, 20f))
                        .setPoint(mShopName)
                        .setOverlay(custom6)
                        .build()
                targets.add(target6)

                val custom7 = Center.getCustomTarget(layoutInflater, FrameLayout(this@ProductActivity), mAddCart, displaymetrics)
                custom7.findViewById<TextView>(R.id.custom_text).text = Center.getResource(applicationContext, "instruction_cart_addcart")
                val target7 = CustomTarget.Builder(this@ProductActivity)
                        .setShape(RoundedRectangle(16 + mAddCart.height.toFloat(), mAddCart.width.toFloat() + 16, 20f))
                        .setPoint(mAddCart)
                        .setOverlay(custom7)
                        .build()
                targets.add(target7)

                // send targets to Spotlight
                spotlight = Spotlight.with(this@ProductActivity)
                        .setOverlayColor(R.color.background)
                        .setDuration(50L)
                        .setAnimation(DecelerateInterpolator(2f))
                        .setTargets(targets)
                        .setClosedOnTouchedOutside(true)
                        .setOnSpotlightStateListener(object : OnSpotlightStateChangedListener {
                            override fun onStarted() {
                                // Reset at each start, so a skip in an earlier run cannot suppress
                                // this one.
                                isSkip = false
                            }

                            override fun onEnded() {
                                // A skip ends the tour without opening the modal.
                                if (isSkip) return
                                // Mirrors a manual tap on the add button: disabled until
                                // ModalCartAdd calls onClose.
                                mAddCart.isEnabled = false
                                val modalCartAdd = ModalCartAdd()
                                modalCartAdd.isSpotlight = false
                                modalCartAdd.product = item
                                modalCartAdd.show(supportFragmentManager, modalCartAdd.tag)
                            }
                        })

                // start spotlight
                spotlight.start()
                // One listener is shared by all six close buttons. isSkip must be set before
                // closeSpotlight so that onEnded sees it.
                val onClick = View.OnClickListener {
                    isSkip = true
                    spotlight.closeSpotlight()
                }
                custom1.findViewById<Button>(R.id.close_spotlight).setOnClickListener(onClick)
                custom3.findViewById<Button>(R.id.close_spotlight).setOnClickListener(onClick)
                custom4.findViewById<Button>(R.id.close_spotlight).setOnClickListener(onClick)
                custom5.findViewById<Button>(R.id.close_spotlight).setOnClickListener(onClick)
                custom6.findViewById<Button>(R.id.close_spotlight).setOnClickListener(onClick)
                custom7.findViewById<Button>(R.id.close_spotlight).setOnClickListener(onClick)
            }

        })
    }

    private fun setEvents() {
        mViewItem.setOnClickListener {
            // A null URL returns from the lambda, so nothing is launched. Otherwise the link opens
            // in whatever app handles ACTION_VIEW.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(item?.url ?: return@setOnClickListener))
            startActivityForResult(intent, 99)
        }

        mAddCart.setOnClickListener {
            // Disabled so repeated taps cannot stack modals; onClose re-enables it.
            mAddCart.isEnabled = false
            val modalCartAdd = ModalCartAdd()
            modalCartAdd.product = item
            modalCartAdd.show(supportFragmentManager, modalCartAdd.tag)
        }

        calc_clear_txt_Prise.setOnClickListener {
            txtSearch.text.clear()
        }

        // Any editor action starts a search, and returning true consumes the event.
        txtSearch.setOnEditorActionListener { _, _, _ -> loadProduct()
            true
        }

        mButtonSearch.setOnClickListener {
            loadProduct()
        }
    }

    /**
     * Safe to call again after a search: the slider is cleared before slides are added. A null
     * price renders as the label followed by a space.
     */
    @SuppressLint("SetTextI18n")
    fun setViews() {
        toolbar.title = item?.product_name ?: ""
        mViewItem.text = Center.getResource(applicationContext, "view_this_item")
        mAddCart.text = Center.getResource(applicationContext, "add_to_list")
        txtSearch.hint = Center.getResource(applicationContext, "put_link")
        mTitle.text = item?.product_name ?: ""
        mShopName.text = Center.getResource(applicationContext, "shop_name") + " " + (item?.shop_name ?: "")
        mYuan.text = Center.getResource(applicationContext, "cn_currency") + " " + (item?.newprice ?: "")
        mBaht.text = Center.getResource(applicationContext, "thai_currency") + " " + (item?.price_th ?: "")
        // Without this, each redraw after a search would append the new images to the old ones.
        mSlider.removeAllSliders()
        // One slide per external image URL; a null list leaves the slider empty.
        item?.external_image?.forEach {
            val textSliderView = DefaultSliderView(this)
            val img = Center.adjustUrlImage(it)
            textSliderView
                    .image(img)
                    .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                    .setOnSliderClickListener(object : BaseSliderView.OnSliderClickListener {
                        override fun onSliderClick(slider: BaseSliderView?) {
                            // Fresco is initialised on each click, before the ImageViewer that
                            // loads images through it is built.
                            val config = ImagePipelineConfig.newBuilder(slider!!.context)
                                    .setProgressiveJpegConfig(SimpleProgressiveJpegConfig())
                                    .setResizeAndRotateEnabledForNetwork(true)
                                    .setDownsampleEnabled(true)
                                    .build()
                            Fresco.initialize(slider.context, config)
                            // Null adjusted URLs become empty strings, so the list has as many
                            // entries as external_image and viewer positions match slider
                            // positions.
                            val images = item?.external_image?.let { availableImages ->
                                availableImages.map { imgURL -> Center.adjustUrlImage(imgURL) ?: "" }
                            } ?: listOf()
                            frescoView = ImageOverlayView(slider.context)
                            // Shows the total count, for example 5 for five images; onImageChange
                            // fills the current page number.
                            frescoView.findViewById<TextView>(R.id.chapNum).text = images.size.toString()
                            ImageViewer.Builder(slider.context, images)
                                    .hideStatusBar(false)
                                    .setOverlayView(frescoView)
                                    .setImageChangeListener(this@ProductActivity)
                                    .setOnDismissListener(this@ProductActivity)
                                    .setStartPosition(mSlider.currentPosition)
                                    .show()
                        }
                    })

            textSliderView.bundle(Bundle())
            // Keeps the URL as it was before Center.adjustUrlImage in the slide's bundle under
            // "extra".
            textSliderView.bundle.putString("extra", it)
            mSlider.addSlider(textSliderView)
        }
        mSlider.setPresetTransformer(SliderLayout.Transformer.Default)
        mSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom)
        // Slides auto-advance every 4000 ms.
        mSlider.setDuration(4000)
        mSlider.addOnPageChangeListener(this)
    }

    override fun onPageSelected(position: Int) {
        current_image = position
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    @SuppressLint("SetTextI18n")
    override fun onImageChange(position: Int) {
        // Viewer positions start at 0, so the first image shows "1": with five images, the overlay
        // reads 1 through 5 against a total of 5.
        frescoView.findViewById<TextView>(R.id.pageNum).text = (position + 1).toString()
    }

    override fun onDismiss() {
    }

    fun loadProduct() {
        // Posts the dialog to the UI thread, because the Retrofit callbacks below also dismiss it
        // this way.
        doAsync {
            uiThread {
                progressDialog?.show()
            }
        }
        // Raw field text, sent as is even when empty.
        val keyword = txtSearch.text.toString()
        val params = SendProduct(keyword)
        ApiInterface.getClient().getProduct(data = params).enqueue(object : Callback<ProductBean> {
            override fun onFailure(call: Call<ProductBean>, t: Throwable) {
                doAsync {
                    uiThread {
                        // Dismissed on failure too, so the dialog cannot stay up. The error is
                        // only logged and nothing is shown to the user.
                        progressDialog?.dismiss()
                    }
                }
                Log.e("feed_network", t.message.toString())
            }

            override fun onResponse(call: Call<ProductBean>, response: Response<ProductBean>) {
                val body = response.body()
                doAsync {
                    uiThread {
                        // Dismissed before the body is examined, so every response closes the
                        // dialog, including error responses.
                        progressDialog?.dismiss()
                    }
                }
                // A null body or an unsuccessful status leaves the current product on screen with
                // no message.
                if (body != null) {
                    if (response.isSuccessful) {
                        // A server-side error flag shows the returned message and keeps the
                        // current product.
                        if (body.isError) {
                            Center.showMessage(this@ProductActivity, body.message)
                        } else {
                            item = body.obj
                            // The first field of Recent is an empty string. The Thai price is
                            // converted to a string, and null text fields become empty strings.
                            val recent = Recent("",
                                    body.obj.product_name ?: "",
                                    body.obj.url ?: "",
                                    body.obj.main_image ?: "",
                                    body.obj.price ?: "",
                                    body.obj.price_th?.toString() ?: "")
                            Center.saveRecent(applicationContext, recent)
                            // Redraws the title, prices and slider from the new item.
                            setViews()
                        }
                    }
                }
            }
        })
    }

    override fun afterSave() {
        // Called by ModalCartAdd after a save, and opens the cart screen with request code 99.
        startActivityForResult(Intent(applicationContext, CartActivity::class.java), 99)
    }

    override fun onClose() {
        hideKeyboard(this)
        // Undoes the disabling done before the modal opened, from either the add button or the end
        // of the tour.
        mAddCart.isEnabled = true
    }
}
