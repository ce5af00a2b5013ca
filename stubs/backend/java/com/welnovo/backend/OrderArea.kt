// Replacement of the service's backend: cart and order endpoints.
package com.welnovo.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.charset.StandardCharsets.UTF_8
import java.security.SecureRandom
import java.util.Base64

/** A shop header of a user's cart; its lines join it by shop_name. is_craft / is_qc "0" or "1". */
data class CartShop(
    var id: String = "",
    var user: String = "",
    var shop_name: String = "",
    var is_craft: String = "0",
    var is_qc: String = "0"
)

/** A cart line. price in yuan; main_image a URL or an upload file name; upload_file = stored upload name or "". */
data class CartLine(
    var id: String = "",
    var user: String = "",
    var shop_name: String = "",
    var url: String = "",
    var product_name: String = "",
    var main_image: String = "",
    var price: String = "0.00",
    var color: String = "",
    var size: String = "",
    var amount: String = "1",
    var remark: String = "",
    var upload_file: String = "",
    var weight: String = "0.00"
)

/** One product line of an order (OrderDetail); amount_before = amount ordered before staff changed it. */
data class OrderLine(
    var id: String = "",
    var url: String = "",
    var product_name: String = "",
    var main_image: String = "",
    var price: String = "0.00",
    var color: String = "",
    var size: String = "",
    var amount: String = "1",
    var amount_before: String = "",
    var remark: String = "",
    var upload_file: String = "",
    var admin_remark: String? = null,
    var cashback: String? = null,
    var cashback_remark: String? = null
)

/**
 * A parcel staff recorded for an order's shop: tracking = the Chinese tracking number ("-2" = the
 * shop's goods were not bought), no = its number in the lot; lot dates come from State.lots.
 */
data class OrderTrack(
    var id: String = "",
    var tracking: String = "",
    var no: String = "",
    var lot_id: String? = null,
    var date_warehouse: String = OrderArea.NOT_YET,
    var date_finish: String = OrderArea.NOT_YET,
    var payment_id: String = "0",
    var payment_no: String? = null,
    var t_amount: String = "0",
    var price_shipping: String = "0.00",
    var quote: String = ""
)

/** One shop of an order: craft/qc flags, product type and China shipping (yuan) set by staff when pricing. */
data class OrderShop(
    var id: String = "",
    var shop_name: String = "",
    var is_craft: String = "0",
    var is_qc: String = "0",
    var product_type_id: String = "",
    var price_shipping_cn: String = "0.00",
    var remark_shop: String? = null,
    var lines: MutableList<OrderLine> = mutableListOf(),
    var tracks: MutableList<OrderTrack> = mutableListOf()
)

/**
 * A purchase order. status: "0" new (waiting for staff to check prices), "1" priced (waiting for
 * payment), "2" paid, "3" bought from the shops, "5" at the China warehouse, "6" done, "-1" cancelled.
 * usecash = THB taken at payment. Totals are computed from the shops (see OrderArea.total).
 */
data class Order(
    var id: String = "",
    var user: String = "",
    var ship: String = "0",
    var quote: String = "",
    var status: String = "0",
    var exchange_rate: String = "0.00",
    var usecash: String = "0.00",
    var cancel_remark: String = "",
    var admin_quote: String = "",
    var submit_date: String? = null,
    var submit_remark: String? = null,
    var create_date: String = "",
    var create_time: String = "",
    var mod_date: String = "",
    var shops: MutableList<OrderShop> = mutableListOf()
)

class OrderArea(state: State) : Area(state) {
    private val random = SecureRandom()

    /** user id → token every line of that user's cart carries as `random`; checkout must send it back. */
    private val cartTokens = mutableMapOf<String, String>()

