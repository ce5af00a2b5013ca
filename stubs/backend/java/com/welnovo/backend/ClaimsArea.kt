// Replacement of the service's backend: shop cashback and lost-package claims, found parcels (goods confirmation) and the mall.
package com.welnovo.backend

import com.google.gson.JsonObject
import java.math.BigDecimal
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Base64
import java.util.Locale

/** One refund a shop owes: price in yuan, submit_date "yyyy-MM-dd HH:mm:ss"; status "1" waiting, "2" approved (CNY credited), "-1" refused. */
data class ShopbackLine(
    var id: String = "",
    var order: String = "",
    var price: String = "0.00",
    var submit_date: String = "",
    var attachment: String = "",
    var status: String = "1",
    var cancel_remark: String = ""
)

/** A shop-cashback claim: its lines; total = Σ line prices. */
data class Shopback(
    var id: String = "",
    var user: String = "",
    var remark: String = "",
    var lines: MutableList<ShopbackLine> = mutableListOf(),
    var create_date: String = "",
    var create_time: String = ""
)

/**
 * A claim for goods missing from a paid order: cashback in yuan, images = upload files.
 * status "1" waiting for checking, "0" accepted, not paid yet, "2" paid (CNY credited), "-1" cancelled.
 */
data class LostPackage(
    var id: String = "",
    var user: String = "",
    var order_id: String = "",
    var order_no: String = "",
    var cashback: String = "0.00",
    var submit_remark: String = "",
    var images: List<String> = emptyList(),
    var status: String = "1",
    var approved_remark: String = "",
    var approved_date: String = "",
    var approved_time: String = "",
    var cancel_remark: String = "",
    var create_date: String = "",
    var create_time: String = "",
    var mod_date: String = ""
)

/**
 * A parcel the warehouse received without a known owner (lot → State.lots, no = its number in the lot).
 * status "0" no owner (every customer sees it), "1" claimed, waiting for checking (user, proof), "2" given to user,
 * "-1" claim refused.
 */
data class FoundParcel(
    var id: String = "",
    var tracking: String = "",
    var lot: String = "",
    var no: String = "",
    var images: List<String> = emptyList(),
    var date_warehouse: String = ServiceArea.NOT_YET,
    var status: String = "0",
    var user: String = "",
    var proof: String = "",
    var approved_date: String = "",
    var cancel_remark: String = "",
    var mod_date: String = ""
)

/** A size/colour of a mall product: price in baht, remain = stock. */
data class MallVariant(
    var id: String = "",
    var name: String = "",
    var image: String = "",
    var price: String = "0.00",
    var remain: Int = 0
)

/** A product of the service's own shop; detail = HTML description. */
data class MallProduct(
    var id: String = "",
    var name: String = "",
    var code: String = "",
    var desc: String = "",
    var detail: String = "",
    var image: String = "",
    var variants: MutableList<MallVariant> = mutableListOf()
)

/** A mall purchase, paid from the THB balance; parcel = the parcel made for it ("" when no parcels area is wired). */
data class MallOrder(
    var id: String = "",
    var user: String = "",
    var mall_id: String = "",
    var mall_detail_id: String = "",
    var item: String = "",
    var price: String = "0.00",
    var amount: Int = 1,
    var total: String = "0.00",
    var parcel: String = "",
    var create_date: String = "",
    var create_time: String = ""
)

class ClaimsArea(state: State) : ServiceArea(state) {

    init {
        val seed = readSeed(SEED)
        state.shopbacks.addAll(seed.rows("shopbacks", Shopback::class.java))
        state.lostPackages.addAll(seed.rows("lost_packages", LostPackage::class.java))
        state.foundParcels.addAll(seed.rows("found_parcels", FoundParcel::class.java))
        state.mallProducts.addAll(seed.rows("mall", MallProduct::class.java))
        state.reserveIds("shopback", state.shopbacks.map { it.id })
        state.reserveIds("shopback_line", state.shopbacks.flatMap { s -> s.lines.map { it.id } })
        state.reserveIds("lostpackage", state.lostPackages.map { it.id })
        state.reserveIds("found_parcel", state.foundParcels.map { it.id })
        // Approved refunds are in the CNY ledger.
        state.shopbacks.forEach { s ->
            s.lines.filter { it.status == "2" }.forEach { l -> seedPost("shop cashback ${s.id}", shopbackPosting("th", s, l)) }
        }
        state.lostPackages.filter { it.status == "2" }.forEach { p -> seedPost("lost package ${p.id}", lostPosting("th", p)) }
        state.counters["lost_package"] = { u -> state.lostPackages.count { it.user == u.id && it.status == "1" } }
        state.counters["goodsconfirm"] = { _ -> state.foundParcels.count { it.status == "0" } }
    }

