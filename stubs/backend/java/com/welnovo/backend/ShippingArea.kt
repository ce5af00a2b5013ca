// Replacement of the service's backend: parcels (trackings), shipping payment and export bills.
package com.welnovo.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.charset.StandardCharsets.UTF_8

/**
 * A parcel of a user. lot_id "0" = not in a lot yet; its stage dates out of China / in Thailand are
 * those of its lot. date_warehouse = received at the China warehouse ("00/00/0000" = not yet).
 * Money as plain number texts; only one of price_kg / price_cubic is non-zero once weighed.
 * payment_id "0" = unpaid, else the bill (BillRow.id) that paid it.
 */
data class TrackingRow(
    var id: String = "",
    var user: String = "",
    var tracking: String = "",
    var tracking_no: String = "",
    var order: String = "",
    var order_no: String = "",
    var quote: String = "",
    var remark: String = "",
    var ship: String = "0",
    var lot_id: String = "0",
    var no: String = "0",
    var product_type_id: String = "",
    var weight: String = "0.00",
    var width: String = "0.00",
    var long: String = "0.00",
    var height: String = "0.00",
    var amount: String = "1",
    var is_craft: String = "0",
    var is_qc: String = "0",
    var price_kg: String = "0.00",
    var price_cubic: String = "0.00",
    var price_qc: String = "0.00",
    var price_repack: String = "0.00",
    var price_express: String = "0.00",
    var price_else: String = "0.00",
    var price_craft: String = "0.00",
    var date_warehouse: String = ShippingArea.NOT_YET,
    var tracking_client: List<String> = emptyList(),
    var payment_id: String = "0",
    var create_date: String = ""
)

/**
 * A shipping payment (the app's BillPayment / Export). status "1" paid, waiting for the warehouse,
 * "2" packed, waiting to send, "3" sent, "-1" cancelled (refunded). items = tracking ids.
 * price_shipping = freight of the items, price_thai_shipping = domestic shipping including the
 * sender surcharge (sender_charge), total = price_shipping + price_thai_storage + price_thai_shipping.
 */
data class BillRow(
    var id: String = "",
    var user: String = "",
    var payment_no: String = "",
    var items: List<String> = emptyList(),
    var shipping_type_radio: String = "",
    var shipping_type: String = "",
    var sender_type: String = "",
    var status: String = "1",
    var create_date: String = "",
    var create_time: String = "",
    var name: String = "",
    var address: String = "",
    var phone: String = "",
    var submit_remark: String = "",
    var sender_name: String = "",
    var sender_address: String = "",
    var sender_phone: String = "",
    var re_name: String = "",
    var re_phone: String = "",
    var re_address: String = "",
    var re_tax: String = "",
    var re_type: String = "0",
    var re_iden: String = "",
    var re_need: String = "0",
    var price_shipping: String = "0.00",
    var price_thai_storage: String = "0.00",
    var price_thai_shipping: String = "0.00",
    var sender_charge: String = "0.00",
    var total: String = "0.00",
    var export_date: String = "",
    var export_time: String = "",
    var export_tracking: String = "",
    var export_attachment: String = "",
    var export_price: String = "",
    var export_remark: String = "",
    var cancel_remark: String? = null,
    var ref_id: String = ""
)

/**
 * A domestic carrier. is_quick_show "0" = listed in the app's carrier spinner, else a checkbox of
 * its own; the checkbox row "0" opens the spinner. Price = price_base + price_kg × total weight.
 */
data class ShippingTypeRow(
    var id: String = "",
    var name: Map<String, String> = emptyMap(),
    var is_quick_show: String = "0",
    var price_base: String = "0.00",
    var price_kg: String = "0.00",
    var is_receive_myself: String = "0",
    var is_destination: String = "0"
)

/**
 * A sender option; price "" on a custom sender = the change_sender setting. label = the sender printed
 * on the parcel label when not custom; hide_price "1" = label without prices.
 */
data class SenderTypeRow(
    var `val`: String = "",
    var name: Map<String, String> = emptyMap(),
    var message: Map<String, String> = emptyMap(),
    var iscustom: String = "0",
    var price: String = "0.00",
    var hide_price: String = "0",
    var label: String = ""
)

class ShippingArea(state: State) : Area(state) {

    private class SeedFile(
        val settings: List<Setting>? = null,
        val shipping_types: List<ShippingTypeRow>? = null,
        val sender_types: List<SenderTypeRow>? = null,
        val trackings: List<TrackingRow>? = null,
        val bills: List<BillRow>? = null
    )

