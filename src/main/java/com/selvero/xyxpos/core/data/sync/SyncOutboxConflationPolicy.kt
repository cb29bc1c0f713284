/*
 * Turns sync outbox events into projections so that a later queued event can be judged to replace
 * an earlier one. describe reads an event's JSON payload and checks it against the ledger row and
 * the per-type validators. It then builds a SyncOutboxProjection from a group key, a map of
 * versioned states and a set of facts, and covers compares two such projections. Notification
 * projections are ordered only by commit order. State projections need each older state to be
 * matched or outdated. Content is compared through digest, so key order and number formatting
 * never change equality.
 */
package com.selvero.xyxpos.core.data.sync

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.goods.GoodsInventoryChangedSyncPayload
import com.selvero.xyxpos.core.data.goods.GoodsInventoryRemoteSnapshotPolicy
import com.selvero.xyxpos.core.data.order.KdsStateSnapshot
import com.selvero.xyxpos.core.util.DeskInfoUtil
import java.math.BigDecimal
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

internal object SyncOutboxConflationPolicy {
    /**
     * Only these event types get a projection; describe returns null for any other type.
     */
    val types = setOf(
        "TABLE_STATUS_CHANGED",
        "INVENTORY_CHANGED",
        "KDS_STATE_CHANGED",
        "ORDER_SYNC_TASK_OUTBOX",
        "ROLE_PERMISSIONS_CHANGED",
        "TABLE_CLEAR_SETTINGS_CHANGED",
        "HANDOVER_CHANGED",
        "ORDER_AUDIT_STATUS_CHANGED",
    )

    // 同组且包含旧投影全部事实时：通知型按提交顺序比较，状态型要求每个旧状态都被更新或相同版本同内容覆盖。
    fun covers(newer: SyncOutboxProjection, older: SyncOutboxProjection): Boolean {
        // Facts are one-off items such as payments, receipts or notices. If the newer event lacks
        // any fact of the older one, dropping the older would lose it, so there is no cover.
        // Projections in different groups never cover each other.
        if (newer.group != older.group || !newer.facts.containsAll(older.facts)) return false
        // Equal commit orders do not cover, so an event never covers itself here. If only one side
        // is a notification, the state rule below applies.
        if (newer.notification && older.notification) return newer.commitOrder > older.commitOrder
        // With no states to compare, an older non-notification projection is never covered.
        if (older.states.isEmpty()) return false
        // Each state is a (version, digest) pair. Example: older "status:5" = (3, a). Newer (4, x)
        // or (3, a) covers it. Newer (3, b), (2, a) or a missing key does not.
        return older.states.all { (key, value) ->
            val candidate = newer.states[key]
            candidate != null && (candidate.first > value.first ||
                candidate.first == value.first && candidate.second == value.second)
        }
    }

