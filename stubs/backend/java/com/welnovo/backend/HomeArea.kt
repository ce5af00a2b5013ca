// Replacement of the service's backend: home page and account endpoints.
package com.welnovo.backend

import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.SecureRandom

class HomeArea(state: State) : Area(state) {
    private val random = SecureRandom()

    override fun register(r: Router) {
        r.get("user/dashboard/{user}", ::dashboard)
        r.get("user/cash/{user}", ::cash)
        r.post("notification/user/{user}", ::notification)
        // getLotToday has no @Path, so the app asks for the literal "/%7Blang%7D/lot/today".
        r.get("{lang}/lot/today", ::lotToday)
        r.post("{lang}/lot/today", ::lotToday)
        r.post("product_type/all", ::productTypes)
        r.get("product_type/all", ::productTypes)
        r.get("line/url/android/{user}", ::lineUrl)
        r.get("line/connect/{user}", ::lineConnect)
        r.get("linenotify/revoke/{user}", ::lineRevoke)
        r.post("notice", ::notices)
        r.get("bank/account", ::banks)
        r.get("{lang}/balance/type", ::balanceTypes)
        r.post("{lang}/product", ::product)

        // Unread notices: those above the highest id the user has listed.
        state.counters["notice"] = { u -> state.notices.count { (it.id.toIntOrNull() ?: 0) > (state.noticeSeen[u.id] ?: 0) } }
    }

    private fun dashboard(c: Call): Reply {
        val u = state.user(c.p("user")) ?: return fail(c, "user_unknown")
        return ok(
            c, jo(
                "balance" to state.money(state.ledger.balance(u.id, Currency.THB)),
                "balance_cn" to state.money(state.ledger.balance(u.id, Currency.CNY)),
                "balance_point" to state.money(state.ledger.balance(u.id, Currency.POINT)),
                "code" to u.code,
                "code_sea" to u.code_sea,
                "cn_tel" to phones(state.resource(c.lang, "cn_tel_value")),
                "th_tel" to phones(state.resource(c.lang, "th_tel_value"))
            )
        )
    }

    /** The service's phone numbers, as staff keep them in one text (comma or line separated). */
    private fun phones(text: String): List<String> = text.split(",", "\n").map { it.trim() }.filter { it.isNotEmpty() }

    /** obj = THB balance as a plain number. */
    private fun cash(c: Call): Reply {
        val u = state.user(c.p("user")) ?: return fail(c, "user_unknown", "0.00")
        return ok(c, state.money(state.ledger.balance(u.id, Currency.THB)))
    }

    /** Badge counts (strings) for cart, order, payment, notice and every menu key, plus balances. */
    private fun notification(c: Call): Reply {
        val u = state.user(c.p("user")) ?: return fail(c, "user_unknown")
        val thb = state.money(state.ledger.balance(u.id, Currency.THB))
        val cny = state.money(state.ledger.balance(u.id, Currency.CNY))
        val o = jo(
            "cash" to thb, "cash_value" to thb, "cash_cn" to cny, "cash_cn_value" to cny, "pin" to u.pin
        )
        val keys = linkedSetOf("cart", "order", "payment", "notice")
        state.roles.values.forEach { keys.addAll(it) }
        keys.addAll(state.counters.keys)
        keys.forEach { k -> o.addProperty(k, (state.counters[k]?.invoke(u) ?: 0).toString()) }
        return ok(c, o)
    }

