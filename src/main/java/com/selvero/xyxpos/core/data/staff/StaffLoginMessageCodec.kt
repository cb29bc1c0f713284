/*
 * Converts staff-session messages between data objects and JSON strings with fastjson, with one
 * encode and decode pair for each message kind: removal, sync request, snapshot, login claim and
 * forced logout. Every decoder first calls parseBody, which turns blank or unparsable text into
 * null. Each decoder then returns null when a required identity field is blank or a staff id is
 * not positive. Optional text fields fall back to empty strings, and missing numbers fall back to
 * zero. The snapshot decoder is stricter: for a missing or malformed part it throws
 * IllegalArgumentException instead of returning null, and it reads and writes its sessions through
 * the private encodeSession and decodeSession pair.
 */
package com.selvero.xyxpos.core.data.staff

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.shop.ShopDataScope

internal object StaffLoginMessageCodec {
    fun encodeRemove(payload: StaffSessionRemovePayload): String {
        return JSONObject().also { json ->
            json["staffId"] = payload.staffId
            json["sessionId"] = payload.sessionId
            json["sn"] = payload.sn
            json["reason"] = payload.reason
            json["removedAtMillis"] = payload.removedAtMillis
        }.toJSONString()
    }

    fun decodeRemove(body: String): StaffSessionRemovePayload? {
        val json = parseBody(body) ?: return null
        // getLongValue gives 0 for a missing key, so an absent staffId fails the positive check
        // below, just like an explicit 0 or a negative id.
        val staffId = json.getLongValue("staffId")
        val sessionId = json.getString("sessionId").orEmpty()
        val sn = json.getString("sn").orEmpty()
        // Reason and removal time are optional: {staffId:5, sessionId:"a", sn:"b"} decodes with an
        // empty reason and removedAtMillis 0.
        if (staffId <= 0L || sessionId.isBlank() || sn.isBlank()) return null
        return StaffSessionRemovePayload(
            staffId = staffId,
            sessionId = sessionId,
            sn = sn,
            reason = json.getString("reason").orEmpty(),
            removedAtMillis = json.getLongValue("removedAtMillis"),
        )
    }

    fun encodeSyncRequest(payload: StaffSessionSyncRequestPayload): String {
        return JSONObject().also { json ->
            json["requestId"] = payload.requestId
            json["requesterSn"] = payload.requesterSn
            json["sentAtMillis"] = payload.sentAtMillis
        }.toJSONString()
    }

    fun decodeSyncRequest(body: String): StaffSessionSyncRequestPayload? {
        val json = parseBody(body) ?: return null
        val requestId = json.getString("requestId").orEmpty()
        val requesterSn = json.getString("requesterSn").orEmpty()
        // sentAtMillis is not checked, so a missing value decodes as 0.
        if (requestId.isBlank() || requesterSn.isBlank()) return null
        return StaffSessionSyncRequestPayload(
            requestId = requestId,
            requesterSn = requesterSn,
            sentAtMillis = json.getLongValue("sentAtMillis"),
        )
    }

    fun encodeSnapshot(payload: StaffSessionSnapshotPayload): String {
        return JSONObject().also { json ->
            json["requestId"] = payload.requestId
            json["masterSn"] = payload.masterSn
            json["generatedAtMillis"] = payload.generatedAtMillis
            // The map is written as a JSON object keyed by session id, which is the shape
            // decodeSnapshot requires through getJSONObject.
            json["removedSessionIds"] = payload.removedSessionIds
            // Sessions go through encodeSession so that their field names line up with
            // decodeSession.
            json["sessions"] = JSONArray().also { array ->
                payload.sessions.forEach { session ->
                    array.add(encodeSession(session))
                }
            }
        }.toJSONString()
    }

    fun decodeSnapshot(body: String): StaffSessionSnapshotPayload? {
        val json = parseBody(body) ?: return null
        val requestId = json.getString("requestId").orEmpty()
        val masterSn = json.getString("masterSn").orEmpty()
        // Only a blank requestId or masterSn yields null; every later defect throws, so callers
        // must handle both outcomes.
        if (requestId.isBlank() || masterSn.isBlank()) return null
        val sessionArray = json.getJSONArray("sessions")
            ?: throw IllegalArgumentException("员工快照缺少 sessions")
        // One bad entry fails the whole snapshot. A session with staffId 0 makes decodeSession
        // return null, and a bare string is not a JSONObject; both reach the exception below.
        val sessions = sessionArray.map { item ->
            val itemJson = item as? JSONObject
            val session = itemJson?.let(::decodeSession)
                ?: throw IllegalArgumentException("员工快照包含无效会话 raw=$item")
            session
        }
        // Two sessions sharing sn "A" (for example ids s1 and s2) throw here, so a decoded
        // snapshot holds at most one session per device.
        val duplicateSn = sessions.groupBy { it.sn }.filterValues { it.size > 1 }.keys
        if (duplicateSn.isNotEmpty()) {
            throw IllegalArgumentException("员工快照包含重复设备")
        }
        // The key must be present even when there are no removals; an empty object {} decodes to
        // an empty map.
        val removedSessionJson = json.getJSONObject("removedSessionIds")
            ?: throw IllegalArgumentException("员工快照缺少退出记录")
        // linkedMapOf keeps the JSON key order. Each value must parse from its string form as a
        // positive Long: 42 passes, while "abc", 0, -5, 12.5 or null throw.
        val removedSessionIds = removedSessionJson.mapValuesTo(linkedMapOf()) { (sessionId, value) ->
            if (sessionId.isBlank()) {
                throw IllegalArgumentException("退出记录缺少会话身份")
            }
            value?.toString()?.toLongOrNull()?.takeIf { it > 0L }
                ?: throw IllegalArgumentException("退出记录时间无效 sessionId=$sessionId value=$value")
        }
        return StaffSessionSnapshotPayload(
            requestId = requestId,
            masterSn = masterSn,
            generatedAtMillis = json.getLongValue("generatedAtMillis"),
            sessions = sessions,
            removedSessionIds = removedSessionIds,
        )
    }

