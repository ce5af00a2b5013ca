// Replacement of the service's backend: address book and receipt profiles.
package com.welnovo.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

/** A delivery address of a user (the app's UserShipping). shipping_type_id = the carrier (ShippingType id). */
data class Address(
    var id: String = "",
    var user: String = "",
    var name: String = "",
    var address: String = "",
    var phone: String = "",
    var shipping_type_id: String = "",
    var create_by: String = "",
    var create_date: String = "",
    var mod_by: String = "",
    var mod_date: String = ""
)

/** A receipt (tax invoice) profile. type "0" person, "1" company; upload_file = stored copy of the ID card or certificate. */
data class Receipt(
    var id: String = "",
    var user: String = "",
    var name: String = "",
    var phone: String = "",
    var address: String = "",
    var tax: String = "",
    var type: String = "0",
    var upload_file: String = "",
    var create_by: String = "",
    var create_date: String = "",
    var mod_by: String = "",
    var mod_date: String = ""
)

class AddressArea(state: State) : Area(state) {
    init {
        val seed = OrderArea.loadAreaSeed(state, SEED)
        if (seed != null) {
            val gson = Gson()
            seed.get("addresses")?.let { state.addresses.addAll(gson.fromJson<List<Address>>(it, object : TypeToken<List<Address>>() {}.type)) }
            seed.get("receipts")?.let { state.receipts.addAll(gson.fromJson<List<Receipt>>(it, object : TypeToken<List<Receipt>>() {}.type)) }
        }
        state.reserveIds("address", state.addresses.map { it.id })
        state.reserveIds("receipt", state.receipts.map { it.id })
    }

    override fun register(r: Router) {
        r.post("{lang}/user/address/v2", ::addresses)
        r.get("user/address/{user}", ::addressesById)
        r.post("{lang}/user/address/v2/save", ::saveAddress)
        r.post("{lang}/user/address/v2/delete", ::deleteAddress)
        r.post("{lang}/user/receipts", ::receipts)
        r.post("{lang}/user/receipt", ::saveReceipt)
        r.post("{lang}/user/receipt/delete", ::deleteReceipt)
    }

    // ---- addresses ---------------------------------------------------------------------------

    /** The carrier's name (State.shippingTypes, kept by ShippingArea). */
    private fun shippingName(c: Call, a: Address): String? =
        state.shippingTypes.firstOrNull { it.id == a.shipping_type_id }?.name?.let { it[c.lang] ?: it["th"] }

    private fun addressJson(c: Call, a: Address): JsonObject = jo(
        "address" to a.address,
        "create_by" to a.create_by,
        "create_date" to a.create_date,
        "id" to a.id,
        "is_delete" to "0",
        "mod_by" to a.mod_by,
        "mod_date" to a.mod_date,
        "name" to a.name,
        "phone" to a.phone,
        "shipping_name" to shippingName(c, a),
        "shipping_type_id" to a.shipping_type_id,
        "user" to a.user
    )

    private fun addressList(c: Call, u: User): Reply =
        ok(c, state.addresses.filter { it.user == u.id }.map { addressJson(c, it) })

    /** SendLogin {username, password}: the user's address book (UserShippingBean). */
    private fun addresses(c: Call): Reply {
        val u = state.auth(c.b("username"), c.b("password")) ?: return fail(c, "auth_failed", emptyList<Any>())
        return addressList(c, u)
    }

    /** The same list by user id (UserAddressBean). */
    private fun addressesById(c: Call): Reply {
        val u = state.user(c.p("user")) ?: return fail(c, "user_unknown", emptyList<Any>())
        return addressList(c, u)
    }

    /**
     * SendUserAddress: id_address "" or "0" adds an address, another id updates the user's own one.
     * shipping_type_id must name a carrier (not the "0" row that only opens the app's carrier list).
     */
    private fun saveAddress(c: Call): Reply {
        val u = state.auth(c.b("username"), c.b("password")) ?: return fail(c, "auth_failed")
        val name = c.b("name").trim()
        val address = c.b("address").trim()
        val phone = c.b("phone").trim()
        if (name.isEmpty() || address.isEmpty() || phone.isEmpty()) return fail(c, "address_required")
        val carrier = c.b("shipping_type_id").trim()
        if (carrier == "0" || state.shippingTypes.none { it.id == carrier }) return fail(c, "address_carrier_required")
        val id = c.b("id_address").trim()
        val a = if (id == "" || id == "0") {
            Address(id = state.nextId("address"), user = u.id, create_by = u.username, create_date = state.today())
                .also { state.addresses.add(it) }
        } else {
            state.addresses.firstOrNull { it.id == id && it.user == u.id } ?: return fail(c, "not_found")
        }
        a.name = name
        a.address = address
        a.phone = phone
        a.shipping_type_id = carrier
        a.mod_by = u.username
        a.mod_date = state.today()
        return ok(c, null, "saved")
    }

