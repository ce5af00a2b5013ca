// Replacement of the service's backend: balances, top-ups, withdrawals and points.
package com.welnovo.backend

import com.google.gson.JsonObject
import java.math.BigDecimal
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

/**
 * A top-up slip. date = when the customer says they paid ("yyyy-MM-dd HH:mm"); bank_type → State.banks
 * or State.alipayBanks; attachment = slip file. status "1" waiting for approval, "2" approved (THB credited),
 * "0" not paid (staff found no money), "-1" cancelled by the customer.
 */
data class Refill(
    var id: String = "",
    var user: String = "",
    var amount: String = "0.00",
    var date: String = "",
    var remark: String = "",
    var bank_type: String = "",
    var attachment: String = "",
    var status: String = "1",
    var cancel_remark: String = "",
    var create_date: String = "",
    var create_time: String = ""
)

/** A cash-out to the customer's bank account: status "1" requested (THB debited), "2" paid out, "-1" rejected (refunded). */
data class Withdrawal(
    var id: String = "",
    var user: String = "",
    var amount: String = "0.00",
    var bank_no: String = "",
    var branch_bank: String = "",
    var branch_name: String = "",
    var status: String = "1",
    var cancel_remark: String = "",
    var create_date: String = "",
    var create_time: String = ""
)

/** Yuan (kind "yuan", CNY ledger) or points (kind "point") changed into baht: amount in the source unit, baht credited. */
data class Exchange(
    var id: String = "",
    var user: String = "",
    var kind: String = "yuan",
    var amount: String = "0.00",
    var rate: String = "0.00",
    var baht: String = "0.00",
    var create_date: String = "",
    var create_time: String = ""
)

class MoneyArea(state: State) : ServiceArea(state) {

    init {
        val seed = readSeed(SEED)
        state.refills.addAll(seed.rows("refills", Refill::class.java))
        state.withdrawals.addAll(seed.rows("withdrawals", Withdrawal::class.java))
        state.exchanges.addAll(seed.rows("exchanges", Exchange::class.java))
        state.reserveIds("refill", state.refills.map { it.id })
        state.reserveIds("withdrawal", state.withdrawals.map { it.id })
        state.reserveIds("exchange", state.exchanges.map { it.id })
        // What staff did with them is in the ledger: approved top-ups credited, withdrawals debited (rejected ones refunded).
        state.refills.filter { it.status == "2" }.forEach { r ->
            seedPost("refill ${r.id}", Posting(r.user, Currency.THB, num(r.amount), T_REFILL, say("th", "ledger_refill", "no" to refillNo(r)), REFILL, r.id, r.attachment))
        }
        state.withdrawals.forEach { w ->
            val rows = mutableListOf(withdrawPosting("th", w))
            if (w.status == "-1") rows.add(Posting(w.user, Currency.THB, num(w.amount), T_REFUND, say("th", "ledger_withdraw_refund", "no" to withdrawNo(w)), WITHDRAW, w.id))
            seedPost("withdrawal ${w.id}", *rows.toTypedArray())
        }
        state.exchanges.forEach { e -> seedPost("exchange ${e.id}", *exchangePostings("th", e)) }
        state.counters["refill"] = { u -> state.refills.count { it.user == u.id && it.status == "1" } }
    }

    override fun register(r: Router) {
        r.post("{lang}/balance/user/{user}", ::balance)
        r.post("{lang}/balance/cn/user", ::balanceCn)
        r.post("{lang}/balance/cn/current", ::balanceCnCurrent)
        r.post("{lang}/balance/cn/withdraw/check", ::yuanCheck)
        r.post("{lang}/balance/cn/withdraw/save", ::yuanSave)
        r.post("{lang}/refill/user/{user}", ::refills)
        r.get("{lang}/refill/id/{id}", ::refill)
        r.post("{lang}/refill/save", ::saveRefill)
        r.post("{lang}/refill/delete", ::cancelRefill)
        r.post("{lang}/balance/withdraw", ::saveWithdraw)
        r.post("{lang}/balance/withdraw/bank", ::withdrawBanks)
        r.post("{lang}/point/current", ::pointCurrent)
        r.post("{lang}/point/user", ::points)
        r.post("{lang}/point/withdraw/check", ::pointCheck)
        r.post("{lang}/point/withdraw/save", ::pointSave)
    }