    override fun register(r: Router) {
        r.post("{lang}/shop_cashback/user", ::shopbacks)
        r.post("{lang}/shop_cashback/save", ::saveShopback)
        r.post("{lang}/shop_cashback/remark", ::shopbackRemark)
        r.post("{lang}/shop_cashback/balance", ::shopbackBalance)
        r.post("{lang}/lostpackage/user/{user}", ::lostPackages)
        r.post("{lang}/lostpackage/save/check", ::checkLost)
        r.post("{lang}/lostpackage/save", ::saveLost)
        r.post("{lang}/lostpackage/delete", ::cancelLost)
        r.post("{lang}/lostpackage/balance", ::lostBalance)
        r.post("{lang}/goodsconfirm/user", ::foundParcels)
        r.post("{lang}/goodsconfirm/check", ::checkClaimParcel)
        r.post("{lang}/goodsconfirm/approved", ::claimParcel)
        r.post("{lang}/mall/search", ::mall)
        r.get("{lang}/mall/detail/{id}", ::mallDetail)
        r.post("{lang}/mall/check", ::checkMall)
        r.post("{lang}/mall/save", ::saveMall)
    }

    /** Whether the text is a Base64 image the app could have sent (whitespace allowed). */
    private fun isImage(base64: String): Boolean = try {
        Base64.getDecoder().decode(base64.replace(Regex("\\s"), "").substringAfter("base64,")).isNotEmpty()
    } catch (e: IllegalArgumentException) {
        false
    }

    // ---- shop cashback ---------------------------------------------------------------------

    /** SendSearchWithAuth {search "<text>|", page, …}. */
    private fun shopbacks(c: Call): Reply {
        val u = authUser(c) ?: return fail(c, "auth_failed", emptyList<Any>())
        val (text, status) = search(c.b("search"))
        val rows = state.shopbacks.filter { s -> s.user == u.id && (status == "-2" || s.lines.any { it.status == status }) }
            .filter { s -> matches(text, shopbackNo(s), s.remark) || s.lines.any { matches(text, it.order) } }
            .sortedByDescending { it.id.toInt() }
        return ok(c, page(rows, c.b("page")).map { shopbackJson(c, it) })
    }

    /** SendShopback {username, password, remark, order:[…], date:["yyyy-MM-dd HH:mm"], price:[yuan], base64:[…]}, one entry a line. */
    private fun saveShopback(c: Call): Reply {
        val u = authUser(c) ?: return fail(c, "auth_failed")
        val orders = c.bList("order").map { it.trim() }
        val dates = c.bList("date")
        val prices = c.bList("price")
        val images = c.bList("base64")
        if (orders.isEmpty() || setOf(orders.size, dates.size, prices.size, images.size).size != 1) return fail(c, "shopback_lines_required")
        if (orders.any { it.isEmpty() }) return fail(c, "shopback_lines_required")
        val amounts = prices.map { amount(it) ?: return fail(c, "amount_invalid") }
        val submitted = dates.map {
            try {
                LocalDateTime.parse(it.trim(), IN_DATE).also { d -> if (d.isAfter(state.clock())) return fail(c, "shopback_date_invalid") }
            } catch (e: DateTimeParseException) {
                return fail(c, "shopback_date_invalid")
            }
        }
        if (!images.all { isImage(it) }) return fail(c, "shopback_image_required")
        val s = Shopback(
            id = state.nextId("shopback"), user = u.id, remark = c.b("remark").trim(),
            lines = orders.indices.map {
                ShopbackLine(
                    id = state.nextId("shopback_line"), order = orders[it], price = money(amounts[it]), submit_date = submitted[it].format(OUT_DATE_TIME),
                    attachment = state.storeUpload(images[it], "shopcb"), status = "1"
                )
            }.toMutableList(),
            create_date = state.today(), create_time = state.timeNow()
        )
        state.shopbacks.add(s)
        return ok(c, null, "shopback_saved")
    }

    /** SendRemark {username, password, remark, id}: sent on every keystroke. */
    private fun shopbackRemark(c: Call): Reply {
        val u = authUser(c) ?: return fail(c, "auth_failed")
        val s = state.shopbacks.firstOrNull { it.id == c.b("id") && it.user == u.id } ?: return fail(c, "not_found")
        s.remark = c.b("remark")
        return ok(c, null, "saved")
    }

