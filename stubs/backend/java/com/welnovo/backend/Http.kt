// Replacement of the service's backend: requests, replies and the path router of its HTTP server.
package com.welnovo.backend

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.nio.charset.StandardCharsets.UTF_8

/** One request as the handlers see it. Path parameters come from the route pattern, e.g. {lang}, {user}. */
class Call(
    val method: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val body: JsonObject?,
    val host: String
) {
    /** The {lang} path segment when it is "th" or "cn"; anything else (also the literal "{lang}") → "th". */
    val lang: String = params["lang"].let { if (it == "th" || it == "cn") it else "th" }

    /** Base URL as the client reached this server, e.g. "http://127.0.0.1:8080/". */
    val base: String get() = "http://$host/"

    fun p(name: String): String = params[name] ?: ""
    fun q(name: String): String = query[name] ?: ""
    fun b(name: String): String = body.str(name)
    fun bList(name: String): List<String> = body.strList(name)

    /** Absolute URL of a stored upload, "" for no file; a value that is already a URL stays as it is. */
    fun fileUrl(name: String?): String = when {
        name.isNullOrEmpty() -> ""
        name.startsWith("http:") || name.startsWith("https:") || name.startsWith("//") -> name
        else -> base + "uploads/" + name
    }
}

class Reply(val status: Int, val contentType: String, val bytes: ByteArray) {
    companion object {
        fun json(e: JsonElement): Reply = Reply(200, "application/json; charset=UTF-8", Json.gson.toJson(e).toByteArray(UTF_8))
        fun html(text: String): Reply = Reply(200, "text/html; charset=utf-8", text.toByteArray(UTF_8))
        fun status(code: Int, text: String): Reply = Reply(code, "text/plain; charset=utf-8", text.toByteArray(UTF_8))
    }
}

/** Thrown by a handler for a request it cannot read at all; answered with HTTP 400. */
class BadRequest(message: String) : RuntimeException(message)

/**
 * Routes "METHOD pattern" to handlers. A pattern is a path without the leading "/", whose "{name}"
 * segments match any one segment. When several patterns match, the one with most literal segments wins.
 */
class Router {
    private class Route(val method: String, val segments: List<String>, val handler: (Call) -> Reply)

    class Match(val handler: (Call) -> Reply, val params: Map<String, String>)

    private val routes = mutableListOf<Route>()

    fun get(pattern: String, handler: (Call) -> Reply) = add("GET", pattern, handler)
    fun post(pattern: String, handler: (Call) -> Reply) = add("POST", pattern, handler)

    fun add(method: String, pattern: String, handler: (Call) -> Reply) {
        routes.add(Route(method, pattern.trim('/').split("/"), handler))
    }

    /** null when no pattern has this path; a 405 handler when only the method differs. */
    fun find(method: String, path: List<String>): Match? {
        val candidates = routes.filter { matches(it.segments, path) }
        if (candidates.isEmpty()) return null
        val route = candidates.filter { it.method == method }
            .maxByOrNull { r -> r.segments.count { !isParam(it) } }
            ?: return Match({ Reply.status(405, "method not allowed") }, emptyMap())
        val params = HashMap<String, String>()
        route.segments.forEachIndexed { i, s -> if (isParam(s)) params[s.substring(1, s.length - 1)] = path[i] }
        return Match(route.handler, params)
    }

    private fun isParam(s: String) = s.length > 2 && s.startsWith("{") && s.endsWith("}")

    private fun matches(pattern: List<String>, path: List<String>): Boolean =
        pattern.size == path.size && pattern.indices.all { isParam(pattern[it]) || pattern[it] == path[it] }
}