    init {
        val seed = loadAreaSeed(state, SEED)
        if (seed != null) {
            val gson = Gson()
            fun <T> list(key: String, type: TypeToken<List<T>>): List<T> =
                seed.get(key)?.let { gson.fromJson<List<T>>(it, type.type) } ?: emptyList()
            state.cartShops.addAll(list("cart_shops", object : TypeToken<List<CartShop>>() {}))
            state.cartLines.addAll(list("cart_lines", object : TypeToken<List<CartLine>>() {}))
            state.orders.addAll(list("orders", object : TypeToken<List<Order>>() {}))
        }
        state.reserveIds("cart_shop", state.cartShops.map { it.id })
        state.reserveIds("cart_line", state.cartLines.map { it.id })
        state.reserveIds("order", state.orders.map { it.id })
        state.orderOfUser = { user, no -> state.orders.firstOrNull { it.user == user && orderNo(it) == no }?.let { it.id to it.status } }
        state.reserveIds("order_shop", state.orders.flatMap { o -> o.shops.map { it.id } })
        state.reserveIds("order_line", state.orders.flatMap { o -> o.shops.flatMap { s -> s.lines.map { it.id } } })
        state.reserveIds("order_track", state.orders.flatMap { o -> o.shops.flatMap { s -> s.tracks.map { it.id } } })
        // Orders staff seeded as paid were paid from the THB ledger: the customer's top-up, then the payment.
        state.orders.filter { it.status in PAID }.forEach { o ->
            val total = total(o)
            o.usecash = state.money(total)
            val topUp = state.ledger.post(o.user, Currency.THB, total, "1", state.text("th", "ledger_refill_approved"), by = "admin")
            val paid = state.ledger.post(
                o.user, Currency.THB, total.negate(), "3", ledgerDetail(o), "order", o.id, by = "admin"
            )
            check(topUp != null && paid != null) { "seed order ${o.id} cannot be paid" }
        }
    }

    override fun register(r: Router) {
        r.get("{lang}/cart/user/{user}", ::getCart)
        r.post("{lang}/cart/save", ::saveCart)
        r.post("{lang}/cart/save/qc/craft", ::saveCraftQc)
        r.post("cart/detail/delete", ::deleteCart)
        r.post("cart/detail/deletes", ::deletesCart)
        r.post("{lang}/cart/save/checkout", ::checkout)
        r.post("{lang}/order/user/{user}", ::orders)
        r.get("{lang}/order/detail/{orderid}", ::orderDetail)
        r.get("{lang}/order/balance/{id}", ::orderBalance)
        r.post("{lang}/order/cancel", ::cancel)
        r.post("{lang}/order/payment", ::pay)
        r.post("{lang}/order/quote/save", ::saveQuote)

        state.counters["cart"] = { u -> state.cartLines.count { it.user == u.id } }
        // Orders waiting for the customer: priced, not yet paid.
        state.counters["order"] = { u -> state.orders.count { it.user == u.id && it.status == "1" } }
    }

    // ---- money -------------------------------------------------------------------------------

    private fun num(s: String?): BigDecimal = s?.trim()?.replace(",", "")?.toBigDecimalOrNull() ?: BigDecimal.ZERO

    private fun round(v: BigDecimal): BigDecimal = v.setScale(2, RoundingMode.HALF_UP)

    private fun rate(o: Order): BigDecimal = num(o.exchange_rate)

    /** cn_price of a line: price × amount (yuan). */
    private fun lineCn(l: OrderLine): BigDecimal = round(num(l.price) * num(l.amount))

    private fun shopCn(s: OrderShop): BigDecimal = s.lines.fold(BigDecimal.ZERO) { a, l -> a + lineCn(l) }

    private fun shopTh(o: Order, s: OrderShop): BigDecimal =
        round(shopCn(s) * rate(o)) + round(num(s.price_shipping_cn) * rate(o))

    /** THB total: per shop (products + China shipping) × the order's rate. */
    fun total(o: Order): BigDecimal = o.shops.fold(BigDecimal.ZERO.setScale(2)) { a, s -> a + shopTh(o, s) }

    private fun orderNo(o: Order): String = "OR" + o.id.padStart(6, '0')

    private fun ledgerDetail(o: Order): String = state.text("th", "ledger_order_payment").replace("{no}", orderNo(o))

    // ---- cart --------------------------------------------------------------------------------

    private fun token(user: String): String =
        cartTokens.getOrPut(user) { (1..16).joinToString("") { "0123456789abcdef"[random.nextInt(16)].toString() } }

