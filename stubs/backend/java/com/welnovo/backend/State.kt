// Replacement of the service's backend: its in-memory state (what staff seeded and what the app saved), seeded from /seed.json.
package com.welnovo.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale

/** password is kept plain; pin is the string savePin received (the app's cipher text), null until set. */
data class User(
    var id: String = "",
    var username: String = "",
    var password: String = "",
    var name: String = "",
    var email: String = "",
    var phone: String = "",
    var phone2: String = "",
    var address: String = "",
    var lineid: String = "",
    var wechatid: String = "",
    var type: String = "",
    var role: String = "",
    var code: String = "",
    var code_sea: String = "",
    /** "1" approved, "0" waiting for approval. */
    var status: String = "1",
    var pin: String? = null,
    var line_uid: String? = null,
    var upload_file: String = "",
    var token_ios: String = "",
    var create_date: String = ""
)

/** role = the role (key of State.roles) a user of this type gets. */
data class UserType(
    var id: String = "",
    var name: String = "",
    var child: String = "0",
    var is_show: String = "1",
    var is_default: String = "0",
    var is_delete: String = "0",
    var role: String = "",
    var create_by: String = "admin",
    var create_date: String = "",
    var mod_by: String = "admin",
    var mod_date: String = ""
)

data class DeviceToken(var user: String = "", var token: String = "")

/** rate = listed by rate/all; resource = title per language (th/cn), null for none. */
data class Setting(
    var key: String = "",
    var value: String = "",
    var rate: Boolean = false,
    var resource: Map<String, String>? = null
)

data class BalanceType(var id: String = "", var name: Map<String, String> = emptyMap())

/** type: "0" car, "1" ship. sale_kg / sale_cubic = THB per kg / per cubic metre. */
data class ProductType(
    var id: String = "",
    var name: String = "",
    var desc: String = "",
    var type: String = "0",
    var kg: String = "0.00",
    var cubic: String = "0.00",
    var amount: String = "0.00",
    var sale_kg: String = "0.00",
    var sale_cubic: String = "0.00",
    var sale_amount: String = "0.00",
    var is_default: String = "0",
    var is_delete: String = "0",
    var create_by: String = "admin",
    var create_date: String = "",
    var mod_by: String = "admin",
    var mod_date: String = ""
)

/** A shipment lot. ship: "0" car, "1" ship. Dates dd/MM/yyyy, "00/00/0000" = not yet. */
data class Lot(
    var id: String = "",
    var lot_name: String = "",
    var ship: String = "0",
    var lot_type_name: String = "",
    var date_outofchina: String = "00/00/0000",
    var date_thai: String = "00/00/0000"
)

data class Notice(
    var id: String = "",
    var notice_no: String = "",
    var text: String = "",
    var create_date: String = "",
    var create_time: String = ""
)

/** images: upload file names; links: paths relative to the server root (or absolute URLs). */
data class Intro(var images: List<String> = emptyList(), var links: List<String> = emptyList())

data class CatalogueOption(var type: String = "", var value: String = "")

data class CatalogueSku(var price: String = "0.00", var quantity: String = "0")

/**
 * A catalogue product, found by url. Images are upload file names. skus are keyed
 * "<colour type>:<size type>" (or one type alone); prices in yuan.
 */
data class CatalogueProduct(
    var url: String = "",
    var product_name: String = "",
    var shop_name: String = "",
    var main_image: String = "",
    var external_image: List<String> = emptyList(),
    var price: String = "0.00",
    var newprice: String = "",
    var min_num: String = "1",
    var unit: String = "",
    var colors: List<CatalogueOption> = emptyList(),
    var sizes: List<CatalogueOption> = emptyList(),
    var priceRange: List<List<String>> = emptyList(),
    var skus: Map<String, CatalogueSku> = emptyMap()
)

/** A company account customers pay into; bank_type is what saveRefill sends back. */
data class Bank(
    var bank_name: String = "",
    var bank_type: String = "",
    var bank_branch: String = "",
    var bank_acc: String = "",
    var bank_no: String = ""
)

/** image: upload file name. */
data class AlipayBank(
    var bank_type: String = "",
    var name_cn: String = "",
    var name_en: String = "",
    var url: String = "",
    var image: String = ""
)

/** A mail the service would have sent (e.g. a reset password, also in `password`); tests read it here. */
data class OutMail(val user: String, val email: String, val subject: String, val text: String, val password: String = "")

/** A ledger row as staff seeded it (amount signed, plain number). */
data class SeedLedgerRow(
    var user: String = "",
    var currency: String = "THB",
    var type: String = "",
    var amount: String = "0.00",
    var detail: String = "",
    var prefix: String = "",
    var prefix_ref_id: String = ""
)