    private fun shopbackBalance(c: Call): Reply {
        val s = state.shopbacks.firstOrNull { it.id == c.b("id") } ?: return fail(c, "not_found", emptyList<Any>())
        return ok(c, refRows(c, SHOPBACK, s.id))
    }

    private fun shopbackPosting(lang: String, s: Shopback, l: ShopbackLine) = Posting(
        s.user, Currency.CNY, num(l.price), T_SHOPBACK, say(lang, "ledger_shopback", "no" to shopbackNo(s), "order" to l.order), SHOPBACK, s.id
    )

    private fun shopbackJson(c: Call, s: Shopback): JsonObject = jo(
        "id" to s.id,
        "user" to s.user,
        "shop_cashback_no" to shopbackNo(s),
        "create_date" to s.create_date,
        "create_time" to s.create_time,
        "remark" to s.remark,
        "total" to money(s.lines.fold(BigDecimal.ZERO) { a, l -> a + num(l.price) }),
        "detail" to s.lines.map {
            jo(
                "id" to it.id, "order" to it.order, "price" to it.price, "submit_date" to it.submit_date,
                "status" to it.status, "status_txt" to state.text(c.lang, "shopback_line_status_" + it.status),
                "cancel_remark" to it.cancel_remark, "attachment" to it.attachment, "path_attachment" to c.fileUrl(it.attachment)
            )
        }
    )

    // ---- lost packages ---------------------------------------------------------------------

    /** SendSearch {search "<text>|<status>", page}. */
    private fun lostPackages(c: Call): Reply {
        val u = state.user(c.p("user")) ?: return fail(c, "user_unknown", emptyList<Any>())
        val (text, status) = search(c.b("search"))
        val rows = state.lostPackages.filter { it.user == u.id && (status == "-2" || it.status == status) }
            .filter { matches(text, lostNo(it), it.order_no, it.submit_remark) }
            .sortedByDescending { it.id.toInt() }
        return ok(c, page(rows, c.b("page")).map { lostJson(c, it) })
    }

    /** The refusal's message key for a claim on order number `no`, null when the user's paid order has it. */
    private fun lostOrderRefusal(user: String, no: String): String? {
        if (state.user(user) == null) return "user_unknown"
        if (no.isEmpty()) return "lost_order_required"
        val (_, status) = state.orderOfUser(user, no) ?: return "lost_order_unknown"
        return if (status in UNPAID_ORDER) "lost_order_not_paid" else null
    }

    /** SendLostpackageCheck {user, order: order number}. */
    private fun checkLost(c: Call): Reply =
        lostOrderRefusal(c.b("user"), c.b("order").trim())?.let { fail(c, it) } ?: ok(c, null, "lost_check_ok")

    /** SendLostpackage {user, order, cashback (yuan), submit_remark, base64:[…]}: waits for checking. */
    private fun saveLost(c: Call): Reply {
        val user = c.b("user")
        val no = c.b("order").trim()
        lostOrderRefusal(user, no)?.let { return fail(c, it) }
        val cashback = amount(c.b("cashback")) ?: return fail(c, "amount_invalid")
        val images = c.bList("base64")
        if (images.isEmpty() || !images.all { isImage(it) }) return fail(c, "lost_image_required")
        val p = LostPackage(
            id = state.nextId("lostpackage"), user = user, order_id = state.orderOfUser(user, no)!!.first, order_no = no,
            cashback = money(cashback), submit_remark = c.b("submit_remark").trim(), images = images.map { state.storeUpload(it, "lostpkg") },
            status = "1", create_date = state.today(), create_time = state.timeNow(), mod_date = state.today()
        )
        state.lostPackages.add(p)
        return ok(c, null, "lost_saved")
    }

    /** SendLostpackageCancel {id, user}: the user's own claim while it waits for checking. */
    private fun cancelLost(c: Call): Reply {
        val p = state.lostPackages.firstOrNull { it.id == c.b("id") && it.user == c.b("user") } ?: return fail(c, "not_found")
        if (p.status != "1") return fail(c, "lost_not_cancellable")
        p.status = "-1"
        p.cancel_remark = state.text(c.lang, "lost_cancelled_by_user")
        p.mod_date = state.today()
        return ok(c, null, "cancelled")
    }

    /** SendIdAndUser {id, user}: the ledger rows of the user's claim. */
    private fun lostBalance(c: Call): Reply {
        val p = state.lostPackages.firstOrNull { it.id == c.b("id") && it.user == c.b("user") } ?: return fail(c, "not_found", emptyList<Any>())
        return ok(c, refRows(c, LOST, p.id))
    }