    /** Removes headers whose shop has no line left. */
    private fun pruneShops(user: String) {
        state.cartShops.removeAll { s -> s.user == user && state.cartLines.none { it.user == user && it.shop_name == s.shop_name } }
    }

    private fun cartShop(user: String, shopName: String, craft: String, qc: String): CartShop =
        state.cartShops.firstOrNull { it.user == user && it.shop_name == shopName }
            ?: CartShop(state.nextId("cart_shop"), user, shopName, flag(craft), flag(qc)).also { state.cartShops.add(it) }

    private fun flag(v: String): String = if (v == "1") "1" else "0"

    private fun cartLineJson(c: Call, l: CartLine, shop: CartShop?): JsonObject = jo(
        "amount" to l.amount,
        "color" to l.color,
        "id" to l.id,
        "is_craft" to (shop?.is_craft ?: "0"),
        "is_qc" to (shop?.is_qc ?: "0"),
        "main_image" to c.fileUrl(l.main_image),
        "main_image_current" to c.fileUrl(l.main_image),
        "path_upload_file" to c.fileUrl(l.upload_file),
        "price" to l.price,
        "product_name" to l.product_name,
        "product_url" to l.url,
        "random" to token(l.user),
        "remark" to l.remark,
        "shop_name" to l.shop_name,
        "size" to l.size,
        "upload_file" to l.upload_file,
        "url" to l.url,
        "user" to l.user,
        "weight" to l.weight
    )

    /**
     * CartBean {obj: lines, header: one per shop with lines, rate_order}. The app's call puts the
     * user id in the language segment and the language in the user segment; both orders are read.
     */
    private fun getCart(call: Call): Reply {
        val swapped = call.p("user") in LANGS && call.p("lang") !in LANGS
        val c = if (swapped) Call(call.method, mapOf("lang" to call.p("user"), "user" to call.p("lang")), call.query, call.body, call.host) else call
        val rateOrder = state.setting("rate_order")?.value ?: "0.00"
        val u = state.user(c.p("user"))
            ?: return fail(c, "user_unknown", emptyList<Any>(), "header" to emptyList<Any>(), "rate_order" to rateOrder)
        pruneShops(u.id)
        val shops = state.cartShops.filter { it.user == u.id }
        val lines = shops.flatMap { s -> state.cartLines.filter { it.user == u.id && it.shop_name == s.shop_name } }
        return ok(
            c, lines.map { l -> cartLineJson(c, l, shops.first { it.shop_name == l.shop_name }) }, "ok",
            "header" to shops.map {
                jo("id" to it.id, "is_craft" to it.is_craft, "is_qc" to it.is_qc, "product_type_name" to null, "shop_name" to it.shop_name)
            },
            "rate_order" to rateOrder
        )
    }

    /**
     * SendCart: id "0" adds a line (and its shop header, with craft/qc, when the shop is new), any
     * other id updates that line of the user. upload_file: base64 = new attachment, "" = none,
     * absent/null = keep the current one.
     */
    private fun saveCart(c: Call): Reply {
        val u = state.user(c.b("user")) ?: return fail(c, "user_unknown")
        val amount = c.b("amount").trim().toIntOrNull()
        if (amount == null || amount < 1) return fail(c, "cart_amount_invalid")
        val price = c.b("price").trim().toBigDecimalOrNull()
        if (price == null || price.signum() <= 0) return fail(c, "cart_price_invalid")
        val productName = c.b("product_name").trim()
        val shopName = c.b("shop_name").trim()
        if (productName.isEmpty() || shopName.isEmpty()) return fail(c, "cart_product_required")
        val upload = c.body?.get("upload_file")
        val hasUpload = upload != null && !upload.isJsonNull
        val id = c.b("id").ifEmpty { "0" }
        val line = if (id == "0") {
            CartLine(id = state.nextId("cart_line"), user = u.id).also { state.cartLines.add(it) }
        } else {
            state.cartLines.firstOrNull { it.id == id && it.user == u.id } ?: return fail(c, "not_found")
        }
        cartShop(u.id, shopName, c.b("craft"), c.b("qc"))
        line.shop_name = shopName
        line.url = c.b("url").trim()
        line.product_name = productName
        line.main_image = c.b("main_image").trim()
        line.price = state.money(price)
        line.color = c.b("color")
        line.size = c.b("size")
        line.amount = amount.toString()
        line.remark = c.b("remark")
        if (hasUpload) line.upload_file = state.storeUpload(c.b("upload_file"), "cart")
        pruneShops(u.id)
        return ok(c, null, "saved")
    }

