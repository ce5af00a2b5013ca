/*
 * Declares the app's HTTP API as a Retrofit service interface and supplies a shared factory that
 * turns it into a working client. The companion object builds one Retrofit instance on first use,
 * on top of an OkHttp client and two body converters, and every caller goes through getClient() or
 * client. Each endpoint method only builds a Call; nothing reaches the network until the caller
 * runs execute() or enqueue() on it. Most paths start with a language segment whose default is
 * read from Center.lang each time a method is called, so a language change applies to the next
 * request built.
 */
package com.welnovo.android.network

import com.welnovo.android.apisend.SendAlipay
import com.welnovo.android.apisend.SendCart
import com.welnovo.android.apisend.SendExample
import com.welnovo.android.apisend.SendGoodconfirm
import com.welnovo.android.apisend.SendId
import com.welnovo.android.apisend.SendIdAndUser
import com.welnovo.android.apisend.SendIdAndUserPassword
import com.welnovo.android.apisend.SendListIdAndUser
import com.welnovo.android.apisend.SendLogin
import com.welnovo.android.apisend.SendLoginPage
import com.welnovo.android.apisend.SendLoginWithToken
import com.welnovo.android.apisend.SendLostpackage
import com.welnovo.android.apisend.SendLostpackageCancel
import com.welnovo.android.apisend.SendLostpackageCheck
import com.welnovo.android.apisend.SendMall
import com.welnovo.android.apisend.SendOrderPayment
import com.welnovo.android.apisend.SendOrderQuote
import com.welnovo.android.apisend.SendPasswordCheck
import com.welnovo.android.apisend.SendPayment
import com.welnovo.android.apisend.SendPaymentCreate
import com.welnovo.android.apisend.SendProduct
import com.welnovo.android.apisend.SendQuote
import com.welnovo.android.apisend.SendReceipt
import com.welnovo.android.apisend.SendRefillCancel
import com.welnovo.android.apisend.SendRefillSave
import com.welnovo.android.apisend.SendRegister
import com.welnovo.android.apisend.SendRemark
import com.welnovo.android.apisend.SendSearch
import com.welnovo.android.apisend.SendSearchWithAuth
import com.welnovo.android.apisend.SendShippingTypePrice
import com.welnovo.android.apisend.SendShopback
import com.welnovo.android.apisend.SendTaobao
import com.welnovo.android.apisend.SendTaobaoCalculator
import com.welnovo.android.apisend.SendToken
import com.welnovo.android.apisend.SendTrackingSave
import com.welnovo.android.apisend.SendTransfer
import com.welnovo.android.apisend.SendUser
import com.welnovo.android.apisend.SendUserAddress
import com.welnovo.android.apisend.SendUserPin
import com.welnovo.android.apisend.SendUserSave
import com.welnovo.android.apisend.SendUsername
import com.welnovo.android.apisend.SendWithDraw
import com.welnovo.android.apisend.SendWithdrawBank
import com.welnovo.android.apisend.Sendcheckout
import com.welnovo.android.apisend.Sendcraftqc
import com.welnovo.android.config.Center
import com.welnovo.android.models.AlipayBean
import com.welnovo.android.models.BalanceBean
import com.welnovo.android.models.BalanceTypeBean
import com.welnovo.android.models.BankBean
import com.welnovo.android.models.BankWithdrawBean
import com.welnovo.android.models.CartBean
import com.welnovo.android.models.DashboardBean
import com.welnovo.android.models.ExportBean
import com.welnovo.android.models.ExportDetailBean
import com.welnovo.android.models.Goodbean
import com.welnovo.android.models.LineNotifyBean
import com.welnovo.android.models.LoginBean
import com.welnovo.android.models.LostpackageBean
import com.welnovo.android.models.LotTodayBean
import com.welnovo.android.models.MallBean
import com.welnovo.android.models.MallDetailBean
import com.welnovo.android.models.NoticeBean
import com.welnovo.android.models.NotificationBean
import com.welnovo.android.models.OrderBean
import com.welnovo.android.models.OrderDetailBean
import com.welnovo.android.models.PaymentBean
import com.welnovo.android.models.PaymentCreateBean
import com.welnovo.android.models.PointBean
import com.welnovo.android.models.ProductBean
import com.welnovo.android.models.ProductTypeBean
import com.welnovo.android.models.ReceiptBean
import com.welnovo.android.models.RefillBean
import com.welnovo.android.models.RefillDetailBean
import com.welnovo.android.models.ResourceBean
import com.welnovo.android.models.ResponseBean
import com.welnovo.android.models.ResponseIntBean
import com.welnovo.android.models.ResponseStringBean
import com.welnovo.android.models.ResponseStringListBean
import com.welnovo.android.models.SenderTypeBean
import com.welnovo.android.models.SettingBean
import com.welnovo.android.models.SettingsBean
import com.welnovo.android.models.ShippingTypeBean
import com.welnovo.android.models.ShippingTypePriceBean
import com.welnovo.android.models.ShopbackBean
import com.welnovo.android.models.TaobaoBean
import com.welnovo.android.models.TaobaoCalculatorBean
import com.welnovo.android.models.TrackingBean
import com.welnovo.android.models.TrackingcreateBean
import com.welnovo.android.models.TransferBean
import com.welnovo.android.models.UserAddressBean
import com.welnovo.android.models.UserRoleBean
import com.welnovo.android.models.UserShippingBean
import com.welnovo.android.models.UsertypeBean

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Tag