    /** What a set of parcels costs to take out of the Thai warehouse with a carrier and a sender option. */
    private class Amounts(val items: BigDecimal, val storage: BigDecimal, val shipping: BigDecimal, val senderCharge: BigDecimal) {
        val total: BigDecimal get() = items + storage + shipping + senderCharge
    }

    init {
        loadSeed()
        state.counters["payment"] = { u -> state.trackings.count { it.user == u.id && payable(it) } }
        state.counters["export"] = { u -> state.bills.count { it.user == u.id && (it.status == "1" || it.status == "2") } }
    }

    override fun register(r: Router) {
        r.post("{lang}/tracking/save", ::saveTracking)
        r.post("{lang}/tracking/user/{user}", ::trackings)
        r.get("{lang}/tracking/id/{id}", ::tracking)
        r.post("{lang}/tracking/delete", ::deleteTracking)
        r.post("{lang}/tracking/quote", ::saveQuote)
        r.post("{lang}/payment/user/{user}", ::payments)
        r.get("{lang}/shipping_type", ::shippingTypes)
        r.get("{lang}/sender_type", ::senderTypes)
        r.post("{lang}/payment/shippingtypeprice", ::shippingTypePrice)
        r.post("{lang}/payment/create", ::savePayment)
        r.post("{lang}/payment/view_example", ::example)
        r.post("{lang}/export/user/{user}", ::exports)
        r.post("{lang}/payment/detail/{id}", ::exportDetail)
        r.get("{lang}/payment/balance/{id}", ::paymentBalance)
    }

    // ---- trackings ------------------------------------------------------------------------

    /** SendSearch {search: "<text>|<tab>", page}: tab 0 at the warehouse, 1 left China, 2 in Thailand, 3 not paid, else all. */
    private fun trackings(c: Call): Reply {
        val u = state.user(c.p("user")) ?: return fail(c, "user_unknown", emptyList<Any>())
        val (text, tab) = search(c.b("search"))
        val rows = state.trackings.filter { it.user == u.id }
            .filter { t ->
                when (tab) {
                    "0" -> t.date_warehouse != NOT_YET && dateOut(t) == NOT_YET
                    "1" -> dateOut(t) != NOT_YET && dateThai(t) == NOT_YET
                    "2" -> dateThai(t) != NOT_YET
                    "3" -> priced(t) && t.payment_id == "0"
                    else -> true
                }
            }
            .filter { t -> matches(text, t.tracking, t.tracking_no, t.order, t.order_no, t.quote, t.remark, lotOf(t)?.lot_name) }
            .sortedByDescending { it.id.toIntOrNull() ?: 0 }
        return ok(c, page(rows, c.b("page")).map { trackingJson(c, it, false) })
    }

    /** ?user=: one parcel of that user (the app's declaration also carries a body, which is ignored). */
    private fun tracking(c: Call): Reply {
        val t = own(c.p("id"), c.q("user")) ?: return fail(c, "tracking_not_found")
        return ok(c, trackingJson(c, t, false))
    }

    /**
     * SendTrackingSave {id ("" = new), user, tracking, order, quote, ship, is_craft, is_qc}. Once the
     * parcel is in a lot only the quote may change; turning craft/QC off drops its fee.
     */
    private fun saveTracking(c: Call): Reply {
        val u = state.user(c.b("user")) ?: return fail(c, "user_unknown")
        val number = c.b("tracking").trim()
        val order = c.b("order").trim()
        val quote = c.b("quote").trim()
        val ship = c.b("ship")
        val craft = if (c.b("is_craft") == "1") "1" else "0"
        val qc = if (c.b("is_qc") == "1") "1" else "0"
        if (number.isEmpty()) return fail(c, "tracking_required")
        if (ship != "0" && ship != "1") return fail(c, "tracking_ship_invalid")
        val id = c.b("id").trim()
        val current = if (id.isEmpty() || id == "0") null else (own(id, u.id) ?: return fail(c, "tracking_not_found"))
        if (state.trackings.any { it !== current && it.tracking.equals(number, ignoreCase = true) }) return fail(c, "tracking_duplicate")
        if (current == null) {
            val newId = state.nextId("tracking")
            state.trackings.add(
                TrackingRow(
                    id = newId, user = u.id, tracking = number, tracking_no = trackingNo(newId), order = order, quote = quote,
                    ship = ship, is_craft = craft, is_qc = qc, create_date = state.today()
                )
            )
            return ok(c, null, "tracking_saved")
        }
        if (current.lot_id != "0" &&
            (number != current.tracking || order != current.order || ship != shipOf(current) || craft != current.is_craft || qc != current.is_qc)
        ) return fail(c, "tracking_locked")
        current.tracking = number
        current.order = order
        current.quote = quote
        current.ship = ship
        if (craft == "0") current.price_craft = ZERO
        if (qc == "0") current.price_qc = ZERO
        current.is_craft = craft
        current.is_qc = qc
        return ok(c, null, "tracking_saved")
    }

