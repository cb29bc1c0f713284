/*
 * Stores handover recovery records as JSON in a key-value table, keyed by shop id and shift id,
 * next to marker rows for pending handovers and for pending remote reports. saveCompleted runs
 * inside a transaction the caller already holds. It writes the record only once and returns
 * whatever copy is stored. markRemoteAccepted later runs through ShopScopedDatabaseTransaction for
 * the token. It flags the stored record as accepted and copies the server id onto the local
 * handover row. It also deletes the report marker. Both methods treat two records as the same
 * request when they are equal after clearing remoteAccepted and remoteHandoverId.
 */
package com.selvero.xyxpos.core.data.handover

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueDao
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.math.BigDecimal

object HandoverRecoveryStore {
    /**
     * Record key is this prefix plus "shopId:shiftId"; shop 7 and shift "A1" give the prefix
     * followed by "7:A1".
     */
    private const val KEY_PREFIX = "master_handover_command:v1:"
    /**
     * Marker row whose value is the shift id; both saveCompleted and markRemoteAccepted write it.
     */
    private const val PENDING_KEY_PREFIX = "master_handover_pending:v1:"
    /**
     * Marker row, valued with the shift id, that stays while the server has not accepted the
     * report.
     */
    const val REPORT_PENDING = "master_handover_report_pending:v1:"

    /**
     * Repeating a save with the same identity returns the stored copy, possibly already accepted,
     * rather than overwriting it. A different identity for the same shop and shift throws
     * IllegalArgumentException.
     */
    internal fun saveCompleted(
        database: CoreRoomDatabase,
        record: HandoverRecoveryRecord,
        token: ShopDataScopeToken
    ): HandoverRecoveryRecord {
        require(token.shopId == record.shopId)
        // Record and markers must be written in the caller's transaction, so a failure leaves none
        // of them behind.
        check(database.inTransaction())
        val dao = database.coreKeyValueDao()
        val current = load(dao, record.shopId, record.shiftId)
        // Identity comparison ignores the remote receipt state.
        val stored = current?.also { require(
            it.copy(remoteAccepted = false, remoteHandoverId = null) ==
                record.copy(remoteAccepted = false, remoteHandoverId = null)
        ) {
            "HANDOVER_REQUEST_IDENTITY_CONFLICT"
        } } ?: record
        // Only the first save writes the record, so a receipt recorded by an earlier
        // markRemoteAccepted survives a repeated save.
        if (current == null) {
            dao.insertOrReplace(
                CoreKeyValueEntity(storageKey(record.shopId, record.shiftId), encode(record))
            )
        }
        dao.insertOrReplace(
            CoreKeyValueEntity("$PENDING_KEY_PREFIX${record.shopId}:${record.shiftId}", record.shiftId)
        )
        // Tests the stored copy, not the argument, so a repeated save after acceptance does not
        // recreate the report marker.
        if (!stored.remoteAccepted) {
            dao.insertOrReplace(
                CoreKeyValueEntity("$REPORT_PENDING${record.shopId}:${record.shiftId}", record.shiftId)
            )
        }
        return stored
    }

    fun markRemoteAccepted(
        database: CoreRoomDatabase,
        original: HandoverRecoveryRecord,
        remoteHandoverId: Long,
        token: ShopDataScopeToken
    ): HandoverRecoveryRecord {
        require(token.shopId == original.shopId)
        // Zero or negative server ids are rejected before any database work.
        require(remoteHandoverId > 0)
        val dao = database.coreKeyValueDao()
        return ShopScopedDatabaseTransaction.run(
            database,
            token,
            { ShopDataScope.requireUnchanged(token) },
        ) {
            // The record must already exist from saveCompleted; a missing one throws
            // IllegalArgumentException.
            val current = requireNotNull(load(dao, original.shopId, original.shiftId))
            require(
                current.copy(remoteAccepted = false, remoteHandoverId = null) ==
                    original.copy(remoteAccepted = false, remoteHandoverId = null)
            ) { "HANDOVER_REQUEST_IDENTITY_CONFLICT" }
            // Throws if the stored record already holds a different server id.
            var accepted = current.acceptRemoteReceipt(remoteHandoverId)
            val local = requireNotNull(database.handoverRecordDao().getIncludingDeleted(
                current.handoverId,
                token.shopId
            ))
            // The local handover row must match the record's staff id and begin and end time texts
            // before it is changed.
            require(local.empId == current.staffId &&
                local.beginTime == current.beginTimeText &&
                local.endTime == current.endTimeText)
            // A local row already holding 42 accepts a receipt of 42 unchanged; a receipt of 43
            // throws and nothing in the block is written.
            database.handoverRecordDao().update(
                local.copy(
                    remoteHandoverId = mergeRemoteHandoverId(local.remoteHandoverId, remoteHandoverId)
                )
            )
            dao.insertOrReplace(
                CoreKeyValueEntity(storageKey(original.shopId, original.shiftId), encode(accepted))
            )
            // Passes the shift id as well as the key, so only a marker holding that value is
            // removed.
            dao.deleteByKeyAndValue(
                "$REPORT_PENDING${original.shopId}:${original.shiftId}",
                original.shiftId
            )
            dao.insertOrReplace(
                CoreKeyValueEntity(
                    "$PENDING_KEY_PREFIX${original.shopId}:${original.shiftId}",
                    original.shiftId
                )
            )
            accepted
        }
    }