/**
 * Retrofit turns each abstract method into an HTTP call from its annotations. Relative paths such
 * as "{lang}/user" resolve against BASE_URL, so if the lang string is "en" the request goes to the
 * base plus "en/user". Path values are URL-encoded, so a "/" inside a user value becomes %2F
 * rather than a new segment. Because lang comes first and has a default, Kotlin callers pass the
 * later arguments by name, for example getOrder(user = u, data = s). Java callers get no defaults
 * and must pass lang explicitly.
 */
interface ApiInterface {

    /**
     * The companion is named Factory, so from Java the shared client is reached as
     * ApiInterface.Factory.client() or ApiInterface.Factory.getClient().
     */
    companion object Factory {

        // The system property "welnovo.baseUrl" points the app at another backend, such as a local one.
        private val BASE_URL = System.getProperty("welnovo.baseUrl") ?: "https://apps.shipping-service.example/"
        /**
         * Holds the single Retrofit instance once getClient() has built it. It stays null until
         * the first call, and nothing in this file resets it, so later calls reuse the same base
         * URL, converters and OkHttp client.
         */
        private var retrofit: Retrofit? = null

        /**
         * Returns a fresh builder each time, but getClient() calls it only while retrofit is still
         * null, so in practice one OkHttp client is built. Its interceptor hands every request on
         * unchanged. Only the read timeout is set here; connect and write timeouts keep OkHttp's
         * defaults.
         */
        private fun getHttpBuilder(): OkHttpClient.Builder {
            return OkHttpClient.Builder()
                .addInterceptor(Interceptor { chain -> chain.proceed(chain.request()) })
                .readTimeout(30, TimeUnit.SECONDS)
        }

        /**
         * Builds Retrofit lazily on the first call. After that, every call returns a proxy created
         * from that same instance, so all proxies share one connection pool and one set of
         * converters.
         */
        fun getClient(): ApiInterface {
            // The null check is the only guard, so the first call that gets here decides the
            // configuration for the rest of the process.
            if (retrofit == null) {
                // Converter order matters. Retrofit asks each factory in turn and uses the first
                // one that accepts the type. The scalars factory only takes String, primitive and
                // boxed types, so getExample's Call<String> gets the raw body text. Every bean
                // type falls through to Gson. If Gson came first it would claim String as well and
                // try to parse that body as JSON.
                retrofit = Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(getHttpBuilder().build())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
            }
            // create() is called again on every request for a client, so each caller gets its own
            // proxy object. The underlying Retrofit and OkHttp instances are still shared.
            return retrofit!!.create(ApiInterface::class.java)
        }

        val client: ApiInterface
            @JvmName("client") get() = getClient()

    }