    /** Sendcraftqc {user, id: cart shop header id, craft, qc}. */
    private fun saveCraftQc(c: Call): Reply {
        val shop = state.cartShops.firstOrNull { it.id == c.b("id") && it.user == c.b("user") } ?: return fail(c, "not_found")
        shop.is_craft = flag(c.b("craft"))
        shop.is_qc = flag(c.b("qc"))
        return ok(c, null, "saved")
    }

    /** Deletes the given lines (only the user's when user is given); none found → error. */
    private fun deleteLines(c: Call, ids: List<String>, user: String): Reply {
        val wanted = ids.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        val gone = state.cartLines.filter { it.id in wanted && (user.isEmpty() || it.user == user) }
        if (gone.isEmpty()) return fail(c, "not_found")
        state.cartLines.removeAll(gone)
        gone.map { it.user }.distinct().forEach { pruneShops(it) }
        return ok(c, null, "deleted")
    }

    /** The app sends SendCart {id: "12,15", user: ""} here. */
    private fun deleteCart(c: Call): Reply = deleteLines(c, c.b("id").split(","), c.b("user"))

    /** SendListIdAndUser {list_id, user}. */
    private fun deletesCart(c: Call): Reply = deleteLines(c, c.bList("list_id"), c.b("user"))

    /**
     * Sendcheckout {user, random, ids = Base64("12,15"), quote, ship}: the selected lines become a
     * new order (status "0") at today's rate_order, one shop per cart shop with its craft/qc flags;
     * the lines leave the cart and the cart gets a new token.
     */
    private fun checkout(c: Call): Reply {
        val u = state.user(c.b("user")) ?: return fail(c, "user_unknown")
        if (c.b("random") != token(u.id)) return fail(c, "cart_changed")
        val ids = try {
            String(Base64.getMimeDecoder().decode(c.b("ids").trim()), UTF_8)
        } catch (e: IllegalArgumentException) {
            return fail(c, "cart_nothing_selected")
        }.split(",").map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (ids.isEmpty()) return fail(c, "cart_nothing_selected")
        val lines = ids.map { id -> state.cartLines.firstOrNull { it.id == id && it.user == u.id } ?: return fail(c, "not_found") }
        val ship = c.b("ship")
        if (ship != "0" && ship != "1") return fail(c, "order_ship_invalid")
        val order = Order(
            id = state.nextId("order"),
            user = u.id,
            ship = ship,
            quote = c.b("quote").trim(),
            status = "0",
            exchange_rate = state.money(state.settingNumber("rate_order")),
            create_date = state.today(),
            create_time = state.timeNow(),
            mod_date = state.today()
        )
        lines.groupBy { it.shop_name }.forEach { (shopName, shopLines) ->
            val cartShop = state.cartShops.firstOrNull { it.user == u.id && it.shop_name == shopName }
            order.shops.add(
                OrderShop(
                    id = state.nextId("order_shop"),
                    shop_name = shopName,
                    is_craft = cartShop?.is_craft ?: "0",
                    is_qc = cartShop?.is_qc ?: "0",
                    lines = shopLines.map {
                        OrderLine(
                            id = state.nextId("order_line"), url = it.url, product_name = it.product_name,
                            main_image = it.main_image, price = it.price, color = it.color, size = it.size,
                            amount = it.amount, amount_before = it.amount, remark = it.remark, upload_file = it.upload_file
                        )
                    }.toMutableList()
                )
            )
        }
        state.orders.add(order)
        state.cartLines.removeAll(lines)
        pruneShops(u.id)
        cartTokens.remove(u.id)
        return ok(c, jo("id" to order.id, "no" to orderNo(order)), state.text(c.lang, "checkout_ok").replace("{no}", orderNo(order)))
    }