    // ---- ledgers ---------------------------------------------------------------------------

    /** SendSearch {search "<text>|<BalanceType.id>", page}: the user's THB rows. */
    private fun balance(c: Call): Reply {
        val u = state.user(c.p("user")) ?: return fail(c, "user_unknown", emptyList<Any>())
        return ok(c, ledgerPage(c, u, Currency.THB))
    }

    /** SendSearchWithAuth: the user's CNY rows. */
    private fun balanceCn(c: Call): Reply {
        val u = authUser(c) ?: return fail(c, "auth_failed", emptyList<Any>())
        return ok(c, ledgerPage(c, u, Currency.CNY))
    }

    /** SendSearchWithAuth {search "<text>|-2"}: the user's point rows. */
    private fun points(c: Call): Reply {
        val u = authUser(c) ?: return fail(c, "auth_failed", emptyList<Any>())
        return ok(c, ledgerPage(c, u, Currency.POINT))
    }

    private fun ledgerPage(c: Call, u: User, currency: Currency): List<JsonObject> {
        val (text, type) = search(c.b("search"))
        val rows = state.ledger.rowsOf(u.id, currency, type).filter { matches(text, it.no, it.detail) }
        return page(rows, c.b("page")).map { state.ledger.json(c, it) }
    }

    private fun balanceCnCurrent(c: Call): Reply {
        val u = authUser(c) ?: return fail(c, "auth_failed", "0.00")
        return ok(c, money(state.ledger.balance(u.id, Currency.CNY)))
    }

    private fun pointCurrent(c: Call): Reply {
        val u = authUser(c) ?: return fail(c, "auth_failed", "0.00")
        return ok(c, money(state.ledger.balance(u.id, Currency.POINT)))
    }

    // ---- yuan / points into baht -----------------------------------------------------------

    /** SendWithDraw {username, password, wantcash}: 0 < wantcash ≤ yuan balance. */
    private fun yuanCheck(c: Call): Reply = exchangeCheck(c, Currency.CNY)?.let { fail(c, it) } ?: ok(c, null, "withdraw_check_ok")

    private fun pointCheck(c: Call): Reply = exchangeCheck(c, Currency.POINT)?.let { fail(c, it) } ?: ok(c, null, "withdraw_check_ok")

    /** The refusal's message key, null when the exchange may go ahead. */
    private fun exchangeCheck(c: Call, from: Currency): String? {
        val u = authUser(c) ?: return "auth_failed"
        val want = amount(c.first("wantcash", "amountToWithdraw")) ?: return "amount_invalid"
        return if (want > state.ledger.balance(u.id, from)) "balance_not_enough" else null
    }

    /** CNY −wantcash, THB +wantcash × exchange_rate. */
    private fun yuanSave(c: Call): Reply = exchangeSave(c, Currency.CNY, "yuan", "exchange_rate", "yuan_saved")

    /** POINT −wantcash, THB +wantcash × rate_point. */
    private fun pointSave(c: Call): Reply = exchangeSave(c, Currency.POINT, "point", "rate_point", "point_saved")

    private fun exchangeSave(c: Call, from: Currency, kind: String, rateKey: String, okKey: String): Reply {
        exchangeCheck(c, from)?.let { return fail(c, it) }
        val u = authUser(c)!!
        val want = amount(c.first("wantcash", "amountToWithdraw"))!!
        val rate = state.settingNumber(rateKey)
        if (rate.signum() <= 0) return fail(c, "rate_unknown")
        val e = Exchange(
            id = state.nextId("exchange"), user = u.id, kind = kind, amount = money(want), rate = money(rate),
            baht = money(times(want, rate)), create_date = state.today(), create_time = state.timeNow()
        )
        if (!postAll(*exchangePostings(c.lang, e))) return fail(c, "balance_not_enough")
        state.exchanges.add(e)
        return ok(c, null, okKey)
    }