    /**
     * Sends a SendUsername body and reads the reply as the same LoginBean type that getLogin
     * returns.
     */
    @POST("{lang}/user")
    fun getUser(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendUsername
    ): Call<LoginBean>

    /**
     * The explicit Content-Type header replaces the media type the Gson converter would otherwise
     * attach to the body. So this request goes out as plain application/json, with no charset
     * parameter.
     */
    @Headers("Content-Type: application/json")
    @POST("{lang}/login/android")
    fun getLogin(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendLoginWithToken
    ): Call<LoginBean>

    /**
     * Has no language segment: the setting key alone forms the path, for example "setting/abc" for
     * key "abc".
     */
    @GET("setting/{key}")
    fun getSetting(
        @Path("key") key: String
    ): Call<SettingBean>

    /**
     * A POST that carries only the lang path value and no request body.
     */
    @POST("{lang}/resource")
    fun getResource(
        @Path("lang") lang: String = Center.lang.toString()
    ): Call<ResourceBean>

    /**
     * Takes the same SendUsername body as getUser but replies with the generic ResponseBean.
     */
    @POST("{lang}/lostpassword")
    fun getLostpassword(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendUsername
    ): Call<ResponseBean>

    //order
    @POST("{lang}/order/user/{user}")
    fun getOrder(
        @Path("lang") lang: String = Center.lang.toString(),
        @Path("user") user: String,
        @Body data: SendSearch
    ): Call<OrderBean>

    /**
     * Fetches one order by its id in the path. The id string is inserted verbatim after encoding,
     * so an empty id yields a path ending in "detail/".
     */
    @GET("{lang}/order/detail/{orderid}")
    fun getOrderDetail(
        @Path("lang") lang: String = Center.lang.toString(),
        @Path("orderid") orderid: String
    ): Call<OrderDetailBean>

    /**
     * Balance lookups across the app (order, payment, shop cashback, taobao, alipay, lost package,
     * transfer) all decode into the shared BalanceBean. This one carries its id in the path rather
     * than in a body.
     */
    @GET("{lang}/order/balance/{id}")
    fun getOrderBalance(
        @Path("lang") lang: String = Center.lang.toString(),
        @Path("id") id: String
    ): Call<BalanceBean>

    /**
     * The order id and user travel together in a SendIdAndUser body, not in the path.
     */
    @POST("{lang}/order/cancel")
    fun cancelOrder(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendIdAndUser
    ): Call<ResponseBean>

    /**
     * Although named get, this posts a SendOrderPayment body and receives the generic
     * ResponseBean, not a payment model.
     */
    @POST("{lang}/order/payment")
    fun getOrderPayment(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendOrderPayment
    ): Call<ResponseBean>

    /**
     * Posts a SendOrderQuote body to the order quote save route. Only the generic ResponseBean
     * comes back.
     */
    @POST("{lang}/order/quote/save")
    fun saveOrderQuote(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendOrderQuote
    ): Call<ResponseBean>

    //payment
    @POST("{lang}/payment/user/{user}")
    fun getPayment(
        @Path("lang") lang: String = Center.lang.toString(),
        @Path("user") user: String,
        @Body data: SendPayment
    ): Call<PaymentBean>

    /**
     * Despite the name, the path is the payment detail route. It combines the id in the path with
     * a SendUser body.
     */
    @POST("{lang}/payment/detail/{id}")
    fun getExportDetail(
        @Path("lang") lang: String = Center.lang.toString(),
        @Path("id") id: String,
        @Body data: SendUser
    ): Call<ExportDetailBean>