    /**
     * Returns null when the event is not eligible. It throws when the payload is malformed or
     * disagrees with the event's own identity.
     */
    fun describe(event: SyncOutboxEntity, commitOrder: Long): SyncOutboxProjection? {
        if (event.eventType !in types) return null
        val root = JSONObject(event.payloadJson)
        // Order snapshots take their own path and use the snapshot validator instead of the
        // business-message one.
        if (event.eventType == "ORDER_SYNC_TASK_OUTBOX") return orderProjection(event, root)

        // When no business-message validator is registered, no business message is conflated.
        val validator = SyncOutboxConflationContracts.validateBusinessMessage ?: return null
        validator(event.payloadJson)
        // The envelope must name the same message id, shop, source and type as the ledger row.
        require(
            root.getString("messageId") == event.eventId &&
                root.getLong("shopId") == event.shopId &&
                root.getString("sourceSn") == event.sourceSn &&
                root.getString("type") == event.eventType,
        ) { "待合并消息与账本身份不一致 eventId=${event.eventId}" }
        // The body is a JSON string nested in the envelope, so it is parsed separately.
        val body = JSONObject(root.getString("body"))
        // Targets are sorted so that the same recipients in any order give the same route. Events
        // sent to different targets never share a group.
        val route = digest(
            JSONObject()
                .put("sns", root.getJSONArray("targetSns").sortedStrings())
                .put("endpoints", root.getJSONArray("targetEndpoints").sortedStrings()),
        )
        // Example: shop 7, source "A", TABLE_STATUS_CHANGED, route r gives
        // "7:A:TABLE_STATUS_CHANGED:r".
        val headerFingerprint = "${event.shopId}:${event.sourceSn}:${event.eventType}:$route"
        return when (event.eventType) {
            "TABLE_STATUS_CHANGED" -> {
                // Only snapshots whose authority leader is the sending device are accepted.
                require(body.getJSONObject("authority").getString("leaderSn") == event.sourceSn)
                table(headerFingerprint, body, event)
            }
            "ROLE_PERMISSIONS_CHANGED", "TABLE_CLEAR_SETTINGS_CHANGED" -> {
                require(body.getLong("shopId") == event.shopId)
                // A body with any key besides shopId is not conflated. Only bare per-shop change
                // notices are.
                if (body.length() != 1) {
                    null
                } else {
                    SyncOutboxProjection(headerFingerprint, emptyMap(), notification = true, commitOrder = commitOrder)
                }
            }
            "INVENTORY_CHANGED" -> inventory(headerFingerprint, body, event)
            "KDS_STATE_CHANGED" -> kitchen(headerFingerprint, body, event)
            "ORDER_AUDIT_STATUS_CHANGED" -> {
                // Audit events are grouped per detail. Their single state has version 0, so only
                // an identical body covers an earlier one.
                val detailId = body.getLong("detailId").also { require(it > 0) }
                SyncOutboxProjection("$headerFingerprint:$detailId", mapOf("detail" to (0L to digest(body))))
            }
            "HANDOVER_CHANGED" -> {
                // Handover notices are grouped per shift, so a later notice for the same shift
                // covers an earlier one.
                require(body.getLong("shopId") == event.shopId && body.getString("shiftId").isNotBlank())
                SyncOutboxProjection(
                    "$headerFingerprint:${body.getString("shiftId")}",
                    emptyMap(),
                    notification = true,
                    commitOrder = commitOrder,
                )
            }
            else -> null
        }
    }

    private fun orderProjection(event: SyncOutboxEntity, root: JSONObject): SyncOutboxProjection? {
        // Tasks of any other type are not conflated.
        if (root.optString("taskType") != "order_sync") return null
        val snapshotValidator = SyncOutboxConflationContracts.validateOrderSnapshot ?: return null
        snapshotValidator(event.payloadJson)
        // The command id must equal the event id and also the id that OrderSnapshotCommandIdentity
        // derives from the payload.
        require(
            root.getString("commandId") == event.eventId &&
                OrderSnapshotCommandIdentity.fromJson(event.payloadJson) == event.eventId,
        )
        val allowedKeys = setOf(
            "taskType", "sourceSn", "sourceDisplayName", "sentAt", "masterDataVersion",
            "commandId", "leaderSn", "leaderEpoch", "leaderLeaseId", "order", "details",
            "items", "packageItems", "payments", "paymentTransactions", "taxRecords",
            "additionalRecords", "processes", "processPersistence", "kdsStates",
            "mutationReceipts", "inventorySnapshots", "inventoryConsumptionJson",
            "closedDeskRecords", "heldOrder", "orderFlowConfig", "retainedVoid",
        )
        // Any top-level key outside this list makes describe throw.
        require(root.keys().asSequence().all { it in allowedKeys })
        val order = root.getJSONObject("order")
        // The order must belong to the event's shop and aggregate, and it must come from the same
        // source.
        require(
            order.getLong("deptId") == event.shopId &&
                order.getLong("id").toString() == event.aggregateId &&
                root.getString("sourceSn") == event.sourceSn,
        )
        val leaderSn = root.getString("leaderSn")
        val leaderEpoch = root.getLong("leaderEpoch")
        val leaderLeaseId = root.getString("leaderLeaseId")
        // leader 三个字段只能作为完整命名空间成立或缺失。
        val hasCompleteLeader = leaderSn.isNotBlank() && leaderEpoch > 0L && leaderLeaseId.isNotBlank()
        val hasNoLeader = leaderSn.isBlank() && leaderEpoch == 0L && leaderLeaseId.isBlank()
        // A partial leader namespace, such as an epoch set but a blank lease id, throws.
        require(hasNoLeader || hasCompleteLeader)
        // The order revision serves as the version of the "order" state.
        val revision = order.getLong("revision").also { require(it >= 0L) }
        // The leader fields are part of the group, so snapshots from different epochs or leases
        // never cover each other.
        val orderFingerprint = listOf(
            event.shopId,
            event.sourceSn,
            event.eventType,
            event.aggregateId,
            leaderSn,
            leaderEpoch,
            leaderLeaseId,
        ).joinToString(":")
        // Each element of these arrays becomes a fact named by array and digest. If a payment or
        // receipt is altered or removed, the newer snapshot no longer covers the older one.
        val children = mutableSetOf<String>()
        listOf("payments", "paymentTransactions", "processes", "mutationReceipts", "closedDeskRecords", "taxRecords", "additionalRecords").forEach { name ->
            val array = root.getJSONArray(name)
            repeat(array.length()) { index -> children += "$name:${digest(array.get(index))}" }
        }
        // These single sections count as facts only when present and non-null.
        listOf("processPersistence", "inventoryConsumptionJson", "orderFlowConfig").forEach { name ->
            if (!root.isNull(name)) children += "$name:${digest(root.get(name))}"
        }
        // An absent or null retainedVoid is stored as false. Changing any part of this value
        // without raising the revision stops coverage.
        val newOrderValue = JSONObject()
            .put("order", order)
            .put("retainedVoid", if (root.isNull("retainedVoid")) false else root.getBoolean("retainedVoid"))
        listOf("details", "items", "packageItems", "heldOrder").forEach { name ->
            require(root.has(name))
            newOrderValue.put(name, root.get(name))
        }
        // Example: an order at revision 5 gives "order" = (5, digest).
        val facts = linkedMapOf<String, Pair<Long, String>>("order" to (revision to digest(newOrderValue)))
        listOf("inventorySnapshots", "kdsStates").forEach { name ->
            val array = root.getJSONArray(name)
            repeat(array.length()) { index ->
                val value = array.getJSONObject(index)
                // KDS states are keyed by item, package flag and source. Inventory snapshots are
                // keyed by target type, target id and spec. A repeated key overwrites the earlier
                // element.
                val key = if (name == "kdsStates") {
                    "$name:${value.getLong("rootItemId")}:${value.getBoolean("packageItem")}:${value.getString("sourceSn")}"
                } else {
                    "$name:${value.getString("targetType")}:${value.getLong("targetId")}:${value.getLong("specId")}"
                }
                facts[key] = value.getLong("version") to digest(value)
            }
        }
        return SyncOutboxProjection(orderFingerprint, facts, facts = children)
    }

