/*
 * Holds a handover record and the order, payment and recharge ids tied to it, and writes them to
 * the local database after the remote side accepted the handover. The snapshot can go to JSON and
 * back through toJson and fromJson, which use the same keys. commitAccepted moves to the IO
 * dispatcher and opens a shop-scoped transaction. Inside it, commitInCurrentTransaction checks the
 * record's identity, stores the record with a merged remote id and stamps the record id onto the
 * linked rows.
 */
package com.selvero.xyxpos.core.data.handover

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * 远端已接受后写入本地的交班快照。commitAccepted 与事务内提交都会校验店铺范围。
 */
internal data class HandoverLocalCommitSnapshot(
    val record: HandoverRecordEntity,
    val orderIds: List<Long>,
    val paymentIds: List<Long>,
    val rechargeIds: List<Long>,
    val syncOrderIds: List<Long>
) {
    init {
        // The record must carry a non-null positive deptId and positive id and empId, so any
        // missing or zero value fails construction.
        require(record.deptId != null && record.deptId > 0L && record.id > 0L && record.empId > 0L)
        // Every listed id must be positive; empty lists are accepted.
        require((orderIds + paymentIds + rechargeIds + syncOrderIds).all { it > 0L })
    }

    /**
     * The record is serialized as a nested object, which fromJson reads back field by field under
     * the key "record".
     */
    fun toJson(): String = JSONObject().apply {
        this["record"] = record
        this["orderIds"] = orderIds
        this["paymentIds"] = paymentIds
        this["rechargeIds"] = rechargeIds
        this["syncOrderIds"] = syncOrderIds
    }.toJSONString()

    suspend fun commitAccepted(
        database: CoreRoomDatabase,
        remoteHandoverId: Long?,
        token: ShopDataScopeToken
    ) {
        val shopId = requireNotNull(record.deptId)
        require(token.shopId == shopId) { "交班收尾快照不属于当前店铺" }
        // 取消检查针对调用方的协程，而不是 IO 调度上下文。
        val execution = coroutineContext
        withContext(Dispatchers.IO) {
            // The cancellation lambda checks the captured caller context, and the commit runs
            // inside the transaction this call opens.
            ShopScopedDatabaseTransaction.run(
                database,
                token,
                { execution.ensureActive() }
            ) {
                commitInCurrentTransaction(database, remoteHandoverId, token)
            }
        }
    }

    internal fun commitInCurrentTransaction(
        database: CoreRoomDatabase,
        remoteHandoverId: Long?,
        token: ShopDataScopeToken
    ) {
        // The caller must already hold a transaction, so all the writes below commit or roll back
        // together.
        check(database.inTransaction())
        val shopId = requireNotNull(record.deptId)
        // The token check is repeated here because this method can be called directly, without
        // commitAccepted.
        require(token.shopId == shopId)
        val handoverDao = database.handoverRecordDao()
        require(!handoverDao.hasConflictingIdentity(record.id, shopId, record.empId)) {
            "HANDOVER_RECORD_IDENTITY_CONFLICT"
        }
        // Soft-deleted rows are included, so a record that was deleted earlier is found again
        // instead of being inserted as new.
        val previous = handoverDao.getIncludingDeleted(record.id, shopId)
        // The remote id is merged in order: the stored value, then the snapshot's value, then the
        // argument.
        val stableRemoteId = mergeRemoteHandoverId(
            mergeRemoteHandoverId(previous?.remoteHandoverId, record.remoteHandoverId),
            remoteHandoverId
        )
        require(
            previous == null ||
                previous.empId == record.empId &&
                previous.beginTime == record.beginTime &&
                previous.endTime == record.endTime
        ) { "HANDOVER_RECORD_IDENTITY_CONFLICT" }
        // An existing row is kept as it is, and only its remote id is replaced; the snapshot's
        // record is inserted only when no row exists.
        handoverDao.insert((previous ?: record).copy(remoteHandoverId = stableRemoteId))
        // Empty id lists skip the update calls.
        if (orderIds.isNotEmpty()) {
            // Orders also get the record's endTime, while payments and recharges get only the
            // handover id.
            database.orderInfoDao().updateHandoverId(orderIds, record.id, record.endTime, shopId)
        }
        if (paymentIds.isNotEmpty()) {
            database.orderPaymentDao().updateHandoverId(paymentIds, record.id, shopId)
        }
        if (rechargeIds.isNotEmpty()) {
            database.memberRechargeRecordDao().updateHandoverId(rechargeIds, record.id, shopId)
        }
    }

    companion object {
        fun fromJson(raw: String): HandoverLocalCommitSnapshot {
            val json = requireNotNull(JSON.parseObject(raw))
            val recordJson = requireNotNull(json.getJSONObject("record"))
            // getLongValue gives 0 for a missing id or empId, so init then rejects the record,
            // while deptId and remoteHandoverId stay null when absent.
            val record = HandoverRecordEntity(
                id = recordJson.getLongValue("id"),
                deptId = recordJson.getLong("deptId"),
                empId = recordJson.getLongValue("empId"),
                beginTime = requireNotNull(recordJson.getString("beginTime")),
                endTime = requireNotNull(recordJson.getString("endTime")),
                originalCashReserve = requireNotNull(recordJson.getBigDecimal("originalCashReserve")),
                modifiedCashReserve = requireNotNull(recordJson.getBigDecimal("modifiedCashReserve")),
                originalCash = requireNotNull(recordJson.getBigDecimal("originalCash")),
                modifiedCash = requireNotNull(recordJson.getBigDecimal("modifiedCash")),
                cashierPayment = requireNotNull(recordJson.getBigDecimal("cashierPayment")),
                otherPayment = requireNotNull(recordJson.getBigDecimal("otherPayment")),
                createTime = requireNotNull(recordJson.getString("createTime")),
                remoteHandoverId = recordJson.getLong("remoteHandoverId")
            )
            return HandoverLocalCommitSnapshot(
                record = record,
                orderIds = json.requireLongList("orderIds"),
                paymentIds = json.requireLongList("paymentIds"),
                rechargeIds = json.requireLongList("rechargeIds"),
                syncOrderIds = json.requireLongList("syncOrderIds")
            )
        }

        /**
         * Each element is parsed through its string form, so 12 becomes 12L and a non-numeric
         * entry throws NumberFormatException.
         */
        private fun JSONObject.requireLongList(name: String): List<Long> =
            requireNotNull(getJSONArray(name)) { "交班快照缺少 $name" }.map { it.toString().toLong() }
    }
}