    /**
     * Unlike most save calls, this returns a dedicated PaymentCreateBean rather than the generic
     * ResponseBean.
     */
    @POST("{lang}/payment/create")
    fun savePayment(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendPaymentCreate
    ): Call<PaymentCreateBean>

    /**
     * Same shape as getOrderBalance: a GET with the id in the path, under the payment route.
     */
    @GET("{lang}/payment/balance/{id}")
    fun getPaymentBalance(
        @Path("lang") lang: String = Center.lang.toString(),
        @Path("id") id: String
    ): Call<BalanceBean>

    /**
     * Posts to the tracking quote route even though the method sits among the payment calls.
     */
    @POST("{lang}/tracking/quote")
    fun savePaymentQuote(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendQuote
    ): Call<ResponseBean>

    /**
     * The only method here that returns Call<String>. The scalars converter delivers the body as
     * raw text instead of a parsed model.
     */
    @POST("{lang}/payment/view_example")
    fun getExample(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendExample
    ): Call<String>

    //mall
    @POST("{lang}/mall/search")
    fun getMall(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendSearch
    ): Call<MallBean>

    @GET("{lang}/mall/detail/{id}")
    fun getMallDetail(
        @Path("lang") lang: String = Center.lang.toString(),
        @Path("id") id: String = Center.lang.toString()
    ): Call<MallDetailBean>

    /**
     * Shares the SendMall body type with saveMall below, so one object can be posted to the check
     * route and then the save route.
     */
    @POST("{lang}/mall/check")
    fun checkSaveMall(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendMall
    ): Call<ResponseBean>

    /**
     * Same body type as checkSaveMall, posted to the save route instead.
     */
    @POST("{lang}/mall/save")
    fun saveMall(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendMall
    ): Call<ResponseBean>

    //shippingType
    @GET("{lang}/shipping_type")
    fun getShippingType(
        @Path("lang") lang: String = Center.lang.toString()
    ): Call<ShippingTypeBean>

    /**
     * Posts a SendShippingTypePrice body under the payment route and decodes the reply into
     * ShippingTypePriceBean.
     */
    @POST("{lang}/payment/shippingtypeprice")
    fun getShippingTypePrice(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendShippingTypePrice
    ): Call<ShippingTypePriceBean>

    //sender
    @GET("{lang}/sender_type")
    fun getSenderType(
        @Path("lang") lang: String = Center.lang.toString()
    ): Call<SenderTypeBean>

    //lot today
    @GET("{lang}/lot/today")
    fun getLotToday(
        @Path("lang") lang: String = Center.lang.toString()
    ): Call<LotTodayBean>

    //register
    @POST("{lang}/register/android")
    fun saveRegister(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendRegister
    ): Call<ResponseBean>

    //user
    @POST("{lang}/user/save")
    fun saveUser(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendUserSave
    ): Call<ResponseBean>

    /**
     * Returns a ResponseIntBean rather than the usual ResponseBean. The body type is the same
     * SendPasswordCheck that savePasswordChange uses.
     */
    @POST("{lang}/user/password/check")
    fun getPasswordCheck(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendPasswordCheck
    ): Call<ResponseIntBean>

    /**
     * Reuses the SendPasswordCheck body type from getPasswordCheck, posted to the change route.
     */
    @POST("{lang}/user/password/change")
    fun savePasswordChange(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendPasswordCheck
    ): Call<ResponseBean>

    /**
     * Has no language segment; the user value alone fills the path.
     */
    @GET("user/cash/{user}")
    fun getUserCash(
        @Path("user") user: String
    ): Call<ResponseStringBean>

    /**
     * A GET with no body. Both user and password are sent as URL query parameters next to the lang
     * path value.
     */
    @GET("{lang}/user/pin")
    fun getPin(
        @Path("lang") lang: String = Center.lang.toString(),
        @Query("user") user: String,
        @Query("password") password: String
    ): Call<ResponseStringBean>