    /**
     * Returns null when no row exists; a row that cannot be decoded throws instead.
     */
    internal fun load(dao: CoreKeyValueDao, shopId: Long, shiftId: String): HandoverRecoveryRecord? {
        val entity = dao.getByKey(storageKey(shopId, shiftId)) ?: return null
        return decodeStoredRecord(shopId, shiftId, entity.value)
    }

    /**
     * Rejects a stored JSON whose own shop or shift differs from the ones its key was built from.
     */
    internal fun decodeStoredRecord(
        shopId: Long,
        shiftId: String,
        raw: String
    ): HandoverRecoveryRecord = decode(raw).also { record ->
        require(record.shopId == shopId && record.shiftId == shiftId) {
            "HANDOVER_RECEIPT_IDENTITY_CONFLICT"
        }
    }

    private fun storageKey(shopId: Long, shiftId: String): String = "$KEY_PREFIX$shopId:$shiftId"

    /**
     * These field names must match the ones read back in toRecoveryRecord; a new record field
     * needs both.
     */
    private fun HandoverRecoveryRecord.toJsonObject(): JSONObject = JSONObject()
        .fluentPut("shopId", shopId)
        .fluentPut("shiftId", shiftId)
        .fluentPut("staffId", staffId)
        .fluentPut("sessionId", sessionId)
        .fluentPut("sourceSn", sourceSn)
        .fluentPut("shiftStartAtMillis", shiftStartAtMillis)
        .fluentPut("handoverId", handoverId)
        .fluentPut("handoverAtMillis", handoverAtMillis)
        .fluentPut("totalPayment", totalPayment)
        .fluentPut("includeMemberBalance", includeMemberBalance)
        .fluentPut("createTimeText", createTimeText)
        .fluentPut("beginTimeText", beginTimeText)
        .fluentPut("endTimeText", endTimeText)
        .fluentPut("reportRequestJson", reportRequestJson)
        .fluentPut("remoteAccepted", remoteAccepted)
        .fluentPut("localCommitJson", localCommitJson)
        .fluentPut("remoteHandoverId", remoteHandoverId)
        .fluentPut("printPayload", printPayload)

    fun encode(record: HandoverRecoveryRecord): String = record.toJsonObject().toJSONString()

    fun decode(raw: String): HandoverRecoveryRecord = raw.toRecoveryRecord()

    /**
     * remoteAccepted must be a real JSON boolean, so a missing field or a string fails.
     * totalPayment and localCommitJson are required. Missing longs read as 0 and missing strings
     * as empty. remoteHandoverId and printPayload may stay null.
     */
    private fun String.toRecoveryRecord(): HandoverRecoveryRecord {
        // A null parse result is turned into IllegalArgumentException.
        val json = JSON.parseObject(this) ?: throw IllegalArgumentException("交班恢复记录为空")
        require(json["remoteAccepted"] is Boolean) { "交班恢复记录缺少明确的远端接收状态" }
        return HandoverRecoveryRecord(
            shopId = json.getLongValue("shopId"),
            shiftId = json.getString("shiftId").orEmpty(),
            staffId = json.getLongValue("staffId"),
            sessionId = json.getString("sessionId").orEmpty(),
            sourceSn = json.getString("sourceSn").orEmpty(),
            shiftStartAtMillis = json.getLongValue("shiftStartAtMillis"),
            handoverId = json.getLongValue("handoverId"),
            handoverAtMillis = json.getLongValue("handoverAtMillis"),
            totalPayment = json.getBigDecimal("totalPayment")
                ?: throw IllegalArgumentException("交班恢复记录缺少原收款金额"),
            includeMemberBalance = json.getBooleanValue("includeMemberBalance"),
            createTimeText = json.getString("createTimeText").orEmpty(),
            beginTimeText = json.getString("beginTimeText").orEmpty(),
            endTimeText = json.getString("endTimeText").orEmpty(),
            reportRequestJson = json.getString("reportRequestJson").orEmpty(),
            remoteAccepted = json.getBooleanValue("remoteAccepted"),
            localCommitJson = json.getString("localCommitJson")
                ?: throw IllegalArgumentException("交班恢复记录缺少正式收尾清单"),
            remoteHandoverId = json.getLong("remoteHandoverId"),
            printPayload = json.getString("printPayload")
        )
    }
}