    // ---- orders ------------------------------------------------------------------------------

    private fun statusText(c: Call, status: String): String =
        state.resource(c.lang, "order_status_" + if (status == "-1") "4" else status)

    private fun bought(t: OrderTrack) = t.tracking != "" && t.tracking != "-2"

    /** The app's Order (list row and header_order): HeaderOrder fields plus amount_shop, no_track, no_warehouse. */
    private fun orderJson(c: Call, o: Order): JsonObject {
        val u = state.user(o.user)
        val tracks = o.shops.flatMap { it.tracks }
        return jo(
            "admin_quote" to o.admin_quote,
            "amount_shop" to o.shops.size.toString(),
            "attachment" to "",
            "cancel_remark" to o.cancel_remark,
            "code" to (u?.code ?: ""),
            "create_by" to (u?.username ?: ""),
            "create_date" to o.create_date,
            "create_time" to o.create_time,
            "exchange_rate" to o.exchange_rate,
            "id" to o.id,
            "is_delete" to "0",
            "is_lock" to if (o.status == "0") "0" else "1",
            "mod_by" to "admin",
            "mod_date" to o.mod_date.ifEmpty { o.create_date },
            "no" to orderNo(o),
            "no_track" to tracks.count { bought(it) }.toString(),
            "no_warehouse" to tracks.count { bought(it) && it.date_warehouse != NOT_YET }.toString(),
            "quote" to o.quote,
            "ship" to o.ship,
            "status" to o.status,
            "status_txt" to statusText(c, o.status),
            "submit_date" to o.submit_date,
            "submit_remark" to o.submit_remark,
            "total" to state.money(total(o)),
            "usecash" to o.usecash,
            "user" to o.user,
            "who_did_this_1" to null,
            "who_did_this_1_date" to null,
            "who_did_this_3" to null,
            "who_did_this_3_date" to null
        )
    }

    /** SendSearch {search: "<text>|-2|<status>", page}: the user's orders, newest first, 10 a page. */
    private fun orders(c: Call): Reply {
        val u = state.user(c.p("user")) ?: return fail(c, "user_unknown", emptyList<Any>())
        val (text, status) = search(c.b("search"))
        val found = state.orders
            .filter { it.user == u.id && (status == "-2" || it.status == status) && matches(it, text) }
            .sortedByDescending { it.id.toIntOrNull() ?: 0 }
        return ok(c, page(found, c.b("page")).map { orderJson(c, it) })
    }

    private fun matches(o: Order, text: String): Boolean {
        if (text.isEmpty()) return true
        val words = listOf(orderNo(o), o.quote) +
            o.shops.flatMap { s -> listOf(s.shop_name) + s.lines.map { it.product_name } + s.tracks.map { it.tracking } }
        return words.any { it.contains(text, ignoreCase = true) }
    }

    private fun productTypeName(s: OrderShop): String? =
        state.productTypes.firstOrNull { it.id == s.product_type_id }?.name

    private fun trackJson(o: Order, s: OrderShop, t: OrderTrack): JsonObject {
        val lot = state.lots.firstOrNull { it.id == t.lot_id }
        val notBought = t.tracking == "-2"
        return jo(
            "bill_product_detail_id" to s.id,
            "bill_product_id" to o.id,
            "date_finish" to t.date_finish,
            "date_outofchina" to if (notBought) NOT_YET else (lot?.date_outofchina ?: NOT_YET),
            "date_thai" to if (notBought) NOT_YET else (lot?.date_thai ?: NOT_YET),
            "date_warehouse" to if (notBought) NOT_YET else t.date_warehouse,
            "id" to t.id,
            "lot_id" to lot?.id,
            "lot_name" to lot?.lot_name,
            "lot_type_name" to (lot?.lot_type_name ?: ""),
            "no" to t.no,
            "on_track_id" to t.id,
            "order" to orderNo(o),
            "payment_id" to if (notBought) "-2" else t.payment_id,
            "payment_no" to t.payment_no,
            "price_shipping" to t.price_shipping,
            "product_type_id" to s.product_type_id,
            "product_type_name" to productTypeName(s),
            "quote" to t.quote,
            "remark_shop" to s.remark_shop,
            "ship" to (lot?.ship ?: o.ship),
            "t_amount" to t.t_amount,
            "tracking" to t.tracking,
            "tracking_id" to t.id
        )
    }

