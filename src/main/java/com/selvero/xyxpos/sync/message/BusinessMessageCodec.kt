/*
 * Turns a BusinessMessage into a JSON string tagged with a fixed protocol name and version, and
 * parses such strings back, checking fields strictly. decode and decodeOrNull both pass the parsed
 * object to decodeJson, which reads each field through the private JSONObject helpers and throws
 * on a wrong type. The init block runs on first use of the object and registers decode as the
 * conflation validator.
 */
package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.sync.SyncJsonValues
import com.selvero.xyxpos.core.data.sync.SyncOutboxConflationContracts
import org.json.JSONArray
import org.json.JSONObject

object BusinessMessageCodec {

    private const val PROTOCOL = "xyxpos_business_message"
    private const val VERSION = 3

    init {
        // The hook is set only once something first touches this object, so the validator cannot
        // be used before then; it throws whenever decode would.
        SyncOutboxConflationContracts.validateBusinessMessage = { content -> decode(content) }
    }

    /**
     * Returns null for unparsable JSON or a different protocol; a missing type gives "" rather
     * than null.
     */
    fun peekBusinessTypeName(body: String): String? {
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return null
        if (json.optString("protocol") != PROTOCOL) return null
        return json.optString("type")
    }

    /**
     * Does not check the protocol; returns "" on a parse failure or a missing type.
     */
    fun peekTypeName(body: String): String {
        return runCatching { JSONObject(body).optString("type") }.getOrDefault("")
    }

    fun encode(message: BusinessMessage): String {
        return    JSONObject()
            .put("protocol", PROTOCOL)
            .put("version", VERSION)
            .put("messageId", message.messageId)
            .put("type", message.type.name)
            .put("shopId", message.shopId)
            .put("masterDataVersion", message.masterDataVersion)
            .put("sourceSn", message.sourceSn)
            .put("sourceEndpoint", message.sourceEndpoint.name)
            .put("targetEndpoints", JSONArray(message.targetEndpoints.map { it.name }))
            .put("targetSns", JSONArray(message.targetSns.toList()))
            .putNullable("orderId", message.orderId)
            .putNullable("tableId", message.tableId)
            .putNullable("businessKey", message.businessKey)
            .put("body", message.body)
            .put("requireAck", message.requireAck)
            .put("createdAtMillis", message.createdAtMillis)
            .toString()
    }

    fun decode(body: String, transportShopId: Long? = null): BusinessMessage {
        return decodeJson(JSONObject(body), transportShopId)
    }

    /**
     * Only a parse failure or a different protocol gives null; a message with this protocol but
     * bad fields still throws.
     */
    fun decodeOrNull(body: String, transportShopId: Long? = null): BusinessMessage? {
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return null
        if (json.optString("protocol") != PROTOCOL) return null
        return decodeJson(json, transportShopId)
    }

    private fun decodeJson(json: JSONObject, transportShopId: Long?): BusinessMessage {
        require(json.optString("protocol") == PROTOCOL) {
            "Unsupported business message protocol: ${json.optString("protocol")}"
        }
        val typeName = json.getString("type")
        val sourceEndpointName = json.optionalString("sourceEndpoint")
        // For example, body shopId 7 with transport 7 gives 7; no body shopId with transport 7
        // gives 7; body 7 with transport 8 fails the check below; no body shopId with transport
        // null or 0 throws.
        val shopId = if (json.has("shopId")) {
            // A shopId key holding JSON null makes exactLong return null, so requireNotNull
            // throws.
            val shopId = requireNotNull(json.exactLong("shopId"))
            require(shopId > 0L) { "业务消息 shopId 无效" }
            shopId
        } else {
            transportShopId?.takeIf { it > 0L }
                ?: throw IllegalArgumentException("业务消息缺少有效 shopId")
        }
        require(transportShopId == null || transportShopId == shopId) {
            "业务消息内外层店铺不一致"
        }
        // An unknown type or source endpoint falls back to UNKNOWN, but an unknown target endpoint
        // throws.
        return BusinessMessage(
            messageId = json.getString("messageId"),
            type = BusinessMessageType.entries.firstOrNull { it.name == typeName } ?: BusinessMessageType.UNKNOWN,
            shopId = shopId,
            masterDataVersion = json.longOrDefault("masterDataVersion", 0L),
            sourceSn = json.optionalString("sourceSn").orEmpty(),
            sourceEndpoint = BusinessMessageEndpoint.entries.firstOrNull { it.name == sourceEndpointName } ?: BusinessMessageEndpoint.UNKNOWN,
            targetEndpoints = json.stringSet("targetEndpoints").mapTo(LinkedHashSet()) { raw ->
                BusinessMessageEndpoint.entries.firstOrNull { it.name == raw }
                    ?: throw IllegalArgumentException("Invalid business target endpoint=$raw")
            },
            targetSns = json.stringSet("targetSns"),
            orderId = json.exactLong("orderId"),
            tableId = json.exactLong("tableId"),
            businessKey = json.optionalString("businessKey")?.takeIf { it.isNotBlank() },
            body = json.optionalString("body").orEmpty(),
            requireAck = if (json.has("requireAck")) {
                requireNotNull(SyncJsonValues.boolean(json.value("requireAck"), "requireAck"))
            } else false,
            createdAtMillis = json.longOrDefault("createdAtMillis", System.currentTimeMillis())
        )
    }

    /**
     * The key is written as JSON null rather than left out, and decode reads it back as null
     * through value().
     */
    private fun JSONObject.putNullable(key: String, value: Long?): JSONObject {
        return if (value == null) put(key, JSONObject.NULL) else put(key, value)
    }

    private fun JSONObject.putNullable(key: String, value: String?): JSONObject {
        return put(key, value ?: JSONObject.NULL)
    }

    /**
     * Maps JSONObject.NULL to Kotlin null, so an absent key and an explicit null look the same to
     * the helpers below.
     */
    private fun JSONObject.value(key: String): Any? {
        val value = opt(key)
        return if (value == JSONObject.NULL) null else value
    }

    private fun JSONObject.exactLong(key: String): Long? {
        return SyncJsonValues.long(value(key), key)
    }

    /**
     * An absent key gives the default, but a key present with null throws.
     */
    private fun JSONObject.longOrDefault(key: String, default: Long): Long {
        if (!has(key)) return default
        return exactLong(key) ?: throw IllegalArgumentException("Missing business number field=$key")
    }

    /**
     * A number or boolean stored here throws instead of being converted.
     */
    private fun JSONObject.optionalString(key: String): String? {
        val value = value(key)
        return when (value) {
            null -> null
            is String -> value
            else -> throw IllegalArgumentException("Invalid business text field=$key value=$value")
        }
    }

    /**
     * buildSet keeps first-seen order and drops duplicates; a blank entry or a JSON null entry
     * (which is not a String) throws.
     */
    private fun JSONObject.stringSet(key: String): Set<String> {
        if (!has(key)) return emptySet()
        val array = value(key) as? JSONArray
            ?: throw IllegalArgumentException("Invalid business targets field=$key value=${opt(key)}")
        return buildSet {
            for (index in 0 until array.length()) {
                val value = array.get(index)
                require(value is String && value.isNotBlank()) {
                    "Invalid business target field=$key index=$index value=$value"
                }
                add(value)
            }
        }
    }
}