class State {
    /** Current time; tests may replace it. */
    var clock: () -> LocalDateTime = { LocalDateTime.now() }

    val users = mutableListOf<User>()
    val userTypes = mutableListOf<UserType>()
    /** role → menu keys (Center.mMenu names) that role may open. */
    val roles = linkedMapOf<String, MutableList<String>>()
    /** lang → menu key → tile title. */
    val menuTitles = linkedMapOf<String, MutableMap<String, String>>()
    /** lang → resource name → UI text (POST {lang}/resource). */
    val resources = linkedMapOf<String, MutableMap<String, String>>()
    /** lang → message key → reply text. */
    val messages = linkedMapOf<String, MutableMap<String, String>>()
    val settings = mutableListOf<Setting>()
    val balanceTypes = mutableListOf<BalanceType>()
    val productTypes = mutableListOf<ProductType>()
    val lots = mutableListOf<Lot>()
    val notices = mutableListOf<Notice>()
    /** Top-ups, withdrawals, exchanges (MoneyArea); yuan services (YuanArea); claims, found parcels, mall (ClaimsArea). */
    val refills = mutableListOf<Refill>()
    val withdrawals = mutableListOf<Withdrawal>()
    val exchanges = mutableListOf<Exchange>()
    val transfers = mutableListOf<Transfer>()
    val alipays = mutableListOf<AlipayTopup>()
    val taobaos = mutableListOf<TaobaoPayment>()
    val shopbacks = mutableListOf<Shopback>()
    val lostPackages = mutableListOf<LostPackage>()
    val foundParcels = mutableListOf<FoundParcel>()
    val mallProducts = mutableListOf<MallProduct>()
    val mallOrders = mutableListOf<MallOrder>()
    /** The user's order with that number as (order id, status), null when none; the orders area sets it (lost-package claims). */
    var orderOfUser: (user: String, no: String) -> Pair<String, String>? = { _, _ -> null }
    /** Adds the parcel of a mall purchase (user, purchase no, item text, amount) and returns its id; the parcels area sets it. */
    var addMallParcel: ((user: String, no: String, item: String, amount: Int) -> String)? = null
    var intro = Intro()
    val products = mutableListOf<CatalogueProduct>()
    val banks = mutableListOf<Bank>()
    val alipayBanks = mutableListOf<AlipayBank>()
    /** Parcels, bills, carriers and sender options of ShippingArea (seeded from /seed-shipping.json). */
    val trackings = mutableListOf<TrackingRow>()
    val bills = mutableListOf<BillRow>()
    val shippingTypes = mutableListOf<ShippingTypeRow>()
    val senderTypes = mutableListOf<SenderTypeRow>()
    val tokens = mutableListOf<DeviceToken>()
    val outbox = mutableListOf<OutMail>()
    /** Uploaded and seeded files served under /uploads/<name>. */
    val files = linkedMapOf<String, ByteArray>()
    /** user id → highest notice id that user has listed (for the unread count). */
    val noticeSeen = mutableMapOf<String, Int>()
    /**
     * Badge counts per menu key (and cart/order/payment) for notification/user/{user}; each area
     * registers the counts of what it keeps. Keys without a counter report "0".
     */
    val counters = linkedMapOf<String, (User) -> Int>()
    val ledger = Ledger(this)
    /** Carts, orders (OrderArea) and address book, receipt profiles (AddressArea); classes in those files. */
    val cartShops = mutableListOf<CartShop>()
    val cartLines = mutableListOf<CartLine>()
    val orders = mutableListOf<Order>()
    val addresses = mutableListOf<Address>()
    val receipts = mutableListOf<Receipt>()

    private val sequences = mutableMapOf<String, Int>()

    /** Next id of a kind ("user", "ledger", "file", …), above every seeded id of that kind. */
    fun nextId(kind: String): String {
        val n = (sequences[kind] ?: 0) + 1
        sequences[kind] = n
        return n.toString()
    }

    /** Makes nextId(kind) continue after the given ids. */
    fun reserveIds(kind: String, ids: Collection<String>) {
        val max = ids.mapNotNull { it.toIntOrNull() }.maxOrNull() ?: 0
        if (max > (sequences[kind] ?: 0)) sequences[kind] = max
    }

    // ---- look-ups -------------------------------------------------------------------------

    fun user(id: String): User? = users.firstOrNull { it.id == id }

    fun userByName(username: String): User? = users.firstOrNull { it.username.equals(username, ignoreCase = true) }

    /** p (as config/CipherConversion.kt encrypts it) is accepted when decrypt(p) or decrypt(decrypt(p)) is the plain password. */
    fun passwordMatches(user: User, p: String): Boolean {
        if (p.isEmpty() || user.password.isEmpty()) return false
        val once = BackendCipher.decryptOrNull(p) ?: return false
        if (once == user.password) return true
        return BackendCipher.decryptOrNull(once) == user.password
    }

