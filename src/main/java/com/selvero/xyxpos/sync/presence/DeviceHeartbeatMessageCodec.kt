/*
 * Converts device heartbeats and their acknowledgements to and from JSON text with org.json, and
 * both directions share one set of key constants. Encoding writes missing optional strings as
 * explicit JSON null and leaves out the online-device list when it has none. Decoding turns both
 * of these back into Kotlin nulls. Decoding is stricter than encoding: missing ids, a non-positive
 * shop id, a non-boolean host flag or an unknown device type throw, while counters and timestamps
 * fall back to defaults.
 */
package com.selvero.xyxpos.sync.presence

import com.selvero.xyxpos.sync.model.SyncDeviceType
import org.json.JSONArray
import org.json.JSONObject

object DeviceHeartbeatMessageCodec {
    private const val KEY_HEARTBEAT_ID = "heartbeatId"
    private const val KEY_SN = "sn"
    private const val KEY_SHOP_ID = "shopId"
    private const val KEY_IS_HOST = "isHost"
    private const val KEY_DEVICE_TYPE = "deviceType"
    private const val KEY_ROLE_REVISION = "roleRevision"
    private const val KEY_BACKEND_DEVICE_ID = "backendDeviceId"
    private const val KEY_REMAINING_MEMORY = "remainingMemory"
    private const val KEY_PROCESS_STARTED_AT = "processStartedAtMillis"
    private const val KEY_SENT_AT = "sentAtMillis"
    private const val KEY_ACKNOWLEDGED_AT = "acknowledgedAtMillis"
    private const val KEY_AUTHORITATIVE_ONLINE_SNS = "authoritativeOnlineSns"
    /**
     * The cap is checked against the raw list on both sides, before blanks or duplicates are
     * removed, so 513 entries fail even if few are distinct.
     */
    private const val MAX_AUTHORITATIVE_ONLINE_DEVICE_COUNT = 512

    /**
     * 将心跳编码为 JSON 字符串。
     */
    fun encode(payload: DeviceHeartbeatPayload): String {
        val json = JSONObject()
            .put(KEY_HEARTBEAT_ID, payload.heartbeatId)
            .put(KEY_SN, payload.sn)
            .put(KEY_SHOP_ID, payload.shopId)
            .put(KEY_IS_HOST, payload.isHost)
            .put(KEY_DEVICE_TYPE, payload.deviceType.name)
            .put(KEY_ROLE_REVISION, payload.roleRevision)
            .put(KEY_BACKEND_DEVICE_ID, payload.backendDeviceId)
            .put(KEY_REMAINING_MEMORY, payload.remainingMemory)
            .put(KEY_PROCESS_STARTED_AT, payload.processStartedAtMillis)
            .put(KEY_SENT_AT, payload.sentAtMillis)
            .put("deviceDirectoryRevision", payload.deviceDirectoryRevision)
            .put("replicaSnapshotSession", payload.replicaSnapshotSession ?: JSONObject.NULL)
        // A null list omits the key entirely, and decoding reads that back as null rather than an
        // empty set.
        payload.authoritativeOnlineSns?.let { nodes ->
            if (nodes.size > MAX_AUTHORITATIVE_ONLINE_DEVICE_COUNT) {
                // require(false) always throws IllegalArgumentException, so nothing is encoded for
                // an oversized list.
                require(false) { "主机在线快照节点数超过上限" }
            }
            // 去掉空白节点，去重并排序后写入
            json.put(
                KEY_AUTHORITATIVE_ONLINE_SNS,
                JSONArray().apply {
                    // Sorting gives a stable order, so ["B", "", "A", "B"] is written as
                    // ["A","B"]. Blanks are dropped silently here, but decoding rejects them.
                    nodes.filter { it.isNotBlank() }.distinct().sorted().forEach(::put)
                },
            )
        }
        return json.toString()
    }