    /**
     * Same path as getPin, but a POST with a SendUserPin body, so Retrofit treats the two as
     * separate calls by method.
     */
    @POST("{lang}/user/pin")
    fun savePin(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendUserPin
    ): Call<ResponseBean>

    /**
     * Has no language segment, and sends the user in a SendUser body rather than in the path.
     */
    @POST("product_type/all")
    fun getProductType(
        @Body data: SendUser
    ): Call<ProductTypeBean>

    /**
     * Posts a SendProduct body under the language route and returns ProductBean.
     */
    @POST("{lang}/product")
    fun getProduct(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendProduct
    ): Call<ProductBean>

    //shopback
    @POST("{lang}/shop_cashback/user")
    fun getShopback(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendSearchWithAuth
    ): Call<ShopbackBean>

    /**
     * Unlike the path-based balance calls, this one sends the id in a SendId body.
     */
    @POST("{lang}/shop_cashback/balance")
    fun getShopbackBalance(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendId
    ): Call<BalanceBean>

    /**
     * Shop cashback records are saved here, and remarks go through the separate saveShopbackRemark
     * route.
     */
    @POST("{lang}/shop_cashback/save")
    fun saveShopback(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendShopback
    ): Call<ResponseBean>

    /**
     * Uses the SendRemark body type, which saveTaobaoRemark also uses.
     */
    @POST("{lang}/shop_cashback/remark")
    fun saveShopbackRemark(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendRemark
    ): Call<ResponseBean>

    //taobao
    @POST("{lang}/taobao/user")
    fun getTaobao(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendSearchWithAuth
    ): Call<TaobaoBean>

    /**
     * Same SendId-body balance pattern as getShopbackBalance, under the taobao route.
     */
    @POST("{lang}/taobao/balance")
    fun getTaobaoBalance(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendId
    ): Call<BalanceBean>

    /**
     * Posts a SendTaobao body to the taobao save route and returns the generic ResponseBean.
     */
    @POST("{lang}/taobao/save")
    fun saveTaobao(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendTaobao
    ): Call<ResponseBean>

    /**
     * Same SendRemark body as saveShopbackRemark, under the taobao route.
     */
    @POST("{lang}/taobao/remark")
    fun saveTaobaoRemark(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendRemark
    ): Call<ResponseBean>

    /**
     * Returns its own TaobaoCalculatorBean computed from a SendTaobaoCalculator body.
     */
    @POST("{lang}/taobao/calculator")
    fun getTaobaoCalculator(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendTaobaoCalculator
    ): Call<TaobaoCalculatorBean>

    //point
    @POST("{lang}/point/current")
    fun getPointCurrent(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendLogin
    ): Call<ResponseStringBean>

    /**
     * Shares the SendSearchWithAuth body type with getShopback, getTaobao, getAlipays and
     * getBalanceCn.
     */
    @POST("{lang}/point/user")
    fun getPoints(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendSearchWithAuth
    ): Call<PointBean>

    /**
     * Takes the same SendWithDraw body as checkPointWithDraw, so one object serves both routes.
     */
    @POST("{lang}/point/withdraw/save")
    fun savePointWithDraw(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendWithDraw
    ): Call<ResponseBean>

    /**
     * Same body type as savePointWithDraw, posted to the check route.
     */
    @POST("{lang}/point/withdraw/check")
    fun checkPointWithDraw(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendWithDraw
    ): Call<ResponseBean>

    //rate
    @GET("{lang}/rate/all")
    fun getRateAll(
        @Path("lang") lang: String = Center.lang.toString()
    ): Call<SettingsBean>

    //intro
    @GET("{lang}/intro")
    fun getIntro(
        @Path("lang") lang: String = Center.lang.toString()
    ): Call<ResponseStringListBean>

    //alipay
    @POST("{lang}/alipay")
    fun getAlipays(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendSearchWithAuth
    ): Call<AlipayBean>