    /**
     * Per transport (car, ship) from the lots: shipment = lots that left China and have not arrived,
     * arrive = lots of the latest arrival date in Thailand, notArrive = lots still in China.
     * Both reply shapes: objs (one per transport with lots) / obj (all together) and str/str2/str3
     * (shipment / still in China / arrived) with card colours.
     */
    private fun lotToday(c: Call): Reply {
        class Card(val carrier: String, val type: String, val shipment: String, val arrive: String, val notArrive: String)

        val cards = listOf("0" to "car", "1" to "ship").mapNotNull { (ship, key) ->
            val lots = state.lots.filter { it.ship == ship }
            if (lots.isEmpty()) return@mapNotNull null
            val arrived = lots.filter { it.date_thai != NOT_YET }
            val latest = arrived.maxByOrNull { sortable(it.date_thai) }?.date_thai
            Card(
                carrier = state.resource(c.lang, key),
                type = lots.map { it.lot_type_name }.distinct().joinToString(", "),
                shipment = lots.filter { it.date_outofchina != NOT_YET && it.date_thai == NOT_YET }.joinToString(", ") { it.lot_name },
                arrive = arrived.filter { it.date_thai == latest }.joinToString(", ") { it.lot_name },
                notArrive = lots.filter { it.date_outofchina == NOT_YET }.joinToString(", ") { it.lot_name }
            )
        }
        fun cardJson(k: Card) = jo("shipment" to k.shipment, "arrive" to k.arrive, "notArrive" to k.notArrive, "carrier" to k.carrier, "type" to k.type)
        fun summary(pick: (Card) -> String) =
            cards.filter { pick(it).isNotEmpty() }.joinToString("\n") { it.carrier + ": " + pick(it) }

        val all = jo(
            "shipment" to cards.map { it.shipment }.filter { it.isNotEmpty() }.joinToString(", "),
            "arrive" to cards.map { it.arrive }.filter { it.isNotEmpty() }.joinToString(", "),
            "notArrive" to cards.map { it.notArrive }.filter { it.isNotEmpty() }.joinToString(", "),
            "carrier" to cards.joinToString(" / ") { it.carrier },
            "type" to cards.map { it.type }.filter { it.isNotEmpty() }.joinToString(", ")
        )
        return ok(
            c, all, "ok",
            "objs" to cards.map { cardJson(it) },
            "str" to summary { it.shipment }, "color" to "#455A64",
            "str2" to summary { it.notArrive }, "color2" to "#F9A825",
            "str3" to summary { it.arrive }, "color3" to "#2E7D32"
        )
    }

    /** ProductTypeBean {car, ship} and, for MenuFragment, objs / obj = ship rows first, then car rows. */
    private fun productTypes(c: Call): Reply {
        val live = state.productTypes.filter { it.is_delete == "0" }
        val ship = live.filter { it.type == "1" }.map { productTypeJson(it) }
        val car = live.filter { it.type == "0" }.map { productTypeJson(it) }
        return ok(c, ship + car, "ok", "car" to car, "ship" to ship, "objs" to ship + car)
    }

    private fun productTypeJson(p: ProductType): JsonObject = jo(
        "amount" to p.amount, "create_by" to p.create_by, "create_date" to p.create_date, "cubic" to p.cubic,
        "desc" to p.desc, "id" to p.id, "is_default" to p.is_default, "is_delete" to p.is_delete, "kg" to p.kg,
        "mod_by" to p.mod_by, "mod_date" to p.mod_date, "name" to p.name, "sale_amount" to p.sale_amount,
        "sale_cubic" to p.sale_cubic, "sale_kg" to p.sale_kg, "type" to p.type
    )

    /** obj {url: a page of this server that links the account when opened, line_uid: null until linked}. */
    private fun lineUrl(c: Call): Reply {
        val u = state.user(c.p("user")) ?: return fail(c, "user_unknown")
        return ok(c, jo("url" to c.base + "line/connect/" + u.id, "line_uid" to u.line_uid))
    }

    /** The page the app opens in a browser: links the user's LINE notifications. */
    private fun lineConnect(c: Call): Reply {
        val u = state.user(c.p("user")) ?: return Reply.status(404, "unknown user")
        if (u.line_uid == null) u.line_uid = "U" + (1..32).map { "0123456789abcdef"[random.nextInt(16)] }.joinToString("")
        val text = state.text(c.lang, "line_linked")
        return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>LINE</title></head><body><p>$text</p></body></html>")
    }