    fun encodeClaim(payload: StaffLoginClaimPayload): String {
        return JSONObject().also { json ->
            json["requestId"] = payload.requestId
            json["staffId"] = payload.staffId
            json["staffName"] = payload.staffName
            json["sessionId"] = payload.sessionId
            json["sn"] = payload.sn
            json["deviceName"] = payload.deviceName
            json["startedAtMillis"] = payload.startedAtMillis
            // The set is copied to a list to build the JSONArray, and the array order follows the
            // set's iteration order.
            json["supersededSessionIds"] = JSONArray(payload.supersededSessionIds.toList())
        }.toJSONString()
    }

    fun decodeClaim(body: String): StaffLoginClaimPayload? {
        val json = parseBody(body) ?: return null
        val requestId = json.getString("requestId").orEmpty()
        val staffId = json.getLongValue("staffId")
        val sessionId = json.getString("sessionId").orEmpty()
        val sn = json.getString("sn").orEmpty()
        // requestId, staffId, sessionId and sn are required; staffName, deviceName and
        // startedAtMillis may be absent.
        if (requestId.isBlank() || staffId <= 0L || sessionId.isBlank() || sn.isBlank()) return null
        return StaffLoginClaimPayload(
            requestId = requestId,
            staffId = staffId,
            staffName = json.getString("staffName").orEmpty(),
            sessionId = sessionId,
            sn = sn,
            deviceName = json.getString("deviceName").orEmpty(),
            startedAtMillis = json.getLongValue("startedAtMillis"),
            supersededSessionIds = json.getJSONArray("supersededSessionIds")
                ?.mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }
                ?.toSet()
                .orEmpty(),
        )
    }

    fun encodeForceLogout(payload: StaffForceLogoutPayload): String {
        return JSONObject().also { json ->
            json["staffId"] = payload.staffId
            json["staffName"] = payload.staffName
            json["expectedSessionId"] = payload.expectedSessionId
            json["loginSessionId"] = payload.loginSessionId
            json["loginSn"] = payload.loginSn
            json["loginDeviceName"] = payload.loginDeviceName
        }.toJSONString()
    }

    fun decodeForceLogout(body: String): StaffForceLogoutPayload? {
        val json = parseBody(body) ?: return null
        val staffId = json.getLongValue("staffId")
        val expectedSessionId = json.getString("expectedSessionId").orEmpty()
        val loginSessionId = json.getString("loginSessionId").orEmpty()
        val loginSn = json.getString("loginSn").orEmpty()
        // All three session identities and the staff id are required; staffName and
        // loginDeviceName default to empty strings.
        if (staffId <= 0L || expectedSessionId.isBlank() || loginSessionId.isBlank() || loginSn.isBlank()) return null
        return StaffForceLogoutPayload(
            staffId = staffId,
            staffName = json.getString("staffName").orEmpty(),
            expectedSessionId = expectedSessionId,
            loginSessionId = loginSessionId,
            loginSn = loginSn,
            loginDeviceName = json.getString("loginDeviceName").orEmpty(),
        )
    }

    /**
     * The output must stay in step with decodeSession, because snapshots are read back through it.
     */
    private fun encodeSession(session: PosStaffLoginSession): JSONObject {
        return JSONObject().also { json ->
            json["shopId"] = session.shopId
            json["staffId"] = session.staffId
            json["staffName"] = session.staffName
            json["sessionId"] = session.sessionId
            json["sn"] = session.sn
            json["deviceName"] = session.deviceName
            json["startedAtMillis"] = session.startedAtMillis
        }
    }

    /**
     * Returns null instead of throwing so that decodeSnapshot chooses how to fail. The required
     * fields are the same three that decodeRemove checks.
     */
    private fun decodeSession(json: JSONObject): PosStaffLoginSession? {
        val staffId = json.getLongValue("staffId")
        val sessionId = json.getString("sessionId").orEmpty()
        val sn = json.getString("sn").orEmpty()
        if (staffId <= 0L || sessionId.isBlank() || sn.isBlank()) return null
        // shopId is read with getLong, which keeps a missing value as null instead of 0, and the
        // result passes through ShopDataScope.resolveIncomingShopId.
        return PosStaffLoginSession(
            shopId = ShopDataScope.resolveIncomingShopId(json.getLong("shopId")),
            staffId = staffId,
            staffName = json.getString("staffName").orEmpty(),
            sessionId = sessionId,
            sn = sn,
            deviceName = json.getString("deviceName").orEmpty(),
            startedAtMillis = json.getLongValue("startedAtMillis"),
        )
    }

    private fun parseBody(body: String): JSONObject? {
        // Blank text is rejected before fastjson is called.
        if (body.isBlank()) return null
        // runCatching turns any parse exception into null, so malformed text fails quietly at this
        // stage.
        return runCatching { JSON.parseObject(body) }.getOrNull()
    }
}