    /** FooterOrder of one shop: yuan and baht sums, the shop's parcels in track_all, the first parcel's lot fields. */
    private fun footerJson(o: Order, s: OrderShop): JsonObject {
        val tracks = s.tracks.map { trackJson(o, s, it) }
        val first = tracks.firstOrNull()
        fun f(key: String, default: String?): Any? = first?.get(key)?.let { if (it.isJsonNull) null else it.asString } ?: default
        val rate = rate(o)
        val tPrice = shopCn(s)
        val shipCn = round(num(s.price_shipping_cn))
        val tPriceTh = round(tPrice * rate)
        val shipTh = round(shipCn * rate)
        return jo(
            "bill_product_detail_id" to s.id,
            "bill_product_id" to o.id,
            "date_finish" to f("date_finish", NOT_YET),
            "date_outofchina" to f("date_outofchina", NOT_YET),
            "date_thai" to f("date_thai", NOT_YET),
            "date_warehouse" to f("date_warehouse", NOT_YET),
            "exchange_rate" to o.exchange_rate,
            "first_id" to (s.lines.firstOrNull()?.id ?: ""),
            "id" to s.id,
            "lot_id" to f("lot_id", null),
            "lot_name" to f("lot_name", null),
            "lot_type_name" to f("lot_type_name", ""),
            "no" to f("no", ""),
            "on_track_id" to f("on_track_id", ""),
            "order" to orderNo(o),
            "payment_id" to f("payment_id", "0"),
            "price_shipping" to f("price_shipping", "0.00"),
            "price_shipping_cn" to state.money(shipCn),
            "price_shipping_th" to state.money(shipTh),
            "product_type_id" to s.product_type_id,
            "product_type_name" to productTypeName(s),
            "quote" to f("quote", ""),
            "remark_shop" to s.remark_shop,
            "ship" to o.ship,
            "sum_cn" to state.money(tPrice + shipCn),
            "sum_th" to state.money(tPriceTh + shipTh),
            "t_amount" to s.lines.sumOf { it.amount.toIntOrNull() ?: 0 }.toString(),
            "t_price" to state.money(tPrice),
            "t_price_th" to state.money(tPriceTh),
            "track_all" to tracks,
            "tracking" to f("tracking", ""),
            "tracking_id" to f("tracking_id", "")
        )
    }

    private fun lineJson(c: Call, o: Order, s: OrderShop, l: OrderLine): JsonObject {
        val cn = lineCn(l)
        return jo(
            "admin_remark" to l.admin_remark,
            "amount" to l.amount,
            "amount_before" to l.amount_before.ifEmpty { l.amount },
            "bill_product_id" to o.id,
            "cashback" to l.cashback,
            "cashback_remark" to l.cashback_remark,
            "cn_price" to state.money(cn),
            "color" to l.color,
            "color_tr" to null,
            "count" to l.amount,
            "create_by" to (state.user(o.user)?.username ?: ""),
            "create_date" to o.create_date,
            "exchange_rate" to o.exchange_rate,
            "id" to l.id,
            "is_craft" to s.is_craft,
            "is_delete" to "0",
            "is_qc" to s.is_qc,
            "main_image" to c.fileUrl(l.main_image),
            "mod_by" to "admin",
            "mod_date" to o.mod_date.ifEmpty { o.create_date },
            "pathupload_file" to c.fileUrl(l.upload_file),
            "price" to l.price,
            "product_name" to l.product_name,
            "remark" to l.remark,
            "shop_name" to s.shop_name,
            "size" to l.size,
            "th_price" to state.money(round(cn * rate(o))),
            "upload_file" to l.upload_file,
            "url" to l.url,
            "user" to o.user
        )
    }

