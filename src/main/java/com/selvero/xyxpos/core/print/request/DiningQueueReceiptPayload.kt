/*
 * Carries a dining-queue ticket as one string: a fixed marker followed by JSON whose keys match
 * the property names. encode builds that string, and the companion's decode turns it back into a
 * payload. decode returns null only when the input is not a String or lacks the marker. Past that
 * point, malformed JSON or a missing required key throws JSONException. Nullable fields are read
 * back through the two private helpers.
 */
package com.selvero.xyxpos.core.print.request

import org.json.JSONObject

data class DiningQueueReceiptPayload(
    val shopName: String,
    val shopAddress: String?,
    val shopPhone: String?,
    val queueName: String,
    val minPeople: Int?,
    val maxPeople: Int?,
    val number: String,
    val guests: Int,
    val contactPhone: String,
    val ahead: Int?,
    val issuedAt: String,
    val closingTime: String?,
    val merchantNote: String?
) {
    fun encode(): String {
        // org.json's put with a null value removes the key, so null fields are simply absent in
        // the output, which the optional readers below map back to null; string concatenation
        // calls toString on the object.
        return PREFIX + JSONObject()
            .put("shopName", shopName)
            .put("shopAddress", shopAddress)
            .put("shopPhone", shopPhone)
            .put("queueName", queueName)
            .put("minPeople", minPeople)
            .put("maxPeople", maxPeople)
            .put("number", number)
            .put("guests", guests)
            .put("contactPhone", contactPhone)
            .put("ahead", ahead)
            .put("issuedAt", issuedAt)
            .put("closingTime", closingTime)
            .put("merchantNote", merchantNote)
    }

    companion object {
        private const val PREFIX = "__DINING_QUEUE_RECEIPT__:"

        /** Returns null when the payload is not a prefixed queue receipt string. */
        internal fun decode(payload: Any?): DiningQueueReceiptPayload? {
            // Non-String inputs, including null, return null here instead of throwing.
            val text = payload as? String ?: return null
            if (!text.startsWith(PREFIX)) return null
            // Only the marker is checked before parsing, so a prefixed but malformed body throws
            // from the constructor rather than returning null.
            val json = JSONObject(text.removePrefix(PREFIX))
            return DiningQueueReceiptPayload(
                shopName = json.getString("shopName"),
                shopAddress = json.optionalText("shopAddress"),
                shopPhone = json.optionalText("shopPhone"),
                queueName = json.getString("queueName"),
                minPeople = json.optionalInt("minPeople"),
                maxPeople = json.optionalInt("maxPeople"),
                number = json.getString("number"),
                guests = json.getInt("guests"),
                contactPhone = json.getString("contactPhone"),
                ahead = json.optionalInt("ahead"),
                issuedAt = json.getString("issuedAt"),
                closingTime = json.optionalText("closingTime"),
                merchantNote = json.optionalText("merchantNote")
            )
        }

        // Missing or blank text is treated as absent.
        private fun JSONObject.optionalText(key: String): String? = optString(key).ifBlank { null }

        /**
         * has() is true for an explicit JSON null, and getInt then throws; a key omitted by encode
         * yields null.
         */
        private fun JSONObject.optionalInt(key: String): Int? = if (has(key)) getInt(key) else null
    }
}
