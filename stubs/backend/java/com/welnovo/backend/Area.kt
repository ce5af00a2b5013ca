// Replacement of the service's backend: base of the handler files, one per feature area, and the reply envelope.
package com.welnovo.backend

/**
 * A feature area: registers its routes and works on the shared State. Every reply goes through
 * ok/fail, which build the envelope of models/ResponseBean.kt: isError, Message and message (the same
 * localized, non-empty text), obj, plus any extra top-level keys.
 */
abstract class Area(val state: State) {
    abstract fun register(r: Router)

    protected fun ok(c: Call, obj: Any?, msg: String = "ok", vararg extra: Pair<String, Any?>): Reply =
        envelope(c, false, msg, obj, extra)

    protected fun fail(c: Call, msg: String, obj: Any? = null, vararg extra: Pair<String, Any?>): Reply =
        envelope(c, true, msg, obj, extra)

    private fun envelope(c: Call, isError: Boolean, msg: String, obj: Any?, extra: Array<out Pair<String, Any?>>): Reply {
        val text = state.text(c.lang, msg)
        val o = jo("isError" to isError, "Message" to text, "message" to text, "obj" to obj)
        extra.forEach { (k, v) -> o.add(k, je(v)) }
        return Reply.json(o)
    }

    /** Items of 1-based page `page` (10 a page); past the end → empty. */
    protected fun <T> page(items: List<T>, page: String): List<T> {
        val p = (page.toIntOrNull() ?: 1).coerceAtLeast(1)
        return items.drop((p - 1) * PAGE_SIZE).take(PAGE_SIZE)
    }

    /** Splits a "<text>|<filter>" search string: first = free text, second = last part ("-2" when absent). */
    protected fun search(s: String): Pair<String, String> {
        val parts = s.split("|")
        val text = parts.first().trim()
        val filter = if (parts.size > 1) parts.last().trim().ifEmpty { "-2" } else "-2"
        return text to filter
    }

    companion object {
        const val PAGE_SIZE = 10
    }
}