    /** OrderDetailBean {header_order, header (one per shop), obj (lines), footer (one per shop, same order)}. */
    private fun orderDetail(c: Call): Reply {
        val o = state.orders.firstOrNull { it.id == c.p("orderid") }
            ?: return fail(c, "not_found", emptyList<Any>(), "header" to emptyList<Any>(), "footer" to emptyList<Any>(), "header_order" to null)
        return ok(
            c, o.shops.flatMap { s -> s.lines.map { lineJson(c, o, s, it) } }, "ok",
            "header_order" to orderJson(c, o),
            "header" to o.shops.map {
                jo("id" to it.id, "is_craft" to it.is_craft, "is_qc" to it.is_qc, "product_type_name" to productTypeName(it), "shop_name" to it.shop_name)
            },
            "footer" to o.shops.map { footerJson(o, it) }
        )
    }

    /** BalanceBean: the ledger rows of this order, newest first. */
    private fun orderBalance(c: Call): Reply {
        val o = state.orders.firstOrNull { it.id == c.p("id") } ?: return fail(c, "not_found", emptyList<Any>())
        return ok(c, state.ledger.rowsFor("order", o.id).map { state.ledger.json(c, it) })
    }

    private fun ownOrder(c: Call): Order? = state.orders.firstOrNull { it.id == c.b("id") && it.user == c.b("user") }

    /** SendIdAndUser: only a new order (status "0") of the user can be cancelled; nothing was paid yet. */
    private fun cancel(c: Call): Reply {
        val o = ownOrder(c) ?: return fail(c, "not_found")
        if (o.status != "0") return fail(c, "order_cancel_refused")
        o.status = "-1"
        o.cancel_remark = state.text(c.lang, "order_cancelled_by_customer")
        o.mod_date = state.today()
        return ok(c, null, "cancelled")
    }

    /** SendOrderPayment {id, user, remark}: a priced order (status "1") is paid from the THB balance. */
    private fun pay(c: Call): Reply {
        val o = ownOrder(c) ?: return fail(c, "not_found")
        if (o.status != "1") return fail(c, "order_not_payable")
        val total = total(o)
        if (total.signum() <= 0) return fail(c, "order_not_payable")
        state.ledger.post(o.user, Currency.THB, total.negate(), "3", ledgerDetail(o), "order", o.id, by = state.user(o.user)?.username ?: "system")
            ?: return fail(c, "balance_not_enough")
        o.status = "2"
        o.usecash = state.money(total)
        o.submit_date = state.today()
        o.submit_remark = c.b("remark").trim()
        o.mod_date = state.today()
        return ok(c, null, "order_paid")
    }

    /** SendOrderQuote {id, user, value}: the customer's note on the order. */
    private fun saveQuote(c: Call): Reply {
        val o = ownOrder(c) ?: return fail(c, "not_found")
        if (o.status == "-1") return fail(c, "order_cancelled_locked")
        o.quote = c.b("value").trim()
        o.mod_date = state.today()
        return ok(c, null, "saved")
    }

    companion object {
        const val SEED = "/seed-orders.json"
        const val NOT_YET = "00/00/0000"
        private val LANGS = setOf("th", "cn")
        /** Statuses of orders whose total was taken from the THB ledger. */
        val PAID = setOf("2", "3", "5", "6")

        /** Reads an area's seed file from the class path and adds its "messages" (lang → key → text); null when absent. */
        fun loadAreaSeed(state: State, path: String): JsonObject? {
            val text = Backend::class.java.getResourceAsStream(path)?.use { String(it.readBytes(), UTF_8) } ?: return null
            val seed = JsonParser().parse(text).asJsonObject
            seed.getAsJsonObject("messages")?.entrySet()?.forEach { (lang, m) ->
                val target = state.messages.getOrPut(lang) { linkedMapOf() }
                m.asJsonObject.entrySet().forEach { (k, v) -> target[k] = v.asString }
            }
            return seed
        }
    }
}