    /**
     * 从 JSON 字符串解码心跳。
     */
    fun decode(rawBody: String): DeviceHeartbeatPayload {
        val json = JSONObject(rawBody)
        // A missing heartbeatId, sn or isHost throws JSONException. isHost must be a real JSON
        // boolean, so the string "true" is rejected. A non-positive backendDeviceId and a negative
        // remainingMemory decode to null. An explicit JSON null can come back from optString as
        // the text "null", so that text counts as absent.
        return DeviceHeartbeatPayload(
            heartbeatId = json.getString(KEY_HEARTBEAT_ID),
            sn = json.getString(KEY_SN),
            shopId = json.requireValidShopId(),
            isHost = json.get(KEY_IS_HOST) as? Boolean
                ?: throw IllegalArgumentException("心跳缺少有效 isHost"),
            deviceType = SyncDeviceType.valueOf(json.getString(KEY_DEVICE_TYPE)),
            roleRevision = json.optLong(KEY_ROLE_REVISION, 0L),
            backendDeviceId = json.optLong(KEY_BACKEND_DEVICE_ID, 0L).takeIf { it > 0L },
            remainingMemory = json.optLong(KEY_REMAINING_MEMORY, -1L).takeIf { it >= 0L },
            processStartedAtMillis = json.optLong(KEY_PROCESS_STARTED_AT, 0L),
            sentAtMillis = json.optLong(KEY_SENT_AT, 0L),
            authoritativeOnlineSns = json.decodeAuthoritativeOnlineSns(),
            deviceDirectoryRevision = json.optString("deviceDirectoryRevision")
                .takeIf { it.isNotBlank() && it != "null" },
            replicaSnapshotSession = json.optString("replicaSnapshotSession")
                .takeIf { it.isNotBlank() && it != "null" },
        )
    }

    /**
     * 将心跳确认编码为 JSON 字符串。
     */
    fun encodeAck(payload: DeviceHeartbeatAckPayload): String {
        return JSONObject()
            .put(KEY_HEARTBEAT_ID, payload.heartbeatId)
            .put(KEY_ACKNOWLEDGED_AT, payload.acknowledgedAtMillis)
            .put("replicaSnapshotRequired", payload.replicaSnapshotRequired ?: JSONObject.NULL)
            .put("replicaSnapshotSession", payload.replicaSnapshotSession ?: JSONObject.NULL)
            .toString()
    }

    /**
     * 从 JSON 字符串解码心跳确认。
     */
    fun decodeAck(rawBody: String): DeviceHeartbeatAckPayload {
        val json = JSONObject(rawBody)
        return DeviceHeartbeatAckPayload(
            heartbeatId = json.getString(KEY_HEARTBEAT_ID),
            acknowledgedAtMillis = json.optLong(KEY_ACKNOWLEDGED_AT, 0L),
            replicaSnapshotRequired = if (json.isNull("replicaSnapshotRequired")) {
                null
            } else {
                // isNull is true for both a missing key and an explicit null, so only a present
                // value reaches this cast; a string or number here throws.
                json.opt("replicaSnapshotRequired") as? Boolean
                    ?: throw IllegalArgumentException("副本恢复标志必须为布尔值")
            },
            replicaSnapshotSession = json.optString("replicaSnapshotSession")
                .takeIf { it.isNotBlank() && it != "null" },
        )
    }

    /**
     * The shop id is accepted only when it is positive, so a missing key, 0 or -3 all throw.
     */
    private fun JSONObject.requireValidShopId(): Long {
        return optLong(KEY_SHOP_ID, 0L).takeIf { it > 0L }
            ?: throw IllegalArgumentException("心跳缺少有效 shopId")
    }

    private fun JSONObject.decodeAuthoritativeOnlineSns(): Set<String>? {
        if (!has(KEY_AUTHORITATIVE_ONLINE_SNS)) return null
        // getJSONArray throws JSONException when the value is not an array, including an explicit
        // null.
        val array = getJSONArray(KEY_AUTHORITATIVE_ONLINE_SNS)
        if (array.length() > MAX_AUTHORITATIVE_ONLINE_DEVICE_COUNT) {
            require(false) { "主机在线快照节点数超过上限" }
        }
        // Duplicates collapse silently and first-seen order is kept, but a single blank entry
        // fails the whole decode.
        return buildSet {
            repeat(array.length()) {
                val sn = array.getString(it)
                if (sn.isBlank()) {
                    require(false) { "主机在线快照包含空节点" }
                }
                add(sn)
            }
        }
    }
}
