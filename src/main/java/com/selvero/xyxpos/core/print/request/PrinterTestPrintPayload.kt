/*
 * Carries a test ticket's title and lines. It encodes them as a prefixed JSON string and reads
 * them back with validation, so the ticket can travel as an ordinary request payload.
 */
package com.selvero.xyxpos.core.print.request

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.print.PrintLocalizedText

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class PrinterTestPrintPayload(
    val title: String,
    val lines: List<String>,
) {
    @Throws(JSONException::class)
    fun encode(): String {
        val json = JSONObject()
            .put("title", title)
            .put("lines", JSONArray(lines))
        // The result is the prefix followed by the JSON text, for example the prefix then
        // {"title":…,"lines":[…]}.
        return PREFIX + json
    }

    companion object {
        private const val PREFIX = "__printer_test_ticket__:"

        fun isPayload(payload: Any?): Boolean =
            payload is String && payload.startsWith(PREFIX)

        /**
         * Every bad input ends in IllegalArgumentException with the same localized message: a
         * non-prefixed value, malformed JSON, missing keys, a blank title or no lines.
         */
        fun read(payload: Any?): PrinterTestPrintPayload {
            require(isPayload(payload)) {
                PrintLocalizedText.resolve(R.string.print_test_invalid_content)
            }
            return try {
                val json = JSONObject((payload as String).removePrefix(PREFIX))
                val lines = json.getJSONArray("lines")
                val result = PrinterTestPrintPayload(
                    title = json.getString("title"),
                    lines = (0 until lines.length()).map(lines::getString),
                )
                // This IllegalArgumentException is not a JSONException, so it passes through the
                // catch below unchanged.
                require(result.title.isNotBlank() && result.lines.isNotEmpty()) {
                    PrintLocalizedText.resolve(R.string.print_test_invalid_content)
                }
                result
            } catch (exception: JSONException) {
                // The JSON error is wrapped so that callers handle a single exception type, with
                // the original kept as the cause.
                throw IllegalArgumentException(
                    PrintLocalizedText.resolve(R.string.print_test_invalid_content),
                    exception,
                )
            }
        }
    }
}