    /** ?user=&id=: only a parcel the warehouse has not received yet. */
    private fun deleteTracking(c: Call): Reply {
        val t = own(c.q("id"), c.q("user")) ?: return fail(c, "tracking_not_found")
        if (t.lot_id != "0" || t.date_warehouse != NOT_YET || t.payment_id != "0") return fail(c, "tracking_delete_locked")
        state.trackings.remove(t)
        return ok(c, null, "tracking_deleted")
    }

    /** SendQuote {id: tracking id, quote, username, password}: the customer's note on an unpaid parcel. */
    private fun saveQuote(c: Call): Reply {
        val u = state.auth(c.b("username"), c.b("password")) ?: return fail(c, "auth_failed")
        val t = own(c.b("id"), u.id) ?: return fail(c, "tracking_not_found")
        if (t.payment_id != "0") return fail(c, "tracking_paid")
        t.quote = c.b("quote")
        return ok(c, null, "quote_saved")
    }

    // ---- shipping payment -----------------------------------------------------------------

    /**
     * SendPayment {track, quote: search text, admit_thai}: the user's weighed, unpaid parcels (not
     * paged); can_payment "1" once in Thailand. admit_thai true = only those.
     */
    private fun payments(c: Call): Reply {
        val u = state.user(c.p("user")) ?: return fail(c, "user_unknown", emptyList<Any>())
        val text = c.b("quote").trim().ifEmpty { c.b("track").trim() }
        val thaiOnly = c.b("admit_thai") == "true"
        val rows = state.trackings
            .filter { it.user == u.id && priced(it) && it.payment_id == "0" }
            .filter { !thaiOnly || dateThai(it) != NOT_YET }
            .filter { t -> matches(text, t.tracking, t.tracking_no, t.quote, t.order, lotCol(t), *t.tracking_client.toTypedArray()) }
            .sortedByDescending { it.id.toIntOrNull() ?: 0 }
        return ok(c, rows.map { trackingJson(c, it, true) })
    }

    /** Carriers in the staff's order (the app splits them into its checkboxes and its spinner). */
    private fun shippingTypes(c: Call): Reply {
        return ok(c, state.shippingTypes.map {
            jo(
                "id" to it.id, "name" to name(c, it.name), "is_quick_show" to it.is_quick_show,
                "price_base" to it.price_base, "price_kg" to it.price_kg,
                "is_receive_myself" to it.is_receive_myself, "is_destination" to it.is_destination,
                "is_delete" to "0", "create_by" to "admin", "create_date" to "", "mod_by" to "admin", "mod_date" to ""
            )
        })
    }

    /** price_thai_storage = the surcharge the app adds to shipping for this option. */
    private fun senderTypes(c: Call): Reply = ok(c, state.senderTypes.map {
        jo(
            "iscustom" to it.iscustom, "message" to name(c, it.message), "name" to name(c, it.name),
            "price_thai_storage" to state.money(senderCharge(it)), "val" to it.`val`
        )
    })

    /**
     * SendShippingTypePrice {shipping_type_radio, shipping_type, sender_type, list_id}: storage and
     * domestic shipping of those parcels, without the sender surcharge (the app adds it). No carrier
     * chosen yet → shipping 0.
     */
    private fun shippingTypePrice(c: Call): Reply {
        val items = c.bList("list_id").distinct().mapNotNull { id -> state.trackings.firstOrNull { it.id == id } }
        val (carrier, error) = carrierOf(c.b("shipping_type_radio"), c.b("shipping_type"))
        if (carrier == null && error == "shipping_type_unknown") return fail(c, error)
        val shipping = if (carrier == null) BigDecimal.ZERO else carrierPrice(carrier, items)
        return ok(c, jo("price_thai_storage" to state.money(storage(items)), "price_thai_shipping" to state.money(shipping)))
    }

