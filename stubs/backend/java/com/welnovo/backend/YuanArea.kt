// Replacement of the service's backend: yuan services — transfers to Chinese accounts, Alipay top-ups, Taobao payments.
package com.welnovo.backend

import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * A yuan transfer to a Chinese account the customer names (acc_name text and/or an attachment).
 * total in yuan, usecash = total × rate in baht. status "1" waiting (THB debited), "2" transferred
 * (approved_upload = the bank's proof), "0" not paid yet, "-1" cancelled (refunded).
 */
data class Transfer(
    var id: String = "",
    var user: String = "",
    var total: String = "0.00",
    var rate: String = "0.00",
    var usecash: String = "0.00",
    var acc_name: String = "",
    var acc_no: String = "",
    var acc_bank: String = "",
    var acc_branch: String = "",
    var remark: String = "",
    var attachment: String = "",
    var approved_upload: String = "",
    var approved_date: String = "",
    var approved_time: String = "",
    var approved_remark: String = "",
    var cancel_remark: String = "",
    var status: String = "1",
    var create_date: String = "",
    var create_time: String = ""
)

/**
 * A top-up of the customer's Alipay account, same states and money as Transfer. alipay_id / taobao_id
 * are kept readable (the app sends them enciphered); the three passwords stay as the app sent them.
 */
data class AlipayTopup(
    var id: String = "",
    var user: String = "",
    var total: String = "0.00",
    var rate: String = "0.00",
    var usecash: String = "0.00",
    var remark: String = "",
    var alipay_id: String = "",
    var taobao_id: String = "",
    var alipay_password: String = "",
    var taobao_password: String = "",
    var password_alipay: String = "",
    var attachment: String = "",
    var approved_upload: String = "",
    var approved_date: String = "",
    var approved_time: String = "",
    var approved_remark: String = "",
    var cancel_remark: String = "",
    var status: String = "1",
    var create_date: String = "",
    var create_time: String = ""
)

/** One Taobao order paid for the customer: price in yuan; status "1" waiting, "2" paid, "-1" cancelled (yuan refunded). */
data class TaobaoLine(
    var id: String = "",
    var order: String = "",
    var price: String = "0.00",
    var status: String = "1",
    var cancel_remark: String = ""
)

/**
 * A Taobao payment request as the calculator priced it: total_order = Σ line prices (yuan),
 * usecash_cn = yuan taken from the CNY balance (cash_cn = that balance then), price_th = service fee,
 * usecash = baht paid = (total_order − usecash_cn) × rate_order + price_th.
 */
data class TaobaoPayment(
    var id: String = "",
    var user: String = "",
    var taobao_name: String = "",
    var taobao_password: String = "",
    var submit_remark: String = "",
    var remark: String = "",
    var total_order: String = "0.00",
    var cash_cn: String = "0.00",
    var usecash_cn: String = "0.00",
    var price_th: String = "0.00",
    var usecash: String = "0.00",
    var lines: MutableList<TaobaoLine> = mutableListOf(),
    var create_date: String = "",
    var create_time: String = ""
)

class YuanArea(state: State) : ServiceArea(state) {

    /** A Taobao price quote (all amounts already rounded). */
    private class Quote(val totalOrder: BigDecimal, val cashCn: BigDecimal, val useCn: BigDecimal, val fee: BigDecimal, val baht: BigDecimal)

    init {
        val seed = readSeed(SEED)
        state.transfers.addAll(seed.rows("transfers", Transfer::class.java))
        state.alipays.addAll(seed.rows("alipays", AlipayTopup::class.java))
        state.taobaos.addAll(seed.rows("taobaos", TaobaoPayment::class.java))
        state.reserveIds("transfer", state.transfers.map { it.id })
        state.reserveIds("alipay", state.alipays.map { it.id })
        state.reserveIds("taobao", state.taobaos.map { it.id })
        state.reserveIds("taobao_line", state.taobaos.flatMap { t -> t.lines.map { it.id } })
        // Staff-left states in the ledger: paid on creation ("0" = not paid yet), refunded when cancelled.
        state.transfers.filter { it.status != "0" }.forEach { t ->
            val rows = mutableListOf(transferPosting("th", t))
            if (t.status == "-1") rows.add(refund("th", t.user, num(t.usecash), Currency.THB, TRANSFER, t.id, transferNo(t)))
            seedPost("transfer ${t.id}", *rows.toTypedArray())
        }
        state.alipays.filter { it.status != "0" }.forEach { a ->
            val rows = mutableListOf(alipayPosting("th", a))
            if (a.status == "-1") rows.add(refund("th", a.user, num(a.usecash), Currency.THB, ALIPAY, a.id, alipayNo(a)))
            seedPost("alipay ${a.id}", *rows.toTypedArray())
        }
        state.taobaos.forEach { t ->
            val rows = taobaoPostings("th", t).toMutableList()
            t.lines.filter { it.status == "-1" }.forEach { l ->
                rows.add(refund("th", t.user, num(l.price), Currency.CNY, TAOBAO, t.id, taobaoNo(t) + " " + l.order))
            }
            seedPost("taobao ${t.id}", *rows.toTypedArray())
        }
        state.counters["transfer"] = { u -> state.transfers.count { it.user == u.id && it.status == "1" } }
        state.counters["alipay"] = { u -> state.alipays.count { it.user == u.id && it.status == "1" } }
        state.counters["taobao"] = { u -> state.taobaos.count { t -> t.user == u.id && t.lines.any { it.status == "1" } } }
    }

    override fun register(r: Router) {
        r.post("{lang}/transfer/user/{user}", ::transfers)
        r.post("{lang}/transfer/save", ::saveTransfer)
        r.post("{lang}/transfer/balance", ::transferBalance)
        r.post("{lang}/alipay", ::alipays)
        r.post("{lang}/alipay/save", ::saveAlipay)
        r.post("{lang}/alipay/balance", ::alipayBalance)
        r.post("{lang}/taobao/user", ::taobaos)
        r.post("{lang}/taobao/calculator", ::calculator)
        r.post("{lang}/taobao/save", ::saveTaobao)
        r.post("{lang}/taobao/remark", ::taobaoRemark)
        r.post("{lang}/taobao/balance", ::taobaoBalance)
    }

    private fun refund(lang: String, user: String, amount: BigDecimal, currency: Currency, prefix: String, id: String, no: String) =
        Posting(user, currency, amount, T_REFUND, say(lang, "ledger_refund", "no" to no), prefix, id)

    // ---- transfers -------------------------------------------------------------------------

    /** SendSearch {search "<text>|<status>", page}. */
    private fun transfers(c: Call): Reply {
        val u = state.user(c.p("user")) ?: return fail(c, "user_unknown", emptyList<Any>())
        val (text, status) = search(c.b("search"))
        val rows = state.transfers.filter { it.user == u.id && (status == "-2" || it.status == status) }
            .filter { matches(text, transferNo(it), it.acc_name, it.remark, it.total) }
            .sortedByDescending { it.id.toInt() }
        return ok(c, page(rows, c.b("page")).map { transferJson(c, it) })
    }

    /** SendTransfer {username, password, total (yuan), acc_name, remark, base64?}: THB −total × rate_transfer. */
    private fun saveTransfer(c: Call): Reply {
        val u = authUser(c) ?: return fail(c, "auth_failed")
        val total = amount(c.b("total")) ?: return fail(c, "amount_invalid")
        val rate = state.settingNumber("rate_transfer")
        if (rate.signum() <= 0) return fail(c, "rate_unknown")
        val accName = c.b("acc_name").trim()
        val image = state.storeUpload(c.b("base64"), "transfer")
        if (accName.isEmpty() && image.isEmpty()) return fail(c, "transfer_account_required")
        val t = Transfer(
            id = state.nextId("transfer"), user = u.id, total = money(total), rate = money(rate), usecash = money(times(total, rate)),
            acc_name = accName, remark = c.b("remark").trim(), attachment = image, status = "1",
            create_date = state.today(), create_time = state.timeNow()
        )
        if (!postAll(transferPosting(c.lang, t))) return fail(c, "balance_not_enough")
        state.transfers.add(t)
        return ok(c, null, "transfer_saved")
    }

    private fun transferPosting(lang: String, t: Transfer) = Posting(
        t.user, Currency.THB, num(t.usecash).negate(), T_TRANSFER,
        say(lang, "ledger_transfer", "no" to transferNo(t), "total" to t.total, "rate" to t.rate), TRANSFER, t.id
    )

    /** SendId {id}: the ledger rows of one transfer. */
    private fun transferBalance(c: Call): Reply {
        val t = state.transfers.firstOrNull { it.id == c.b("id") } ?: return fail(c, "not_found", emptyList<Any>())
        return ok(c, refRows(c, TRANSFER, t.id))
    }

    private fun transferJson(c: Call, t: Transfer): JsonObject = jo(
        "id" to t.id,
        "user" to t.user,
        "transfer_no" to transferNo(t),
        "create_date" to t.create_date,
        "create_time" to t.create_time,
        "acc_name" to t.acc_name,
        "acc_no" to t.acc_no,
        "acc_bank" to t.acc_bank,
        "acc_branch" to t.acc_branch,
        "total" to t.total,
        "rate" to t.rate,
        "usecash" to t.usecash,
        "remark" to t.remark,
        "attachment" to t.attachment,
        "path_attachment" to c.fileUrl(t.attachment),
        "approved_upload" to t.approved_upload,
        "path_approved_upload" to c.fileUrl(t.approved_upload),
        "approved_date" to t.approved_date,
        "approved_time" to t.approved_time,
        "approved_remark" to t.approved_remark,
        "cancel_remark" to t.cancel_remark,
        "status" to t.status,
        "status_" to state.text(c.lang, "transfer_status_" + t.status)
    )

    // ---- Alipay top-ups --------------------------------------------------------------------

    /** SendSearchWithAuth {search "<text>|<status>", page, username, password}. */
    private fun alipays(c: Call): Reply {
        val u = authUser(c) ?: return fail(c, "auth_failed", emptyList<Any>())
        val (text, status) = search(c.b("search"))
        val rows = state.alipays.filter { it.user == u.id && (status == "-2" || it.status == status) }
            .filter { matches(text, alipayNo(it), it.alipay_id, it.taobao_id, it.remark, it.total) }
            .sortedByDescending { it.id.toInt() }
        return ok(c, page(rows, c.b("page")).map { alipayJson(c, it) })
    }

    /**
     * SendAlipay {username, password, total (yuan), remark, taobao_id, taobao_password, alipay_id,
     * alipay_password, password_alipay (enciphered), base64?}: THB −total × rate_transfer (the rate the
     * screen shows and limits by).
     */
    private fun saveAlipay(c: Call): Reply {
        val u = authUser(c) ?: return fail(c, "auth_failed")
        val total = amount(c.b("total")) ?: return fail(c, "amount_invalid")
        val rate = state.settingNumber("rate_transfer")
        if (rate.signum() <= 0) return fail(c, "rate_unknown")
        val alipayId = readable(c.b("alipay_id"))
        if (alipayId.isEmpty()) return fail(c, "alipay_id_required")
        val a = AlipayTopup(
            id = state.nextId("alipay"), user = u.id, total = money(total), rate = money(rate), usecash = money(times(total, rate)),
            remark = c.b("remark").trim(), alipay_id = alipayId, taobao_id = readable(c.b("taobao_id")),
            alipay_password = c.b("alipay_password"), taobao_password = c.b("taobao_password"), password_alipay = c.b("password_alipay"),
            attachment = state.storeUpload(c.b("base64"), "alipay"), status = "1",
            create_date = state.today(), create_time = state.timeNow()
        )
        if (!postAll(alipayPosting(c.lang, a))) return fail(c, "balance_not_enough")
        state.alipays.add(a)
        return ok(c, null, "alipay_saved")
    }

    /** An account name the app sent enciphered, in clear; text that is not cipher text stays as sent. */
    private fun readable(s: String): String = (BackendCipher.decryptOrNull(s) ?: s).trim()

    private fun alipayPosting(lang: String, a: AlipayTopup) = Posting(
        a.user, Currency.THB, num(a.usecash).negate(), T_ALIPAY,
        say(lang, "ledger_alipay", "no" to alipayNo(a), "total" to a.total, "rate" to a.rate), ALIPAY, a.id
    )

    private fun alipayBalance(c: Call): Reply {
        val a = state.alipays.firstOrNull { it.id == c.b("id") } ?: return fail(c, "not_found", emptyList<Any>())
        return ok(c, refRows(c, ALIPAY, a.id))
    }

    private fun alipayJson(c: Call, a: AlipayTopup): JsonObject = jo(
        "id" to a.id,
        "user" to a.user,
        "alipay_no" to alipayNo(a),
        "alipay_id" to a.alipay_id,
        "taobao_id" to a.taobao_id,
        "create_date" to a.create_date,
        "create_time" to a.create_time,
        "total" to a.total,
        "rate" to a.rate,
        "usecash" to a.usecash,
        "remark" to a.remark,
        "attachment" to a.attachment,
        "path_attachment" to c.fileUrl(a.attachment),
        "approved_upload" to a.approved_upload,
        "path_approved_upload" to c.fileUrl(a.approved_upload),
        "approved_date" to a.approved_date,
        "approved_time" to a.approved_time,
        "approved_remark" to a.approved_remark,
        "cancel_remark" to a.cancel_remark,
        "status" to a.status,
        "status_" to state.text(c.lang, "alipay_status_" + a.status)
    )

    // ---- Taobao payments -------------------------------------------------------------------

    /** SendSearchWithAuth {search "<text>|", page, …}. */
    private fun taobaos(c: Call): Reply {
        val u = authUser(c) ?: return fail(c, "auth_failed", emptyList<Any>())
        val (text, status) = search(c.b("search"))
        val rows = state.taobaos.filter { t -> t.user == u.id && (status == "-2" || t.lines.any { it.status == status }) }
            .filter { t -> matches(text, taobaoNo(t), t.taobao_name, t.remark, t.submit_remark) || t.lines.any { matches(text, it.order) } }
            .sortedByDescending { it.id.toInt() }
        return ok(c, page(rows, c.b("page")).map { taobaoJson(c, it) })
    }

    /**
     * Yuan first come from the CNY balance; the rest is paid in baht at rate_order, plus the service
     * fee (setting taobao_service) for each order.
     */
    private fun quote(user: String, sum: BigDecimal, orders: Int): Quote {
        val total = sum.setScale(2, RoundingMode.HALF_UP)
        val cashCn = state.ledger.balance(user, Currency.CNY)
        val useCn = total.min(cashCn).max(BigDecimal.ZERO)
        val fee = times(state.settingNumber("taobao_service"), BigDecimal(orders))
        val baht = times(total - useCn, state.settingNumber("rate_order")) + fee
        return Quote(total, cashCn, useCn, fee, baht)
    }

    /** SendTaobaoCalculator {user, order: number of orders, price: Σ yuan}. */
    private fun calculator(c: Call): Reply {
        val u = state.user(c.b("user")) ?: return fail(c, "user_unknown")
        val orders = c.b("order").toIntOrNull()?.takeIf { it >= 0 } ?: return fail(c, "amount_invalid")
        val total = c.b("price").replace(",", "").toBigDecimalOrNull()?.takeIf { it.signum() >= 0 } ?: return fail(c, "amount_invalid")
        val q = quote(u.id, total, orders)
        return ok(c, calculatorJson(money(q.totalOrder), money(q.baht), money(q.fee), money(q.cashCn)))
    }

    /** obj of taobao/calculator and Taobao.calculator: price_cn = baht to pay, cash_cn = yuan balance, price_th = service fee. */
    private fun calculatorJson(totalOrder: String, baht: String, fee: String, cashCn: String) =
        jo("total_order" to totalOrder, "price_cn" to baht, "price_th" to fee, "cash_cn" to cashCn)

    /**
     * SendTaobao {username, password, taobao_name, taobao_password, submit_remark?, remark, order:[…], price:[…]}:
     * priced again here, then CNY −yuan used and THB −baht.
     */
    private fun saveTaobao(c: Call): Reply {
        val u = authUser(c) ?: return fail(c, "auth_failed")
        val name = c.b("taobao_name").trim()
        if (name.isEmpty()) return fail(c, "taobao_name_required")
        val orders = c.bList("order").map { it.trim() }
        val prices = c.bList("price")
        if (orders.isEmpty() || orders.size != prices.size) return fail(c, "taobao_orders_required")
        if (orders.any { it.isEmpty() }) return fail(c, "taobao_orders_required")
        val amounts = prices.map { amount(it) ?: return fail(c, "amount_invalid") }
        val q = quote(u.id, amounts.fold(BigDecimal.ZERO, BigDecimal::add), orders.size)
        val t = TaobaoPayment(
            id = state.nextId("taobao"), user = u.id, taobao_name = name, taobao_password = c.b("taobao_password"),
            submit_remark = c.b("submit_remark").trim(), remark = c.b("remark").trim(), total_order = money(q.totalOrder),
            cash_cn = money(q.cashCn), usecash_cn = money(q.useCn), price_th = money(q.fee), usecash = money(q.baht),
            lines = orders.indices.map { TaobaoLine(state.nextId("taobao_line"), orders[it], money(amounts[it]), "1") }.toMutableList(),
            create_date = state.today(), create_time = state.timeNow()
        )
        if (!postAll(*taobaoPostings(c.lang, t))) return fail(c, "balance_not_enough")
        state.taobaos.add(t)
        return ok(c, null, "taobao_saved")
    }

    private fun taobaoPostings(lang: String, t: TaobaoPayment): Array<Posting> {
        val detail = say(lang, "ledger_taobao", "no" to taobaoNo(t), "total" to t.total_order)
        return arrayOf(
            Posting(t.user, Currency.CNY, num(t.usecash_cn).negate(), T_TAOBAO, detail, TAOBAO, t.id),
            Posting(t.user, Currency.THB, num(t.usecash).negate(), T_TAOBAO, detail, TAOBAO, t.id)
        )
    }

    /** SendRemark {username, password, remark, id}: sent on every keystroke. */
    private fun taobaoRemark(c: Call): Reply {
        val u = authUser(c) ?: return fail(c, "auth_failed")
        val t = state.taobaos.firstOrNull { it.id == c.b("id") && it.user == u.id } ?: return fail(c, "not_found")
        t.remark = c.b("remark")
        return ok(c, null, "saved")
    }

    private fun taobaoBalance(c: Call): Reply {
        val t = state.taobaos.firstOrNull { it.id == c.b("id") } ?: return fail(c, "not_found", emptyList<Any>())
        return ok(c, refRows(c, TAOBAO, t.id))
    }

    private fun taobaoJson(c: Call, t: TaobaoPayment): JsonObject = jo(
        "id" to t.id,
        "user" to t.user,
        "taobao_no" to taobaoNo(t),
        "taobao_name" to t.taobao_name,
        "create_date" to t.create_date,
        "create_time" to t.create_time,
        "remark" to t.remark,
        "submit_remark" to t.submit_remark,
        "usecash" to t.usecash,
        "usecash_cn" to t.usecash_cn,
        "calculator" to calculatorJson(t.total_order, t.usecash, t.price_th, t.cash_cn),
        "detail" to t.lines.map {
            jo(
                "id" to it.id, "order" to it.order, "price" to it.price, "status" to it.status,
                "status_txt" to state.text(c.lang, "taobao_line_status_" + it.status), "cancel_remark" to it.cancel_remark
            )
        }
    )

    private fun transferNo(t: Transfer) = docNo("TF", t.id)

    private fun alipayNo(a: AlipayTopup) = docNo("AP", a.id)

    private fun taobaoNo(t: TaobaoPayment) = docNo("TB", t.id)

    companion object {
        const val SEED = "/seed-yuan.json"
        const val TRANSFER = "transfer"
        const val ALIPAY = "alipay"
        const val TAOBAO = "taobao"
    }
}
