// Replacement of the service's backend: base of the money-service areas (MoneyArea, YuanArea, ClaimsArea): their seed files, amounts and ledger postings.
package com.welnovo.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.charset.StandardCharsets.UTF_8

/** One ledger row to write; amount signed. */
class Posting(
    val user: String,
    val currency: Currency,
    val amount: BigDecimal,
    val type: String,
    val detail: String,
    val prefix: String,
    val refId: String,
    val attachment: String? = null
)

abstract class ServiceArea(state: State) : Area(state) {
    private val gson = Gson()

    /** Reads an area's seed file from the class path and adds its "messages" (lang → key → text); null when absent. */
    protected fun readSeed(path: String): JsonObject? {
        val text = Backend::class.java.getResourceAsStream(path)?.use { String(it.readBytes(), UTF_8) } ?: return null
        val seed = JsonParser().parse(text).asJsonObject
        seed.getAsJsonObject("messages")?.entrySet()?.forEach { (lang, m) ->
            val target = state.messages.getOrPut(lang) { linkedMapOf() }
            m.asJsonObject.entrySet().forEach { (k, v) -> target[k] = v.asString }
        }
        return seed
    }

    protected fun <T> JsonObject?.rows(key: String, cls: Class<T>): List<T> =
        this?.get(key)?.let { gson.fromJson<List<T>>(it, TypeToken.getParameterized(List::class.java, cls).type) } ?: emptyList()

    /** The first non-empty body field of these names (the app sends e.g. username, some callers userName). */
    protected fun Call.first(vararg keys: String): String = keys.map { b(it) }.firstOrNull { it.isNotEmpty() } ?: ""

    /** The user of the body's username/password (the password as config/CipherConversion.kt encrypts it), null when they do not match. */
    protected fun authUser(c: Call): User? = state.auth(c.first("username", "userName").trim(), c.b("password"))

    /** A positive amount with at most 2 decimals ("1,250.50" and "1250.0" allowed), else null. */
    protected fun amount(s: String): BigDecimal? {
        val v = s.replace(",", "").trim().toBigDecimalOrNull() ?: return null
        if (v.signum() <= 0 || v.stripTrailingZeros().scale() > 2) return null
        return v.setScale(2, RoundingMode.HALF_UP)
    }

    protected fun num(s: String): BigDecimal = s.replace(",", "").toBigDecimalOrNull() ?: BigDecimal.ZERO

    protected fun times(a: BigDecimal, rate: BigDecimal): BigDecimal = a.multiply(rate).setScale(2, RoundingMode.HALF_UP)

    protected fun money(v: BigDecimal): String = state.money(v)

    /** Document number: prefix + id padded to 6 digits, e.g. RF000012. */
    protected fun docNo(prefix: String, id: String): String = prefix + id.padStart(6, '0')

    /** Free-text filter: empty text matches everything, else a case-insensitive part of any field. */
    protected fun matches(text: String, vararg fields: String?): Boolean =
        text.isEmpty() || fields.any { it != null && it.contains(text, ignoreCase = true) }

    /** A message template of the call's language with {name} placeholders filled. */
    protected fun say(lang: String, key: String, vararg values: Pair<String, String>): String =
        values.fold(state.text(lang, key)) { t, (k, v) -> t.replace("{$k}", v) }

    /**
     * Writes all rows, in order, or none: false when any would take a balance below zero.
     * Rows of amount 0 are skipped.
     */
    protected fun postAll(vararg rows: Posting): Boolean = write(rows.toList(), null)

    /** postAll for seeded records (written by staff): staff data must balance, so a refusal is a seed error. */
    protected fun seedPost(what: String, vararg rows: Posting) {
        check(write(rows.toList(), "admin")) { "seed $what would make a balance negative" }
    }

    private fun write(rows: List<Posting>, by: String?): Boolean {
        val live = rows.filter { it.amount.signum() != 0 }
        val running = HashMap<Pair<String, Currency>, BigDecimal>()
        for (r in live) {
            val k = r.user to r.currency
            val after = running.getOrPut(k) { state.ledger.balance(r.user, r.currency) } + r.amount
            if (after.signum() < 0) return false
            running[k] = after
        }
        live.forEach { r ->
            state.ledger.post(r.user, r.currency, r.amount, r.type, r.detail, r.prefix, r.refId, attachment = r.attachment, by = by ?: r.user)
                ?: error("ledger refused a checked row")
        }
        return true
    }

    /** Ledger rows of one entity in the app's Balance shape, newest first. */
    protected fun refRows(c: Call, prefix: String, id: String): List<JsonObject> =
        state.ledger.rowsFor(prefix, id).map { state.ledger.json(c, it) }

    companion object {
        const val NOT_YET = "00/00/0000"

        /** Balance type ids (seed.json balance_types). */
        const val T_REFILL = "1"
        const val T_WITHDRAW = "2"
        const val T_TRANSFER = "5"
        const val T_ALIPAY = "6"
        const val T_TAOBAO = "7"
        const val T_MALL = "8"
        const val T_SHOPBACK = "9"
        const val T_LOST = "10"
        const val T_YUAN = "11"
        const val T_POINT = "12"
        const val T_REFUND = "13"
    }
}
