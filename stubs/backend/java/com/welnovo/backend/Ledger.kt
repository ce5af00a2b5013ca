// Replacement of the service's backend: the money ledgers (THB, CNY, points) every balance is computed from.
package com.welnovo.backend

import com.google.gson.JsonObject
import java.math.BigDecimal

/** types = the Balance.types value the app reads ("balance" = THB); prefix of the row numbers. */
enum class Currency(val types: String, val numberPrefix: String) {
    THB("balance", "BL"),
    CNY("balance_cn", "BC"),
    POINT("point", "PT")
}

/**
 * One ledger row: signed amount and the user's balance in that currency after it (remain).
 * type = BalanceType.id; prefix/prefix_ref_id = kind and id of the entity the row belongs to
 * (e.g. "refill"/"12"); attachment = stored upload file name or null.
 */
data class LedgerRow(
    val id: String,
    val user: String,
    val currency: Currency,
    val no: String,
    val type: String,
    val amount: BigDecimal,
    val remain: BigDecimal,
    val detail: String,
    val prefix: String,
    val prefix_ref_id: String,
    val ref_id_2: String?,
    val attachment: String?,
    val create_by: String,
    val create_date: String,
    val create_time: String
)

class Ledger(private val state: State) {
    val rows = mutableListOf<LedgerRow>()

    /** Sum of the user's rows in that currency. */
    fun balance(user: String, currency: Currency): BigDecimal =
        rows.filter { it.user == user && it.currency == currency }.fold(BigDecimal.ZERO) { a, r -> a + r.amount }.setScale(2)

    /**
     * Writes a row of amount (signed) and returns it; returns null and writes nothing when the
     * balance would go below zero.
     */
    fun post(
        user: String,
        currency: Currency,
        amount: BigDecimal,
        type: String,
        detail: String,
        prefix: String = "",
        refId: String = "",
        ref2: String? = null,
        attachment: String? = null,
        by: String = "system"
    ): LedgerRow? {
        val remain = balance(user, currency) + amount.setScale(2, java.math.RoundingMode.HALF_UP)
        if (remain.signum() < 0) return null
        val id = state.nextId("ledger")
        val row = LedgerRow(
            id = id,
            user = user,
            currency = currency,
            no = currency.numberPrefix + id.padStart(6, '0'),
            type = type,
            amount = amount.setScale(2, java.math.RoundingMode.HALF_UP),
            remain = remain.setScale(2),
            detail = detail,
            prefix = prefix,
            prefix_ref_id = refId,
            ref_id_2 = ref2,
            attachment = attachment,
            create_by = by,
            create_date = state.today(),
            create_time = state.timeNow()
        )
        rows.add(row)
        return row
    }

    /** The user's rows of a currency, newest first; type "-2" or "" = every type. */
    fun rowsOf(user: String, currency: Currency, type: String = "-2"): List<LedgerRow> =
        rows.filter { it.user == user && it.currency == currency && (type == "-2" || type == "" || it.type == type) }.reversed()

    /** Rows that belong to one entity (prefix, id), newest first. */
    fun rowsFor(prefix: String, refId: String): List<LedgerRow> =
        rows.filter { it.prefix == prefix && it.prefix_ref_id == refId }.reversed()

    /** A row in the app's Balance shape (models/Balance.kt); points rows also carry balance_point_no. */
    fun json(c: Call, r: LedgerRow): JsonObject = jo(
        "amount" to state.money(r.amount),
        "balance_no" to r.no,
        "balance_point_no" to r.no,
        "create_by" to r.create_by,
        "create_date" to r.create_date,
        "create_time" to r.create_time,
        "detail" to r.detail,
        "id" to r.id,
        "is_delete" to "0",
        "link" to "",
        "mod_by" to r.create_by,
        "mod_date" to r.create_date,
        "name" to state.balanceTypeName(c.lang, r.type),
        "prefix" to r.prefix,
        "prefix_ref_id" to r.prefix_ref_id,
        "ref_id_2" to r.ref_id_2,
        "remain" to state.money(r.remain),
        "type" to r.type,
        "types" to r.currency.types,
        "user" to r.user,
        "attachment" to if (r.attachment.isNullOrEmpty()) null else c.fileUrl(r.attachment)
    )
}