    /**
     * SendPaymentCreate: the parcels must be the user's, weighed, unpaid and in Thailand. Debits the
     * THB ledger by items + storage + shipping + sender surcharge (refused above the balance),
     * creates the bill (status "1") and marks the parcels paid by it.
     */
    private fun savePayment(c: Call): Reply {
        val u = state.user(c.b("user")) ?: return fail(c, "user_unknown")
        val ids = c.bList("list_id").distinct()
        if (ids.isEmpty()) return fail(c, "payment_no_items")
        val items = ids.map { id -> state.trackings.firstOrNull { it.id == id && it.user == u.id } ?: return fail(c, "payment_item_not_payable") }
        if (!items.all { payable(it) }) return fail(c, "payment_item_not_payable")
        val (carrier, error) = carrierOf(c.b("shipping_type_radio"), c.b("shipping_type"))
        if (carrier == null) return fail(c, error ?: "payment_shipping_type_required")
        val sender = state.senderTypes.firstOrNull { it.`val` == c.b("sender_type") } ?: return fail(c, "payment_sender_type_required")
        val custom = sender.iscustom == "1"
        if (custom && listOf("sender_name", "sender_address", "sender_phone").any { blank(c.b(it)) }) return fail(c, "payment_sender_required")
        if (blank(c.b("name")) || blank(c.b("phone"))) return fail(c, "payment_receiver_required")
        val needReceipt = c.b("re_need") == "1"
        if (needReceipt && blank(c.b("re_name"))) return fail(c, "payment_receipt_required")

        val b = BillRow(
            user = u.id, items = ids, shipping_type_radio = c.b("shipping_type_radio"), shipping_type = carrier.id,
            sender_type = sender.`val`, status = "1", create_date = state.today(), create_time = state.timeNow(),
            name = c.b("name").trim(), address = c.b("address").trim().let { if (it == "-") "" else it }, phone = c.b("phone").trim(),
            submit_remark = c.b("submit_remark").trim(),
            sender_name = if (custom) c.b("sender_name").trim() else "",
            sender_address = if (custom) c.b("sender_address").trim() else "",
            sender_phone = if (custom) c.b("sender_phone").trim() else "",
            re_need = if (needReceipt) "1" else "0"
        )
        if (needReceipt) {
            b.re_name = c.b("re_name").trim()
            b.re_phone = clean(c.b("re_phone"))
            b.re_address = clean(c.b("re_address"))
            b.re_tax = clean(c.b("re_tax"))
            b.re_type = c.b("re_type").ifEmpty { "0" }
            b.re_iden = c.b("re_iden")
        }
        if (amounts(items, carrier, sender).total > state.ledger.balance(u.id, Currency.THB)) return fail(c, "balance_not_enough")
        if (!charge(c.lang, b, state.nextId("bill"), items, carrier, sender)) return fail(c, "balance_not_enough")
        state.bills.add(b)
        return ok(c, jo("id" to b.id, "pay_id" to b.payment_no), "payment_saved")
    }