    /**
     * Posts a SendAlipay body and returns the generic ResponseBean.
     */
    @POST("{lang}/alipay/save")
    fun saveAlipay(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendAlipay
    ): Call<ResponseBean>

    /**
     * SendId-body balance lookup under the alipay route, decoding into the shared BalanceBean.
     */
    @POST("{lang}/alipay/balance")
    fun getAlipayBalance(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendId
    ): Call<BalanceBean>

    //lost package
    @POST("{lang}/lostpackage/user/{user}")
    fun getLostpackage(
        @Path("lang") lang: String = Center.lang.toString(),
        @Path("user") user: String,
        @Body data: SendSearch
    ): Call<LostpackageBean>

    /**
     * Unlike other body-based balance calls, this one takes SendIdAndUser, so the user is sent
     * with the id.
     */
    @POST("{lang}/lostpackage/balance")
    fun getLostpackageBalance(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendIdAndUser
    ): Call<BalanceBean>

    /**
     * Saving uses SendLostpackage, while the check route below takes a different
     * SendLostpackageCheck body.
     */
    @POST("{lang}/lostpackage/save")
    fun saveLostpackage(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendLostpackage
    ): Call<ResponseBean>

    /**
     * The body type differs from saveLostpackage's, so one object cannot be posted to both routes.
     */
    @POST("{lang}/lostpackage/save/check")
    fun checkLostpackage(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendLostpackageCheck
    ): Call<ResponseBean>

    /**
     * Cancelling posts to the delete route with a SendLostpackageCancel body.
     */
    @POST("{lang}/lostpackage/delete")
    fun cancelLostpackage(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendLostpackageCancel
    ): Call<ResponseBean>

    //goods confrim
    @POST("{lang}/goodsconfirm/user")
    fun getgoodsconfirm(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendSearchWithAuth
    ): Call<Goodbean>

    /**
     * Shares the SendGoodconfirm body type with checkGoodsconfirm.
     */
    @POST("{lang}/goodsconfirm/approved")
    fun approveGoodsconfirm(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendGoodconfirm
    ): Call<ResponseBean>

    /**
     * Same body type as approveGoodsconfirm, posted to the check route.
     */
    @POST("{lang}/goodsconfirm/check")
    fun checkGoodsconfirm(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendGoodconfirm
    ): Call<ResponseBean>

    //transfer
    @POST("{lang}/transfer/user/{user}")
    fun getTransfers(
        @Path("lang") lang: String = Center.lang.toString(),
        @Path("user") user: String,
        @Body data: SendSearch
    ): Call<TransferBean>

    /**
     * SendId-body balance lookup under the transfer route.
     */
    @POST("{lang}/transfer/balance")
    fun getTransferBalance(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendId
    ): Call<BalanceBean>

    /**
     * Posts a SendTransfer body and returns the generic ResponseBean.
     */
    @POST("{lang}/transfer/save")
    fun saveTransfer(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendTransfer
    ): Call<ResponseBean>

    //tracking
    @POST("{lang}/tracking/save")
    fun saveTracking(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendTrackingSave
    ): Call<ResponseBean>

    /**
     * Lists a user's trackings with the user in the path and paging or search data in a SendSearch
     * body.
     */
    @POST("{lang}/tracking/user/{user}")
    fun getTrackings(
        @Path("lang") lang: String = Center.lang.toString(),
        @Path("user") user: String,
        @Body data: SendSearch
    ): Call<TrackingBean>

    @GET("{lang}/tracking/id/{id}")
    fun getTracking(
        @Path("lang") lang: String = Center.lang.toString(),
        @Path("id") id: String,
        @Query("user") user: String,
        @Tag data: SendSearch
    ): Call<TrackingcreateBean>

    /**
     * A POST without a body: user and id are appended as query parameters, for example
     * "?user=a&id=1".
     */
    @POST("{lang}/tracking/delete")
    fun deleteTracking(
        @Path("lang") lang: String = Center.lang.toString(),
        @Query("user") user: String,
        @Query("id") id: String
    ): Call<ResponseBean>