    /** SendIdAndUserPassword: deletes the user's own address. */
    private fun deleteAddress(c: Call): Reply {
        val u = state.auth(c.b("username"), c.b("password")) ?: return fail(c, "auth_failed")
        val a = state.addresses.firstOrNull { it.id == c.b("id") && it.user == u.id } ?: return fail(c, "not_found")
        state.addresses.remove(a)
        return ok(c, null, "deleted")
    }

    // ---- receipts ----------------------------------------------------------------------------

    private fun receiptJson(c: Call, r: Receipt): JsonObject = jo(
        "address" to r.address,
        "create_by" to r.create_by,
        "create_date" to r.create_date,
        "id" to r.id,
        "is_delete" to "0",
        "mod_by" to r.mod_by,
        "mod_date" to r.mod_date,
        "name" to r.name,
        "path_upload_file" to c.fileUrl(r.upload_file),
        "phone" to r.phone,
        "tax" to r.tax,
        "type" to r.type,
        "type_name" to state.resource(c.lang, if (r.type == "1") "receipt_type_2" else "receipt_type_1"),
        "upload_file" to r.upload_file,
        "user" to r.user
    )

    /** SendLogin: the user's receipt profiles (ReceiptBean). */
    private fun receipts(c: Call): Reply {
        val u = state.auth(c.b("username"), c.b("password")) ?: return fail(c, "auth_failed", emptyList<Any>())
        return ok(c, state.receipts.filter { it.user == u.id }.map { receiptJson(c, it) })
    }

    /** The first non-empty of the given request fields (the app sends receipt_* names, SendReceipt declares others). */
    private fun field(c: Call, vararg keys: String): String =
        keys.map { c.b(it) }.firstOrNull { it.isNotEmpty() } ?: ""

    /**
     * SendReceipt as the app sends it {receipt_id, receipt_name, receipt_phone, receipt_address,
     * receipt_tax_id, receipt_type, old_upload_file, upload_file = base64 or null} or as declared
     * {id, name, phone, address, tax, type, iden, base64}. receipt_id "" adds a profile. A new image
     * replaces the stored copy; without one the stored copy stays only while old_upload_file names it.
     * Name, phone, address, tax id and a copy are required.
     */
    private fun saveReceipt(c: Call): Reply {
        val u = state.auth(c.b("username"), c.b("password")) ?: return fail(c, "auth_failed")
        val id = field(c, "receipt_id", "id").trim()
        val existing = if (id == "" || id == "0") null
        else state.receipts.firstOrNull { it.id == id && it.user == u.id } ?: return fail(c, "not_found")
        val name = field(c, "receipt_name", "name").trim()
        val phone = field(c, "receipt_phone", "phone").trim()
        val address = field(c, "receipt_address", "address").trim()
        val tax = field(c, "receipt_tax_id", "tax").trim()
        if (name.isEmpty() || phone.isEmpty() || address.isEmpty() || tax.isEmpty()) return fail(c, "receipt_required")
        val type = field(c, "receipt_type", "type").trim().ifEmpty { "0" }
        if (type != "0" && type != "1") return fail(c, "receipt_type_invalid")
        val image = field(c, "upload_file", "base64")
        val old = field(c, "old_upload_file", "iden").trim()
        val file = when {
            image.isNotEmpty() -> state.storeUpload(image, "receipt").ifEmpty { return fail(c, "receipt_file_invalid") }
            existing != null && old.isNotEmpty() && old == existing.upload_file -> existing.upload_file
            else -> return fail(c, "receipt_file_required")
        }
        val r = existing ?: Receipt(id = state.nextId("receipt"), user = u.id, create_by = u.username, create_date = state.today())
            .also { state.receipts.add(it) }
        r.name = name
        r.phone = phone
        r.address = address
        r.tax = tax
        r.type = type
        r.upload_file = file
        r.mod_by = u.username
        r.mod_date = state.today()
        return ok(c, null, "saved")
    }

    /** SendIdAndUserPassword: deletes the user's own receipt profile. */
    private fun deleteReceipt(c: Call): Reply {
        val u = state.auth(c.b("username"), c.b("password")) ?: return fail(c, "auth_failed")
        val r = state.receipts.firstOrNull { it.id == c.b("id") && it.user == u.id } ?: return fail(c, "not_found")
        state.receipts.remove(r)
        return ok(c, null, "deleted")
    }

    companion object {
        const val SEED = "/seed-addresses.json"
    }
}