    /** SendExample: an HTML preview of the parcel label of the would-be payment. */
    private fun example(c: Call): Reply {
        val lang = c.lang
        val items = c.bList("list_id").mapNotNull { id -> state.trackings.firstOrNull { it.id == id && it.user == c.b("user") } }
        val sender = state.senderTypes.firstOrNull { it.`val` == c.b("sender_type") }
        val radio = c.b("ship_type")
        val typeRow = state.shippingTypes.firstOrNull { it.id == radio }
        val senderText = if (sender?.iscustom == "1")
            listOf(c.b("send_name"), c.b("send_address"), c.b("send_phone")).filter { it.isNotBlank() }.joinToString("<br>") { esc(it) }
        else esc(sender?.label ?: "-")
        val sb = StringBuilder()
        sb.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">")
        sb.append("<title>").append(esc(state.text(lang, "example_title"))).append("</title></head><body style=\"font-family:sans-serif\">")
        sb.append("<h3>").append(esc(state.text(lang, "example_title"))).append("</h3>")
        sb.append("<p><b>").append(esc(state.text(lang, "example_receiver"))).append("</b><br>")
            .append(listOf(c.b("cus_name"), c.b("cus_address"), c.b("cus_phone")).joinToString("<br>") { esc(it) }).append("</p>")
        sb.append("<p><b>").append(esc(state.text(lang, "example_sender"))).append("</b><br>").append(senderText).append("</p>")
        sb.append("<p><b>").append(esc(state.text(lang, "example_shipping_type"))).append("</b> ")
            .append(esc(typeRow?.let { name(c, it.name) } ?: "-")).append("</p>")
        if (c.b("submit_remark").isNotBlank())
            sb.append("<p><b>").append(esc(state.text(lang, "example_remark"))).append("</b> ").append(esc(c.b("submit_remark"))).append("</p>")
        sb.append("<p><b>").append(esc(state.text(lang, "example_parcels"))).append("</b> ").append(items.size).append("</p>")
        if (items.isEmpty()) sb.append("<p>").append(esc(state.text(lang, "example_no_items"))).append("</p>")
        else {
            sb.append("<table border=\"1\" cellspacing=\"0\" cellpadding=\"4\">")
            items.forEach { t ->
                sb.append("<tr><td>").append(esc(lotCol(t))).append("</td><td>").append(esc(t.tracking)).append("</td><td>")
                    .append(esc(t.weight)).append(" kg</td><td>").append(cubic(t).setScale(4, RoundingMode.HALF_UP).toPlainString()).append(" m³</td></tr>")
            }
            sb.append("</table>")
        }
        if (sender?.hide_price != "1") {
            val itemsTotal = items.fold(BigDecimal.ZERO) { a, t -> a + total(t) }
            val storage = storage(items)
            // With the carrier row "0" the carrier is chosen in the app's spinner, which this request does not carry.
            val shipping = if (typeRow != null && typeRow.id != "0") carrierPrice(typeRow, items) + (sender?.let { senderCharge(it) } ?: BigDecimal.ZERO)
            else (c.b("shipping").toBigDecimalOrNull() ?: BigDecimal.ZERO)
            sb.append("<table cellpadding=\"4\">")
            listOf("example_items" to itemsTotal, "example_storage" to storage, "example_shipping" to shipping, "example_total" to itemsTotal + storage + shipping)
                .forEach { (k, v) -> sb.append("<tr><td>").append(esc(state.text(lang, k))).append("</td><td align=\"right\">").append(state.money(v)).append(" ฿</td></tr>") }
            sb.append("</table>")
        }
        sb.append("</body></html>")
        return Reply.html(sb.toString())
    }

    // ---- export bills ---------------------------------------------------------------------

    /** SendSearch {search: "<text>|<status>", page}: -2 all, else that status. */
    private fun exports(c: Call): Reply {
        val u = state.user(c.p("user")) ?: return fail(c, "user_unknown", emptyList<Any>())
        val (text, status) = search(c.b("search"))
        val rows = state.bills.filter { it.user == u.id && (status == "-2" || it.status == status) }
            .filter { b -> matches(text, b.payment_no, b.export_tracking, b.name, shippingName(c, b)) }
            .sortedByDescending { it.id.toIntOrNull() ?: 0 }
        return ok(c, page(rows, c.b("page")).map { billJson(c, it) })
    }

    /** SendUser {user}: one bill of that user with its parcels and the freight summary (numbers). */
    private fun exportDetail(c: Call): Reply {
        val b = state.bills.firstOrNull { it.id == c.p("id") && it.user == c.b("user") } ?: return fail(c, "export_not_found")
        val items = b.items.mapNotNull { id -> state.trackings.firstOrNull { it.id == id } }
        fun sum(f: (TrackingRow) -> BigDecimal) = items.fold(BigDecimal.ZERO) { a, t -> a + f(t) }.setScale(2, RoundingMode.HALF_UP).toDouble()
        return ok(
            c, null, "ok",
            "bill_payment" to billJson(c, b),
            "summary" to jo(
                "service" to sum { fees(it) }, "price_kg" to sum { num(it.price_kg) },
                "price_cubic" to sum { num(it.price_cubic) }, "price_amount" to 0.0
            ),
            "tracking" to items.map { trackingJson(c, it, false) }
        )
    }

    /** Ledger rows of one bill (its payment and any refund), newest first. */
    private fun paymentBalance(c: Call): Reply {
        if (state.bills.none { it.id == c.p("id") }) return fail(c, "export_not_found", emptyList<Any>())
        return ok(c, state.ledger.rowsFor(PREFIX, c.p("id")).map { state.ledger.json(c, it) })
    }

    // ---- rules ----------------------------------------------------------------------------

    /** Debits the bill's amounts and links the parcels; false (nothing changed) when the balance is short. */
    private fun charge(lang: String, b: BillRow, id: String, items: List<TrackingRow>, carrier: ShippingTypeRow, sender: SenderTypeRow): Boolean {
        val a = amounts(items, carrier, sender)
        val no = "PM" + id.padStart(6, '0')
        val row = state.ledger.post(
            b.user, Currency.THB, a.total.negate(), TYPE_PAYMENT, state.text(lang, "ledger_payment").replace("{no}", no), PREFIX, id
        ) ?: return false
        b.id = id
        b.payment_no = no
        b.ref_id = row.id
        b.price_shipping = state.money(a.items)
        b.price_thai_storage = state.money(a.storage)
        b.price_thai_shipping = state.money(a.shipping + a.senderCharge)
        b.sender_charge = state.money(a.senderCharge)
        b.total = state.money(a.total)
        if (b.export_price.isEmpty()) b.export_price = b.price_thai_shipping
        items.forEach { it.payment_id = id }
        return true
    }

    private fun amounts(items: List<TrackingRow>, carrier: ShippingTypeRow, sender: SenderTypeRow) = Amounts(
        items.fold(BigDecimal.ZERO) { a, t -> a + total(t) }, storage(items), carrierPrice(carrier, items), senderCharge(sender)
    )

    /** The carrier of a checkbox id, or of the spinner id when the checkbox is "0"; else null and the message key. */
    private fun carrierOf(radio: String, spinner: String): Pair<ShippingTypeRow?, String?> {
        if (radio.isEmpty()) return null to "payment_shipping_type_required"
        if (radio == "0") {
            if (spinner.isEmpty() || spinner == "0") return null to "payment_shipping_type_required"
            return (state.shippingTypes.firstOrNull { it.id == spinner && it.is_quick_show == "0" } ?: return null to "shipping_type_unknown") to null
        }
        return (state.shippingTypes.firstOrNull { it.id == radio && it.is_quick_show != "0" } ?: return null to "shipping_type_unknown") to null
    }

    private fun carrierPrice(t: ShippingTypeRow, items: List<TrackingRow>): BigDecimal {
        if (items.isEmpty()) return BigDecimal.ZERO
        val weight = items.fold(BigDecimal.ZERO) { a, p -> a + num(p.weight) }
        return (num(t.price_base) + num(t.price_kg) * weight).setScale(2, RoundingMode.HALF_UP)
    }

    /** Thai warehouse storage: the setting storage_rate (THB per m³) × the parcels' volume. */
    private fun storage(items: List<TrackingRow>): BigDecimal =
        (items.fold(BigDecimal.ZERO) { a, t -> a + cubic(t) } * state.settingNumber("storage_rate")).setScale(2, RoundingMode.HALF_UP)

    private fun senderCharge(s: SenderTypeRow): BigDecimal =
        if (s.iscustom == "1" && s.price.isEmpty()) state.settingNumber("change_sender") else num(s.price)

    /** width × long × height (cm) / 1 000 000 × amount, in m³. */
    private fun cubic(t: TrackingRow): BigDecimal =
        (num(t.width) * num(t.long) * num(t.height) * (t.amount.toBigDecimalOrNull() ?: BigDecimal.ONE)).divide(MILLION, 8, RoundingMode.HALF_UP)

    private fun fees(t: TrackingRow): BigDecimal =
        num(t.price_qc) + num(t.price_repack) + num(t.price_express) + num(t.price_else) + num(t.price_craft)

    private fun total(t: TrackingRow): BigDecimal = num(t.price_kg) + num(t.price_cubic) + fees(t)

    private fun priced(t: TrackingRow): Boolean = (num(t.price_kg) + num(t.price_cubic)).signum() > 0

    private fun payable(t: TrackingRow): Boolean = priced(t) && t.payment_id == "0" && dateThai(t) != NOT_YET

    private fun lotOf(t: TrackingRow): Lot? = if (t.lot_id == "0") null else state.lots.firstOrNull { it.id == t.lot_id }
    private fun dateOut(t: TrackingRow): String = lotOf(t)?.date_outofchina ?: NOT_YET
    private fun dateThai(t: TrackingRow): String = lotOf(t)?.date_thai ?: NOT_YET
    private fun shipOf(t: TrackingRow): String = lotOf(t)?.ship ?: t.ship
    private fun lotCol(t: TrackingRow): String = (lotOf(t)?.lot_name ?: "-") + "/" + t.no

    private fun own(id: String, user: String): TrackingRow? = state.trackings.firstOrNull { it.id == id && it.user == user && id.isNotEmpty() }

    private fun shippingName(c: Call, b: BillRow): String =
        state.shippingTypes.firstOrNull { it.id == b.shipping_type }?.let { name(c, it.name) } ?: ""

    // ---- replies --------------------------------------------------------------------------

    /** The app's Tracking and Payment shapes in one; payment = non-null lot texts for the Payment model. */
    private fun trackingJson(c: Call, t: TrackingRow, payment: Boolean): JsonObject {
        val lot = lotOf(t)
        val type = state.productTypes.firstOrNull { it.id == t.product_type_id }
        val bill = state.bills.firstOrNull { it.id == t.payment_id }
        val total = state.money(total(t))
        return jo(
            "id" to t.id,
            "user" to t.user,
            "tracking" to t.tracking,
            "tracking_no" to t.tracking_no,
            "tracking_client" to t.tracking_client,
            "order" to t.order,
            "order_no" to t.order_no,
            "order_id" to t.order_no.ifEmpty { t.order }.ifEmpty { "-" },
            "quote" to t.quote,
            "remark" to t.remark,
            "ship" to shipOf(t),
            "lot_id" to t.lot_id,
            "lot_name" to (lot?.lot_name ?: if (payment) "-" else null),
            "lot_type_name" to (lot?.lot_type_name ?: if (payment) "-" else null),
            "lot_col" to lotCol(t),
            "no" to t.no,
            "protype_name" to type?.name,
            "type_name" to type?.name,
            "weight" to t.weight,
            "width" to t.width,
            "long" to t.long,
            "height" to t.height,
            "amount" to t.amount,
            "is_craft" to t.is_craft,
            "is_qc" to t.is_qc,
            "price_kg" to t.price_kg,
            "price_cubic" to t.price_cubic,
            "price_qc" to t.price_qc,
            "price_repack" to t.price_repack,
            "price_express" to t.price_express,
            "price_else" to t.price_else,
            "price_craft" to t.price_craft,
            "service_price" to state.money(fees(t)),
            "total" to total,
            "total_full" to total,
            "date_warehouse" to t.date_warehouse,
            "date_outofchina" to dateOut(t),
            "date_thai" to dateThai(t),
            "payment_id" to t.payment_id,
            "payment_no" to (bill?.payment_no ?: ""),
            "can_payment" to if (payable(t)) "1" else "0",
            "isSelect" to "0",
            "create_date" to t.create_date
        )
    }

    /** The app's BillPayment and Export shapes in one. */
    private fun billJson(c: Call, b: BillRow): JsonObject {
        val type = state.shippingTypes.firstOrNull { it.id == b.shipping_type }
        val sender = state.senderTypes.firstOrNull { it.`val` == b.sender_type }
        val receipt = b.re_need == "1"
        return jo(
            "id" to b.id,
            "payment_id" to b.id,
            "payment_no" to b.payment_no,
            "user" to b.user,
            "status" to b.status,
            "status_" to state.text(c.lang, "export_status_" + b.status),
            "create_by" to (state.user(b.user)?.username ?: ""),
            "create_date" to b.create_date,
            "create_time" to b.create_time,
            "submit_date" to b.create_date,
            "approved_date" to "",
            "mod_by" to "admin",
            "mod_date" to b.create_date,
            "is_delete" to "0",
            "is_print" to if (b.status == "2" || b.status == "3") "1" else "0",
            "print_date" to "",
            "ref_id" to b.ref_id,
            "send_name" to b.name,
            "send_address" to b.address,
            "send_phone" to b.phone,
            "sender_type" to b.sender_type,
            "sender_type_" to if (sender?.iscustom == "1") b.sender_name else (sender?.let { name(c, it.name) } ?: ""),
            "sender_name" to b.sender_name,
            "sender_address" to b.sender_address,
            "sender_phone" to b.sender_phone,
            "sender_charge" to b.sender_charge,
            "shipping_type" to b.shipping_type,
            "shipping_type_name" to (type?.let { name(c, it.name) } ?: ""),
            "ship_name" to (type?.let { name(c, it.name) } ?: ""),
            "is_receive_myself" to (type?.is_receive_myself == "1"),
            "is_destination" to (type?.is_destination == "1"),
            "submit_remark" to b.submit_remark,
            "price_shipping" to b.price_shipping,
            "price_thai_storage" to b.price_thai_storage,
            "price_thai_shipping" to b.price_thai_shipping,
            "total" to b.total,
            "export_price" to b.export_price,
            "export_date" to b.export_date,
            "export_time" to b.export_time,
            "export_tracking" to b.export_tracking,
            "export_remark" to b.export_remark,
            "export_attachment" to b.export_attachment,
            "path_export_attachment" to c.fileUrl(b.export_attachment),
            "cancel_remark" to b.cancel_remark,
            "need_receipt" to b.re_need,
            "re_name" to if (receipt) b.re_name else null,
            "re_phone" to if (receipt) b.re_phone else null,
            "re_address" to if (receipt) b.re_address else null,
            "re_tax" to if (receipt) b.re_tax else null,
            "re_type" to if (receipt) b.re_type else null,
            "re_iden" to if (receipt) b.re_iden else null
        )
    }

    // ---- helpers --------------------------------------------------------------------------

    private fun name(c: Call, m: Map<String, String>): String = m[c.lang] ?: m["th"] ?: ""

    private fun matches(text: String, vararg fields: String?): Boolean =
        text.isEmpty() || fields.any { it != null && it.contains(text, ignoreCase = true) }

    /** Empty, or the "-" the app's text views show for nothing. */
    private fun blank(s: String): Boolean = s.isBlank() || s.trim() == "-"

    private fun clean(s: String): String = if (blank(s)) "" else s.trim()

    private fun num(s: String): BigDecimal = s.replace(",", "").toBigDecimalOrNull() ?: BigDecimal.ZERO

    private fun esc(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")

    private fun trackingNo(id: String) = "TR" + id.padStart(6, '0')

    // ---- seed -----------------------------------------------------------------------------

    /**
     * /seed-shipping.json: settings, carriers, sender options, parcels (freight priced here from
     * their product type: weight × sale_kg or m³ × sale_cubic, whichever is more) and paid bills
     * (amounts computed and debited as savePayment does; a cancelled bill is refunded and frees its parcels).
     */
    private fun loadSeed() {
        val text = ShippingArea::class.java.getResourceAsStream(SEED)?.use { String(it.readBytes(), UTF_8) } ?: return
        val json = JsonParser().parse(text).asJsonObject
        val seed = Gson().fromJson(json, SeedFile::class.java)
        json.getAsJsonObject("messages")?.entrySet()?.forEach { (lang, m) ->
            val target = state.messages.getOrPut(lang) { linkedMapOf() }
            m.asJsonObject.entrySet().forEach { (k, v) -> target[k] = v.asString }
        }
        seed.settings?.forEach { s -> if (state.setting(s.key) == null) state.settings.add(s) }
        state.shippingTypes.addAll(seed.shipping_types.orEmpty())
        state.senderTypes.addAll(seed.sender_types.orEmpty())
        // Rows of users the main seed does not have (a test's own seed) are left out.
        seed.trackings.orEmpty().filter { state.user(it.user) != null }.forEach { t ->
            if (t.tracking_no.isEmpty()) t.tracking_no = trackingNo(t.id)
            lotOf(t)?.let { t.ship = it.ship }
            check(t.lot_id == "0" || lotOf(t) != null) { "seed tracking ${t.id}: no lot ${t.lot_id}" }
            if (t.product_type_id.isNotEmpty()) {
                val type = state.productTypes.firstOrNull { it.id == t.product_type_id } ?: error("seed tracking ${t.id}: no product type")
                check(type.type == t.ship) { "seed tracking ${t.id}: product type ${type.id} is not for its transport" }
                val byKg = (num(t.weight) * num(type.sale_kg)).setScale(2, RoundingMode.HALF_UP)
                val byCubic = (cubic(t) * num(type.sale_cubic)).setScale(2, RoundingMode.HALF_UP)
                t.price_kg = state.money(if (byKg >= byCubic) byKg else BigDecimal.ZERO)
                t.price_cubic = state.money(if (byKg >= byCubic) BigDecimal.ZERO else byCubic)
            }
            t.payment_id = "0"
            state.trackings.add(t)
        }
        state.reserveIds("tracking", state.trackings.map { it.id })
        state.addMallParcel = { user, no, item, amount ->
            val newId = state.nextId("tracking")
            state.trackings.add(TrackingRow(id = newId, user = user, tracking = no, tracking_no = trackingNo(newId), remark = item,
                amount = amount.toString(), create_date = state.today()))
            newId
        }
        seed.bills.orEmpty().filter { state.user(it.user) != null }.forEach { b ->
            val items = b.items.map { id -> state.trackings.firstOrNull { it.id == id && it.user == b.user } ?: error("seed bill ${b.id}: no parcel $id") }
            check(items.all { payable(it) }) { "seed bill ${b.id}: a parcel is not payable" }
            val carrier = state.shippingTypes.first { it.id == b.shipping_type }
            if (b.shipping_type_radio.isEmpty()) b.shipping_type_radio = if (carrier.is_quick_show == "0") "0" else carrier.id
            val sender = state.senderTypes.first { it.`val` == b.sender_type }
            check(charge("th", b, b.id, items, carrier, sender)) { "seed bill ${b.id}: balance of user ${b.user} too low" }
            if (b.status == "-1") {
                state.ledger.post(
                    b.user, Currency.THB, num(b.total), TYPE_REFUND,
                    state.text("th", "ledger_payment_refund").replace("{no}", b.payment_no), PREFIX, b.id, by = "admin"
                )
                items.forEach { it.payment_id = "0" }
            }
            state.bills.add(b)
        }
        state.reserveIds("bill", state.bills.map { it.id })
    }

    companion object {
        const val NOT_YET = "00/00/0000"
        const val SEED = "/seed-shipping.json"
        /** Ledger prefix of bill rows; BalanceType ids of a shipping payment and of a refund. */
        const val PREFIX = "payment"
        const val TYPE_PAYMENT = "4"
        const val TYPE_REFUND = "13"
        private const val ZERO = "0.00"
        private val MILLION = BigDecimal(1_000_000)
    }
}