    //balance
    @POST("{lang}/balance/user/{user}")
    fun getBalance(
        @Path("lang") lang: String = Center.lang.toString(),
        @Path("user") user: String,
        @Body data: SendSearch
    ): Call<BalanceBean>

    /**
     * Returns the list of balance types under the language route.
     */
    @GET("{lang}/balance/type")
    fun getBalanceType(
        @Path("lang") lang: String = Center.lang.toString()
    ): Call<BalanceTypeBean>

    /**
     * Posts a SendLogin body, as getPointCurrent does, and reads a single string value from
     * ResponseStringBean.
     */
    @POST("{lang}/balance/cn/current")
    fun getBalanceCnCurrent(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendLogin
    ): Call<ResponseStringBean>

    /**
     * Shares the SendSearchWithAuth listing pattern with the points, taobao and alipay calls.
     */
    @POST("{lang}/balance/cn/user")
    fun getBalanceCn(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendSearchWithAuth
    ): Call<BalanceBean>

    /**
     * Same SendWithDraw body as the point withdraw calls, under the cn balance route.
     */
    @POST("{lang}/balance/cn/withdraw/save")
    fun saveBalanceCnWithdraw(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendWithDraw
    ): Call<ResponseBean>

    /**
     * Check counterpart of saveBalanceCnWithdraw, taking the same body type.
     */
    @POST("{lang}/balance/cn/withdraw/check")
    fun checkBalanceCnWithdraw(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendWithDraw
    ): Call<ResponseBean>

    //refill
    @POST("{lang}/refill/user/{user}")
    fun getRefills(
        @Path("lang") lang: String = Center.lang.toString(),
        @Path("user") user: String,
        @Body data: SendSearch
    ): Call<RefillBean>

    /**
     * A GET with the refill id in the path; it returns the detail model rather than the list
     * model.
     */
    @GET("{lang}/refill/id/{id}")
    fun getRefill(
        @Path("lang") lang: String = Center.lang.toString(),
        @Path("id") id: String
    ): Call<RefillDetailBean>

    /**
     * Posts a SendRefillSave body to the refill save route.
     */
    @POST("{lang}/refill/save")
    fun saveRefill(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendRefillSave
    ): Call<ResponseBean>

    /**
     * Cancelling posts to the delete route with a SendRefillCancel body.
     */
    @POST("{lang}/refill/delete")
    fun cancelRefill(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendRefillCancel
    ): Call<ResponseBean>

    //notice
    @POST("notice")
    fun getNotices(
        @Body data: SendLoginPage
    ): Call<NoticeBean>

    /**
     * A POST with the user in the path and no request body.
     */
    @POST("notification/user/{user}")
    fun getNotification(
        @Path("user") user: String
    ): Call<NotificationBean>

    //token
    @POST("token/android")
    fun saveToken(
        @Body data: SendToken
    ): Call<ResponseBean>

    /**
     * Sends a SendWithdrawBank body to the balance withdraw route.
     */
    @POST("{lang}/balance/withdraw")
    fun saveWithdraw(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendWithdrawBank
    ): Call<ResponseBean>

    /**
     * Despite the get name, this posts a SendLogin body to the bank withdraw route and decodes
     * BankWithdrawBean.
     */
    @POST("{lang}/balance/withdraw/bank")
    fun getBankWithdraw(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendLogin
    ): Call<BankWithdrawBean>

    //line notify
    @GET("/line/url/android/{user}")
    fun getLineNotifyUrl(
        @Path("user") user: String
    ): Call<LineNotifyBean>

    /**
     * The leading slash makes Retrofit resolve this path from the host root, dropping any path
     * segments in BASE_URL. getLineNotifyUrl above is resolved the same way.
     */
    @GET("/linenotify/revoke/{user}")
    fun getLineNotifyRevoke(
        @Path("user") user: String
    ): Call<ResponseBean>