    private fun table(
        fingerprint: String,
        body: JSONObject,
        event: SyncOutboxEntity,
    ): SyncOutboxProjection? {
        // Only full snapshots are conflated; other actions return null.
        if (body.getString("action") != "FULL_SNAPSHOT") return null
        require(
            body.keys().asSequence().all { it in setOf(
                "action", "authority", "snapshotSequence", "snapshotCreatedAtMillis",
                "deskId", "records", "terminalUnorderedRecords", "useStatusByDeskId",
                "deskCommandFacts",
            ) },
        )
        val authority = body.getJSONObject("authority")
        require(
            authority.getLong("shopId") == event.shopId &&
                authority.getLong("epoch") > 0L &&
                authority.getString("leaseId").isNotBlank(),
        )
        // The authority digest is in the group, so a new epoch or lease starts a new group.
        val authorityFingerprint = digest(authority)
        // Every state in this snapshot uses this sequence as its version.
        val sequence = body.getLong("snapshotSequence").also { require(it > 0L) }
        // Absent record arrays count as empty.
        val recordArray = body.optJSONArray("records") ?: JSONArray()
        val terminalArray = body.optJSONArray("terminalUnorderedRecords") ?: JSONArray()
        val reported = mutableMapOf<String, MutableList<JSONObject>>()
        val children = mutableSetOf<String>()
        // Ordinary and terminal records are pooled per desk. Each record id is a fact, so a newer
        // snapshot must still list every record the older one did.
        for (array in listOf(recordArray, terminalArray)) {
            repeat(array.length()) { index ->
                val value = array.getJSONObject(index)
                require(
                    value.getLong("deptId") == event.shopId &&
                        value.getLong("id") > 0L &&
                        value.getLong("deskId") > 0L,
                )
                // The record must parse through DeskInfoUtil; a null result throws.
                requireNotNull(DeskInfoUtil.parseDeskRecordPayload(JSON.parseObject(value.toString())))
                reported.getOrPut(value.getLong("deskId").toString()) { mutableListOf() }.add(value)
                children += "record:${value.getLong("id")}"
            }
        }
        // Command facts are optional. When present, their record id and each process or receipt
        // digest become facts.
        body.optJSONObject("deskCommandFacts")?.let { facts ->
            require(facts.getLong("shopId") == event.shopId && facts.getLong("recordId") > 0L)
            children += "fact-record:${facts.getLong("recordId")}"
            listOf("processes", "receipts").forEach { key ->
                val array = facts.getJSONArray(key)
                repeat(array.length()) { index -> children += "desk-$key:${digest(array[index])}" }
            }
        }
        val statuses = body.optJSONObject("useStatusByDeskId") ?: JSONObject()
        // Desk ids must be positive numbers, and each status value is passed to
        // DeskStatusEnum.fromValue.
        statuses.keys().forEach { deskId ->
            require(deskId.toLong() > 0L)
            DeskStatusEnum.fromValue(statuses.getString(deskId))
        }
        return SyncOutboxProjection(
            group = "$fingerprint:$authorityFingerprint",
            states = buildMap {
                // Records are sorted by id so payload order does not change the digest. Example:
                // desk 3 with records 12 and 9 gives "records:3" = (sequence, digest of [9, 12]).
                reported.forEach { (deskId, records) -> put("records:$deskId", sequence to digest(JSONArray(records.sortedBy { it.getLong("id") }))) }
                statuses.keys().forEach { deskId -> put("status:$deskId", sequence to digest(statuses.get(deskId))) }
            },
            facts = children,
        )
    }