    private fun exchangePostings(lang: String, e: Exchange): Array<Posting> {
        val (from, type, prefix) = if (e.kind == "point") Triple(Currency.POINT, T_POINT, POINT_EXCHANGE) else Triple(Currency.CNY, T_YUAN, YUAN_EXCHANGE)
        val detail = say(lang, "ledger_exchange_" + e.kind, "amount" to e.amount, "rate" to e.rate)
        return arrayOf(
            Posting(e.user, from, num(e.amount).negate(), type, detail, prefix, e.id),
            Posting(e.user, Currency.THB, num(e.baht), type, detail, prefix, e.id)
        )
    }

    // ---- top-ups ---------------------------------------------------------------------------

    /** SendSearch {search "<text>|<status>", page}; status -2 = all. */
    private fun refills(c: Call): Reply {
        val u = state.user(c.p("user")) ?: return fail(c, "user_unknown", emptyList<Any>())
        val (text, status) = search(c.b("search"))
        val rows = state.refills.filter { it.user == u.id && (status == "-2" || it.status == status) }
            .filter { matches(text, refillNo(it), it.amount, it.remark) }
            .sortedByDescending { it.id.toInt() }
        return ok(c, page(rows, c.b("page")).map { refillJson(c, it) })
    }

    /** One top-up by id (the app opens it from a push message, without a user). */
    private fun refill(c: Call): Reply {
        val r = state.refills.firstOrNull { it.id == c.p("id") } ?: return fail(c, "not_found")
        return ok(c, refillJson(c, r))
    }

    /** SendRefillSave {userid, amount, date "yyyy-MM-dd HH:mm", remark, bank_type, base64}: waits for staff approval. */
    private fun saveRefill(c: Call): Reply {
        val u = state.user(c.b("userid")) ?: return fail(c, "user_unknown")
        val amount = amount(c.b("amount")) ?: return fail(c, "amount_invalid")
        val bankType = c.b("bank_type")
        if (state.banks.none { it.bank_type == bankType } && state.alipayBanks.none { it.bank_type == bankType }) return fail(c, "refill_bank_unknown")
        val date = try {
            LocalDateTime.parse(c.b("date").trim(), IN_DATE)
        } catch (e: DateTimeParseException) {
            return fail(c, "refill_date_invalid")
        }
        if (date.isAfter(state.clock())) return fail(c, "refill_date_invalid")
        val slip = state.storeUpload(c.b("base64"), "refill")
        if (slip.isEmpty()) return fail(c, "refill_slip_required")
        val r = Refill(
            id = state.nextId("refill"), user = u.id, amount = money(amount), date = date.format(IN_DATE),
            remark = c.b("remark").trim(), bank_type = bankType, attachment = slip, status = "1",
            create_date = state.today(), create_time = state.timeNow()
        )
        state.refills.add(r)
        return ok(c, null, "refill_saved")
    }

    /** SendRefillCancel {id, userid}: the user's own top-up while it waits for approval. */
    private fun cancelRefill(c: Call): Reply {
        val r = state.refills.firstOrNull { it.id == c.b("id") && it.user == c.b("userid") } ?: return fail(c, "not_found")
        if (r.status != "1") return fail(c, "refill_not_cancellable")
        r.status = "-1"
        return ok(c, null, "cancelled")
    }