    private fun lostPosting(lang: String, p: LostPackage) = Posting(
        p.user, Currency.CNY, num(p.cashback), T_LOST, say(lang, "ledger_lost", "no" to lostNo(p), "order" to p.order_no), LOST, p.id
    )

    /** The app's Lostpackage (models/Lostpackage.kt). */
    private fun lostJson(c: Call, p: LostPackage): JsonObject = jo(
        "id" to p.id,
        "user" to p.user,
        "lost_no" to lostNo(p),
        "order_id" to p.order_id,
        "order_no" to p.order_no,
        "cashback" to p.cashback,
        "submit_remark" to p.submit_remark,
        "image" to p.images.firstOrNull().orEmpty(),
        "path_image" to c.fileUrl(p.images.firstOrNull()),
        "all_path_image" to p.images.map { c.fileUrl(it) },
        "attachment" to p.images.joinToString(","),
        "status" to p.status,
        "status_" to state.text(c.lang, "lost_status_" + p.status),
        "admin_quote" to "",
        "approved_remark" to p.approved_remark,
        "approved_date" to p.approved_date,
        "approved_time" to p.approved_time,
        "approved_upload" to "",
        "path_approved_upload" to "",
        "cancel_remark" to p.cancel_remark,
        "is_delete" to "0",
        "create_by" to p.user,
        "create_date" to p.create_date,
        "create_time" to p.create_time,
        "mod_by" to p.user,
        "mod_date" to p.mod_date
    )

    // ---- found parcels ---------------------------------------------------------------------

    /** SendSearchWithAuth {search "<text>|<status>", …}: parcels without owner plus the user's own claims. */
    private fun foundParcels(c: Call): Reply {
        val u = authUser(c) ?: return fail(c, "auth_failed", emptyList<Any>())
        val (text, status) = search(c.b("search"))
        val rows = state.foundParcels.filter { it.status == "0" || it.user == u.id }
            .filter { status == "-2" || it.status == status }
            .filter { matches(text, parcelNo(it), it.tracking, lotOf(it)?.lot_name) }
            .sortedByDescending { it.id.toInt() }
        return ok(c, page(rows, c.b("page")).map { parcelJson(c, it) })
    }

    /** The refusal's message key for claiming the parcel of SendGoodconfirm {username, password, id, base64}, null when allowed. */
    private fun parcelClaimRefusal(c: Call): String? {
        authUser(c) ?: return "auth_failed"
        val p = state.foundParcels.firstOrNull { it.id == c.b("id") } ?: return "not_found"
        if (p.status != "0") return "goods_already_claimed"
        return if (isImage(c.b("base64"))) null else "goods_proof_required"
    }

    private fun checkClaimParcel(c: Call): Reply = parcelClaimRefusal(c)?.let { fail(c, it) } ?: ok(c, null, "goods_check_ok")

    /** Claims the parcel for the user with the proof image; staff then give it to them or refuse. */
    private fun claimParcel(c: Call): Reply {
        parcelClaimRefusal(c)?.let { return fail(c, it) }
        val p = state.foundParcels.first { it.id == c.b("id") }
        p.status = "1"
        p.user = authUser(c)!!.id
        p.proof = state.storeUpload(c.b("base64"), "goodsproof")
        p.mod_date = state.today()
        return ok(c, null, "goods_claimed")
    }

    private fun lotOf(p: FoundParcel): Lot? = state.lots.firstOrNull { it.id == p.lot }

    /** The app's Good: lot_id carries the lot's name (the screens show it as the lot). */
    private fun parcelJson(c: Call, p: FoundParcel): JsonObject {
        val lot = lotOf(p)
        return jo(
            "id" to p.id,
            "goodsconfirm_no" to parcelNo(p),
            "tracking" to p.tracking,
            "lot_id" to (lot?.lot_name ?: p.lot),
            "lot_name" to (lot?.lot_name ?: ""),
            "no" to p.no,
            "image" to p.images.map { jo("image" to it, "path_image" to c.fileUrl(it)) },
            "mod_date" to p.mod_date,
            "approved_date" to p.approved_date.ifEmpty { null },
            "status" to p.status,
            "status_txt" to state.text(c.lang, "goods_status_" + p.status),
            "cancel_remark" to p.cancel_remark,
            "user" to p.user,
            "date_warehouse" to p.date_warehouse,
            "date_outofchina" to (lot?.date_outofchina ?: NOT_YET),
            "date_thai" to (lot?.date_thai ?: NOT_YET)
        )
    }

    // ---- mall ------------------------------------------------------------------------------

