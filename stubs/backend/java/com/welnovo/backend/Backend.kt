// Replacement of the service's backend: the HTTP server the app's ApiInterface talks to (JDK HttpServer on 127.0.0.1).
package com.welnovo.backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The replacement backend. State lives in [state] (seeded from the class path resource [seed]);
 * tests read it directly, e.g. backend.users, backend.ledger.balance(id, Currency.THB).
 * Serves the API at the root of host:port and stored files under /uploads/<file>.
 */
class Backend(seed: String = "/seed.json") {
    val state = State()

    val users: MutableList<User> get() = state.users
    val ledger: Ledger get() = state.ledger

    /** Feature areas; a new area adds its Area here. */
    val areas: List<Area>

    private val router = Router()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    var port: Int = 0
        private set

    /** Path parts (e.g. "order/cancel") answered with status 500 and no body, as a failing server answers: set by tests. */
    val failing: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    val baseUrl: String get() = "http://127.0.0.1:$port/"

    init {
        val text = Backend::class.java.getResourceAsStream(seed)?.use { String(it.readBytes(), UTF_8) }
            ?: error("seed $seed is not on the class path")
        state.loadSeed(text)
        areas = listOf(SessionArea(state), HomeArea(state), ShippingArea(state), OrderArea(state), AddressArea(state),
            MoneyArea(state), YuanArea(state), ClaimsArea(state))
        areas.forEach { it.register(router) }
        router.get("uploads/{file}") { c -> upload(c.p("file")) }
    }

    /** Binds 127.0.0.1:port (0 = a free port) and starts serving; returns this. */
    fun start(port: Int = 0): Backend {
        check(server == null) { "already started" }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "backend-http").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        server = s
        executor = pool
        this.port = s.address.port
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun upload(name: String): Reply {
        val bytes = state.files[name]
            ?: Backend::class.java.getResourceAsStream("/uploads/$name")?.use { it.readBytes() }
            ?: return Reply.status(404, "no such file")
        val type = when (name.substringAfterLast('.').lowercase()) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            else -> "application/octet-stream"
        }
        return Reply(200, type, bytes)
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            respond(ex)
        } catch (e: BadRequest) {
            Reply.status(400, e.message ?: "bad request")
        } catch (e: Exception) {
            e.printStackTrace()
            Reply.status(500, e.toString())
        }
        try {
            ex.responseHeaders.add("Content-Type", reply.contentType)
            ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
            if (reply.bytes.isNotEmpty()) ex.responseBody.use { it.write(reply.bytes) }
        } finally {
            ex.close()
        }
    }

    private fun respond(ex: HttpExchange): Reply {
        val rawPath = ex.requestURI.rawPath ?: "/"
        // Decoded per segment, so "%7Blang%7D" becomes the segment "{lang}" and an encoded "/" stays in its segment.
        val path = rawPath.trimStart('/').split("/").map { decode(it) }
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
            decode(it.substringBefore("=")) to decode(it.substringAfter("=", ""))
        }
        val bytes = ex.requestBody.use { it.readBytes() }
        val body: JsonObject? = if (bytes.isEmpty()) null else {
            val e = try {
                JsonParser().parse(String(bytes, UTF_8))
            } catch (e: Exception) {
                throw BadRequest("body is not JSON")
            }
            when {
                e.isJsonNull -> null
                e.isJsonObject -> e.asJsonObject
                else -> throw BadRequest("body is not a JSON object")
            }
        }
        if (failing.any { rawPath.contains(it) }) return Reply.status(500, "")
        val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port"
        val match = router.find(ex.requestMethod.uppercase(), path) ?: return Reply.status(404, "no such endpoint: $rawPath")
        val call = Call(ex.requestMethod.uppercase(), match.params, query, body, host)
        return synchronized(state) { match.handler(call) }
    }

    private fun decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), UTF_8)
}