    /** The app's Refill, with the receiving account joined in (an Alipay account shows as bank_name "alipay"). */
    private fun refillJson(c: Call, r: Refill): JsonObject {
        val bank = state.banks.firstOrNull { it.bank_type == r.bank_type }
        val alipay = state.alipayBanks.firstOrNull { it.bank_type == r.bank_type }
        val paid = try {
            LocalDateTime.parse(r.date, IN_DATE)
        } catch (e: DateTimeParseException) {
            null
        }
        return jo(
            "id" to r.id,
            "no" to refillNo(r),
            "user" to r.user,
            "amount" to r.amount,
            "status" to r.status,
            "status_txt" to state.text(c.lang, "refill_status_" + r.status),
            "attachment" to r.attachment,
            "pathattachment" to c.fileUrl(r.attachment),
            "date_txt" to (paid?.format(OUT_DATE) ?: ""),
            "date_time" to (paid?.format(OUT_TIME) ?: ""),
            "remark" to r.remark,
            "cancel_remark" to r.cancel_remark,
            "bank_type" to r.bank_type,
            "bank_name" to (bank?.bank_name ?: if (alipay != null) "alipay" else ""),
            "bank_branch" to (bank?.bank_branch ?: alipay?.name_cn ?: ""),
            "bank_acc" to (bank?.bank_acc ?: alipay?.name_en ?: ""),
            "bank_no" to (bank?.bank_no ?: ""),
            "create_date" to r.create_date,
            "create_time" to r.create_time
        )
    }

    // ---- withdrawals -----------------------------------------------------------------------

    /** SendWithdrawBank {username, password, wantcash, bank_no, branch_bank, branch_name}: THB debited now. */
    private fun saveWithdraw(c: Call): Reply {
        val u = authUser(c) ?: return fail(c, "auth_failed")
        val want = amount(c.b("wantcash")) ?: return fail(c, "amount_invalid")
        val bankNo = c.b("bank_no").trim()
        val bankName = c.b("branch_bank").trim()
        val accName = c.b("branch_name").trim()
        if (bankNo.isEmpty() || bankName.isEmpty() || accName.isEmpty()) return fail(c, "withdraw_bank_required")
        val w = Withdrawal(
            id = state.nextId("withdrawal"), user = u.id, amount = money(want), bank_no = bankNo, branch_bank = bankName,
            branch_name = accName, status = "1", create_date = state.today(), create_time = state.timeNow()
        )
        if (!postAll(withdrawPosting(c.lang, w))) return fail(c, "balance_not_enough")
        state.withdrawals.add(w)
        return ok(c, null, "withdraw_saved")
    }

    private fun withdrawPosting(lang: String, w: Withdrawal) = Posting(
        w.user, Currency.THB, num(w.amount).negate(), T_WITHDRAW,
        say(lang, "ledger_withdraw", "no" to withdrawNo(w), "bank" to w.branch_bank, "acc" to w.bank_no), WITHDRAW, w.id
    )

    /** SendLogin: the accounts of the user's past withdrawals, latest first, each once. */
    private fun withdrawBanks(c: Call): Reply {
        val u = authUser(c) ?: return fail(c, "auth_failed", emptyList<Any>())
        val seen = HashSet<Triple<String, String, String>>()
        val rows = state.withdrawals.filter { it.user == u.id }.sortedByDescending { it.id.toInt() }
            .filter { seen.add(Triple(it.bank_no, it.branch_bank, it.branch_name)) }
            .map { jo("branch_no" to it.bank_no, "branch_bank" to it.branch_bank, "branch_name" to it.branch_name) }
        return ok(c, rows)
    }

    private fun refillNo(r: Refill) = docNo("RF", r.id)

    private fun withdrawNo(w: Withdrawal) = docNo("WD", w.id)

    companion object {
        const val SEED = "/seed-money.json"
        const val REFILL = "refill"
        const val WITHDRAW = "withdraw"
        const val YUAN_EXCHANGE = "yuan_withdraw"
        const val POINT_EXCHANGE = "point_withdraw"
        private val IN_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT)
        private val OUT_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ROOT)
        private val OUT_TIME = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)
    }
}
