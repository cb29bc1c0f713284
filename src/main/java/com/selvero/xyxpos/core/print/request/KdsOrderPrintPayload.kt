/*
 * Wraps two pre-rendered ticket line lists, one per paper width, in a marker-prefixed JSON string
 * keyed "32" and "48". isPayload recognises such strings, and lines extracts the list for one
 * width.
 */
package com.selvero.xyxpos.core.print.request

import org.json.JSONArray
import org.json.JSONObject

/** Prefixed string print payload carrying KDS order ticket lines for 32- and 48-char paper. */
object KdsOrderPrintPayload {
    private const val PREFIX = "__kds_order_ticket__:"

    fun isPayload(payload: Any?): Boolean {
        return payload is String && payload.startsWith(PREFIX)
    }

    fun encode(narrowLines: List<String>, wideLines: List<String>): String {
        // Both widths must be supplied and non-empty, so lines can serve either width later.
        require(narrowLines.isNotEmpty() && wideLines.isNotEmpty()) { "KDS空票据不能入队" }
        return PREFIX + JSONObject()
            .put("32", JSONArray(narrowLines))
            .put("48", JSONArray(wideLines))
    }

    fun lines(payload: Any?, paperChars: Int): List<String> {
        require(isPayload(payload)) { "KDS订单票据载荷无效" }
        val json = JSONObject((payload as String).removePrefix(PREFIX))
        // Only the keys "32" and "48" are written, so any other paperChars throws JSONException
        // here.
        val source = json.getJSONArray(paperChars.toString())
        return (0 until source.length()).map(source::getString).also {
            // Re-checked because the input may be any prefixed string, not one made by encode.
            require(it.isNotEmpty()) { "KDS订单票据正文为空" }
        }
    }
}
