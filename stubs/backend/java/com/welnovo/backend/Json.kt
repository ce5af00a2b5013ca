// Replacement of the service's backend: JSON helpers for request bodies and replies.
package com.welnovo.backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

object Json {
    /** Nulls are written out, so a nullable field the app reads is present as null. */
    val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
}

/** A JSON value from a Kotlin value: String, Number, Boolean, Map, Iterable, Array, JsonElement or null. */
fun je(value: Any?): JsonElement = when (value) {
    null -> JsonNull.INSTANCE
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Char -> JsonPrimitive(value.toString())
    is Map<*, *> -> JsonObject().also { o -> value.forEach { (k, v) -> o.add(k.toString(), je(v)) } }
    is Iterable<*> -> JsonArray().also { a -> value.forEach { a.add(je(it)) } }
    is Array<*> -> JsonArray().also { a -> value.forEach { a.add(je(it)) } }
    else -> JsonPrimitive(value.toString())
}

fun jo(vararg pairs: Pair<String, Any?>): JsonObject {
    val o = JsonObject()
    pairs.forEach { (k, v) -> o.add(k, je(v)) }
    return o
}

/** A request field as text: missing or null → "", a number or boolean → its text. */
fun JsonObject?.str(key: String): String {
    val e = this?.get(key) ?: return ""
    return when {
        e.isJsonNull -> ""
        e.isJsonPrimitive -> e.asString
        else -> e.toString()
    }
}

/** A request field holding a list: missing or null → empty; a single value → a one-item list. */
fun JsonObject?.strList(key: String): List<String> {
    val e = this?.get(key) ?: return emptyList()
    return when {
        e.isJsonNull -> emptyList()
        e.isJsonArray -> e.asJsonArray.map { if (it.isJsonNull) "" else if (it.isJsonPrimitive) it.asString else it.toString() }
        e.isJsonPrimitive -> listOf(e.asString)
        else -> emptyList()
    }
}