    /** SendSearch {search: text, page}. */
    private fun mall(c: Call): Reply {
        val (text, _) = search(c.b("search"))
        val rows = state.mallProducts.filter { matches(text, it.name, it.code) }
        return ok(c, page(rows, c.b("page")).map {
            jo("id" to it.id, "name" to it.name, "code" to it.code, "range_price" to rangePrice(it), "image" to it.image, "path_image" to c.fileUrl(it.image))
        })
    }

    /** obj = the product, detail = its variants with stock. */
    private fun mallDetail(c: Call): Reply {
        val m = state.mallProducts.firstOrNull { it.id == c.p("id") }
            ?: return fail(c, "not_found", null, "detail" to emptyList<Any>())
        return ok(
            c, jo(
                "id" to m.id, "name" to m.name, "code" to m.code, "range_price" to rangePrice(m), "desc" to m.desc,
                "detail" to m.detail, "image" to m.image, "path_image" to c.fileUrl(m.image)
            ), "ok",
            "detail" to m.variants.map {
                val image = it.image.ifEmpty { m.image }
                jo(
                    "id" to it.id, "mall_id" to m.id, "name" to it.name, "image" to image, "path_image" to c.fileUrl(image),
                    "price" to it.price, "remain" to it.remain.toString()
                )
            }
        )
    }

    /** One price, or "lowest - highest" when the variants differ. */
    private fun rangePrice(m: MallProduct): String {
        val prices = m.variants.map { num(it.price) }
        val lo = prices.minOrNull() ?: return "0.00"
        val hi = prices.maxOrNull()!!
        return if (lo.compareTo(hi) == 0) money(lo) else money(lo) + " - " + money(hi)
    }

    /** What a SendMall {user, mall_id, mall_detail_id, price, stock, amount} would buy; the price is the variant's, not the app's. */
    private class Purchase(val user: User, val product: MallProduct, val variant: MallVariant, val amount: Int, val total: BigDecimal)

    /** The purchase, or the refusal's message key. */
    private fun purchase(c: Call): Any {
        val u = state.user(c.b("user")) ?: return "user_unknown"
        val m = state.mallProducts.firstOrNull { it.id == c.b("mall_id") } ?: return "not_found"
        val v = m.variants.firstOrNull { it.id == c.b("mall_detail_id") } ?: return "mall_variant_required"
        val amount = c.b("amount").toIntOrNull()?.takeIf { it >= 1 } ?: return "amount_invalid"
        if (amount > v.remain) return "mall_stock_not_enough"
        val total = times(num(v.price), BigDecimal(amount))
        if (total > state.ledger.balance(u.id, Currency.THB)) return "balance_not_enough"
        return Purchase(u, m, v, amount, total)
    }

    private fun checkMall(c: Call): Reply = when (val p = purchase(c)) {
        is Purchase -> ok(c, null, "mall_check_ok")
        else -> fail(c, p as String)
    }

    /** THB −price × amount, stock −amount, and the purchase's parcel from the parcels area. */
    private fun saveMall(c: Call): Reply {
        val r = purchase(c)
        val p = r as? Purchase ?: return fail(c, r as String)
        val o = MallOrder(
            id = state.nextId("mall_order"), user = p.user.id, mall_id = p.product.id, mall_detail_id = p.variant.id,
            item = p.product.name + " (" + p.variant.name + ")", price = p.variant.price, amount = p.amount, total = money(p.total),
            create_date = state.today(), create_time = state.timeNow()
        )
        val posted = postAll(
            Posting(o.user, Currency.THB, p.total.negate(), T_MALL, say(c.lang, "ledger_mall", "no" to mallNo(o), "item" to o.item, "amount" to o.amount.toString()), MALL, o.id)
        )
        if (!posted) return fail(c, "balance_not_enough")
        p.variant.remain -= p.amount
        o.parcel = state.addMallParcel?.invoke(o.user, mallNo(o), o.item, o.amount) ?: ""
        state.mallOrders.add(o)
        return ok(c, null, "mall_saved")
    }

    private fun shopbackNo(s: Shopback) = docNo("SC", s.id)

    private fun lostNo(p: LostPackage) = docNo("LP", p.id)

    private fun parcelNo(p: FoundParcel) = docNo("GC", p.id)

    private fun mallNo(o: MallOrder) = docNo("ML", o.id)

    companion object {
        const val SEED = "/seed-claims.json"
        const val SHOPBACK = "shop_cashback"
        const val LOST = "lostpackage"
        const val MALL = "mall"
        /** Order statuses before payment (and cancelled): no claim on them. */
        private val UNPAID_ORDER = setOf("0", "1", "-1")
        private val IN_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT)
        private val OUT_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
    }
}