    //cart
    @GET("{lang}/cart/user/{user}")
    fun getCart(
        @Path("lang") lang: String = Center.lang.toString(),
        @Path("user") user: String = Center.lang.toString()
    ): Call<CartBean>

    /**
     * Posts a SendCart body under the language route.
     */
    @POST("{lang}/cart/save")
    fun saveCart(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendCart
    ): Call<ResponseBean>

    /**
     * Posts a Sendcraftqc body to the cart craft QC save route.
     */
    @POST("{lang}/cart/save/qc/craft")
    fun saveCraftqc(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: Sendcraftqc
    ): Call<ResponseBean>

    /**
     * Bulk form of deleteCart: takes a list of ids with the user, and has no language segment.
     */
    @POST("cart/detail/deletes")
    fun deletesCart(
        @Body data: SendListIdAndUser
    ): Call<ResponseBean>

    /**
     * Single-item delete with a SendIdAndUser body and no language segment.
     */
    @POST("cart/detail/delete")
    fun deleteCart(
        @Body data: SendIdAndUser
    ): Call<ResponseBean>

    /**
     * Posts a Sendcheckout body to the cart checkout save route.
     */
    @POST("{lang}/cart/save/checkout")
    fun saveCheckout(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: Sendcheckout
    ): Call<ResponseBean>

    //bank
    @GET("bank/account")
    fun getBank(): Call<BankBean>

    //receipt
    @POST("{lang}/user/receipts")
    fun getReceipts(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendLogin
    ): Call<ReceiptBean>

    /**
     * Posts a SendReceipt body to save one receipt.
     */
    @POST("{lang}/user/receipt")
    fun saveReceipt(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendReceipt
    ): Call<ResponseBean>

    /**
     * Takes SendIdAndUserPassword, the same body type as deleteUserAddress, so a password travels
     * with the delete request.
     */
    @POST("{lang}/user/receipt/delete")
    fun deleteReceipt(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendIdAndUserPassword
    ): Call<ResponseBean>

    //userShipping
    @POST("{lang}/user/address/v2")
    fun getUserAddress(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendLogin
    ): Call<UserShippingBean>

    /**
     * Overloads the getUserAddress above by parameter list. A call with one String,
     * getUserAddress("u"), can only match this one, since the other requires a SendLogin body. It
     * returns UserAddressBean from a path with no language segment.
     */
    @GET("user/address/{user}")
    fun getUserAddress(
        @Path("user") user: String
    ): Call<UserAddressBean>

    /**
     * Posts a SendUserAddress body to the v2 address save route.
     */
    @POST("{lang}/user/address/v2/save")
    fun saveUserAddress(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendUserAddress
    ): Call<ResponseBean>

    /**
     * Same SendIdAndUserPassword body type as deleteReceipt.
     */
    @POST("{lang}/user/address/v2/delete")
    fun deleteUserAddress(
        @Path("lang") lang: String = Center.lang.toString(),
        @Body data: SendIdAndUserPassword
    ): Call<ResponseBean>

    //user type
    @GET("usertype/show")
    fun getUsertype(): Call<UsertypeBean>

    //user role
    @GET("{lang}/role/user/{user}")
    fun getUserRole(
        @Path("lang") lang: String = Center.lang.toString(),
        @Path("user") user: String
    ): Call<UserRoleBean>

    /**
     * Has no language segment; the user value fills the whole path parameter.
     */
    @GET("user/dashboard/{user}")
    fun getDashboard(
        @Path("user") user: String = Center.lang.toString()
    ): Call<DashboardBean>

    //export
    @POST("{lang}/export/user/{user}")
    fun getExport(
        @Path("lang") lang: String = Center.lang.toString(),
        @Path("user") user: String,
        @Body data: SendSearch
    ): Call<ExportBean>

}