    private fun lineRevoke(c: Call): Reply {
        val u = state.user(c.p("user")) ?: return fail(c, "user_unknown")
        u.line_uid = null
        return ok(c, null, "line_revoked")
    }

    /** SendLoginPage {username, password, page}: newest first, 10 a page; marks them read. */
    private fun notices(c: Call): Reply {
        val u = state.auth(c.b("username"), c.b("password")) ?: return fail(c, "auth_failed", emptyList<Any>())
        val sorted = state.notices.sortedByDescending { it.id.toIntOrNull() ?: 0 }
        val maxId = sorted.firstOrNull()?.id?.toIntOrNull() ?: 0
        if (maxId > (state.noticeSeen[u.id] ?: 0)) state.noticeSeen[u.id] = maxId
        return ok(c, page(sorted, c.b("page")).map {
            jo("create_date" to it.create_date, "create_time" to it.create_time, "id" to it.id, "notice_no" to it.notice_no, "text" to it.text)
        })
    }

    private fun banks(c: Call): Reply = ok(
        c, state.banks.map {
            jo("bank_name" to it.bank_name, "bank_type" to it.bank_type, "bank_branch" to it.bank_branch, "bank_acc" to it.bank_acc, "bank_no" to it.bank_no)
        }, "ok",
        "alipays" to state.alipayBanks.map {
            jo("bank_type" to it.bank_type, "name_cn" to it.name_cn, "name_en" to it.name_en, "url" to it.url, "image" to c.fileUrl(it.image))
        }
    )

    private fun balanceTypes(c: Call): Reply = ok(c, state.balanceTypes.map {
        jo(
            "create_by" to "admin", "create_date" to "", "id" to it.id, "is_delete" to "0",
            "mod_by" to "admin", "mod_date" to "", "name" to (it.name[c.lang] ?: it.name["th"] ?: "")
        )
    })

    /** SendProduct {url}: the catalogue product with that url; price_th = price × rate_order. */
    private fun product(c: Call): Reply {
        val url = c.b("url").trim()
        if (url.isEmpty()) return fail(c, "product_url_required")
        val p = state.products.firstOrNull { normalize(it.url) == normalize(url) } ?: return fail(c, "product_not_found")
        val rate = state.settingNumber("rate_order")
        val priceTh = (p.price.toBigDecimalOrNull() ?: BigDecimal.ZERO).multiply(rate).setScale(2, RoundingMode.HALF_UP)
        return ok(
            c, jo(
                "color" to p.colors.map { it.value },
                "external_image" to p.external_image.map { c.fileUrl(it) },
                "main_image" to c.fileUrl(p.main_image),
                "min_num" to p.min_num,
                "newcolor" to p.colors.map { it.type + "|" + it.value },
                "newprice" to p.newprice.ifEmpty { p.price },
                "newsize" to p.sizes.map { it.type + "|" + it.value },
                "price" to p.price,
                "priceRange" to p.priceRange,
                "price_th" to priceTh.toDouble(),
                "product_name" to p.product_name,
                "shop_name" to p.shop_name,
                "size" to p.sizes.map { it.value },
                "skus" to p.skus.mapValues { (_, s) -> jo("price" to jo("priceText" to s.price), "quantity" to s.quantity) },
                "unit" to p.unit,
                "url" to p.url
            )
        )
    }

    private fun normalize(url: String): String =
        url.trim().replace(Regex("^[a-zA-Z]+://"), "").removePrefix("www.").trimEnd('/')

    /** dd/MM/yyyy → yyyyMMdd for ordering. */
    private fun sortable(d: String): String = d.split("/").let { if (it.size == 3) it[2] + it[1] + it[0] else d }

    companion object {
        const val NOT_YET = "00/00/0000"
    }
}