    private fun inventory(
        fingerprint: String,
        body: JSONObject,
        event: SyncOutboxEntity,
    ): SyncOutboxProjection {
        // Only schema version 4 is accepted; any other version throws.
        require(
            body.getLong("shopId") == event.shopId &&
                body.getInt("schemaVersion") == 4,
        )
        val batch = GoodsInventoryChangedSyncPayload.decode(body.toString())
        GoodsInventoryRemoteSnapshotPolicy.requireValidBatch(batch.items, batch.schemaVersion)
        val items = body.getJSONArray("items")
        val facts = linkedMapOf<String, Pair<Long, String>>()
        repeat(items.length()) { index ->
            val item = items.getJSONObject(index)
            // The raw item and the decoded item at the same index are paired. The key comes from
            // the decoded item and the digest from the raw JSON.
            val value = batch.items[index]
            val key = "${value.targetType}:${value.targetId}:${value.specId}:${value.isSpec}"
            val version = requireNotNull(value.version)
            // A key repeated within one batch throws, as does a missing version.
            require(facts.put(key, version.toLong() to digest(item)) == null)
        }
        // An empty batch throws.
        require(facts.isNotEmpty())
        return SyncOutboxProjection(fingerprint, facts)
    }

    private fun kitchen(
        fingerprint: String,
        body: JSONObject,
        event: SyncOutboxEntity,
    ): SyncOutboxProjection {
        val snapshot = KdsStateSnapshot.decodeState(body.toString())
        require(snapshot.shopId == event.shopId)
        // 合并键为 (sourceSn, orderId, rootItemId, packageItem)，数值版本决定谁新。
        val snapshotJson = JSONObject(snapshot.encodeState())
            .apply {
                // These fields are dropped so that two events carrying the same state digest the
                // same.
                remove("eventId")
                remove("transition")
            }
        // A notice becomes a fact, so an event with a notice is covered only by one carrying the
        // identical notice.
        val facts = body.optJSONObject("notice")?.let { setOf("notice:${digest(it)}") } ?: emptySet()
        // Groups are per order item, and the state is keyed by the source device with the snapshot
        // version.
        return SyncOutboxProjection(
            group = "$fingerprint:${snapshot.orderId}:${snapshot.rootItemId}:${snapshot.packageItem}",
            states = mapOf(snapshot.sourceSn to (snapshot.version to digest(snapshotJson))),
            facts = facts,
        )
    }

    /**
     * Object keys are sorted and numbers normalised before hashing, so equal JSON in any key order
     * or number style gives the same digest.
     */
    private fun digest(value: Any?): String {
        fun canonical(value: Any?): String = when (value) {
            null, JSONObject.NULL -> "null"
            is JSONObject -> value.keys().asSequence().sorted()
                .joinToString(",", "{", "}") { "${JSONObject.quote(it)}:${canonical(value.get(it))}" }
            is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
            is Number -> BigDecimal(value.toString()).stripTrailingZeros().toPlainString()
            is Boolean -> value.toString()
            else -> JSONObject.quote(value.toString())
        }
        // The result is a 64-character lowercase hex SHA-256 of the canonical text.
        return MessageDigest.getInstance("SHA-256")
            .digest(canonical(value).toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Copies the array as sorted strings; a non-string element makes getString throw.
     */
    private fun JSONArray.sortedStrings(): JSONArray =
        JSONArray((0 until length()).map { getString(it) }.sorted())

}