    /** The user named username when password matches, else null. */
    fun auth(username: String, password: String): User? = userByName(username)?.takeIf { passwordMatches(it, password) }

    fun setting(key: String): Setting? = settings.firstOrNull { it.key == key }

    fun settingNumber(key: String): BigDecimal = setting(key)?.value?.toBigDecimalOrNull() ?: BigDecimal.ZERO

    fun text(lang: String, key: String): String =
        messages[lang]?.get(key) ?: messages["th"]?.get(key) ?: key

    fun resource(lang: String, key: String): String =
        resources[lang]?.get(key) ?: resources["th"]?.get(key) ?: ""

    fun balanceTypeName(lang: String, id: String): String =
        balanceTypes.firstOrNull { it.id == id }?.let { it.name[lang] ?: it.name["th"] } ?: ""

    // ---- formats --------------------------------------------------------------------------

    /** Plain number with 2 decimals, no grouping: 1234.5 → "1234.50". */
    fun money(v: BigDecimal): String = v.setScale(2, RoundingMode.HALF_UP).toPlainString()

    fun today(): String = clock().format(DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ROOT))

    fun timeNow(): String = clock().format(DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT))

    // ---- uploads --------------------------------------------------------------------------

    /**
     * Stores a Base64 image (line breaks and other whitespace allowed) and returns its file name;
     * "" for an empty or undecodable text.
     */
    fun storeUpload(base64: String?, prefix: String): String {
        val text = base64?.replace(Regex("\\s"), "")?.substringAfter("base64,") ?: return ""
        if (text.isEmpty()) return ""
        val bytes = try {
            Base64.getDecoder().decode(text)
        } catch (e: IllegalArgumentException) {
            return ""
        }
        if (bytes.isEmpty()) return ""
        val ext = when {
            bytes.size > 3 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() -> "png"
            bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> "jpg"
            else -> "bin"
        }
        val name = prefix + "_" + nextId("file") + "." + ext
        files[name] = bytes
        return name
    }

    // ---- seed -----------------------------------------------------------------------------

    fun loadSeed(text: String) {
        val gson = Gson()
        val seed = JsonParser().parse(text).asJsonObject
        fun <T> list(key: String, type: TypeToken<List<T>>): List<T> =
            seed.get(key)?.let { gson.fromJson<List<T>>(it, type.type) } ?: emptyList()

        fun langMap(key: String, into: MutableMap<String, MutableMap<String, String>>) {
            val o: JsonObject = seed.getAsJsonObject(key) ?: return
            o.entrySet().forEach { (lang, m) ->
                val target = into.getOrPut(lang) { linkedMapOf() }
                m.asJsonObject.entrySet().forEach { (k, v) -> target[k] = v.asString }
            }
        }

        users.addAll(list("users", object : TypeToken<List<User>>() {}))
        userTypes.addAll(list("usertypes", object : TypeToken<List<UserType>>() {}))
        seed.getAsJsonObject("roles")?.entrySet()?.forEach { (role, keys) ->
            roles[role] = keys.asJsonArray.map { it.asString }.toMutableList()
        }
        langMap("menus", menuTitles)
        langMap("resources", resources)
        langMap("messages", messages)
        settings.addAll(list("settings", object : TypeToken<List<Setting>>() {}))
        balanceTypes.addAll(list("balance_types", object : TypeToken<List<BalanceType>>() {}))
        productTypes.addAll(list("product_types", object : TypeToken<List<ProductType>>() {}))
        lots.addAll(list("lots", object : TypeToken<List<Lot>>() {}))
        notices.addAll(list("notices", object : TypeToken<List<Notice>>() {}))
        seed.get("intro")?.let { intro = gson.fromJson(it, Intro::class.java) }
        products.addAll(list("products", object : TypeToken<List<CatalogueProduct>>() {}))
        banks.addAll(list("banks", object : TypeToken<List<Bank>>() {}))
        alipayBanks.addAll(list("alipay_banks", object : TypeToken<List<AlipayBank>>() {}))

        reserveIds("user", users.map { it.id })
        reserveIds("notice", notices.map { it.id })

        list("ledger", object : TypeToken<List<SeedLedgerRow>>() {}).forEach { r ->
            val row = ledger.post(
                r.user, Currency.valueOf(r.currency), BigDecimal(r.amount), r.type, r.detail,
                r.prefix, r.prefix_ref_id, by = "admin"
            )
            check(row != null) { "seed ledger row would make a balance negative: $r" }
        }
    }
}
