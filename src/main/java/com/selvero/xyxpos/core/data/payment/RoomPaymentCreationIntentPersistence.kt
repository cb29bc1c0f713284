/*
 * Stores payment creation attempts in a generic key-value table through Room. Each record sits
 * under a record key, and three kinds of index entries hold that record key as their value: an
 * operation pointer, a per-order pending entry and a remote payment binding. Reads resolve an
 * index entry to the record key, then fetch and decode the record, and throw if the record is
 * missing. Inserts, updates and discards run through a shop-scoped transaction and keep the index
 * entries in step with the record. Methods that take a shop id, or records carrying one, require
 * it to match the token's shop.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.concurrent.Callable

internal class RoomPaymentCreationIntentPersistence(
    private val database: CoreRoomDatabase,
    private val token: ShopDataScopeToken,
) : PaymentCreationIntentPersistence {
    /**
     * Values under the order's pending prefix are record keys, and distinct drops repeats. Any key
     * without a stored record throws, and soft-deleted records are filtered out.
     */
    override fun loadPending(shopId: Long, orderId: Long): List<PaymentCreationAttemptRecord> {
        require(shopId == token.shopId)
        return readTransaction {
            val dao = database.coreKeyValueDao()
            val indexKeys = dao.getByKeyPrefix(pendingPrefix(shopId, orderId)).map { it.value }.distinct()
            // Returning early skips a getByKeys call with an empty key list.
            if (indexKeys.isEmpty()) return@readTransaction emptyList()
            val records = dao.getByKeys(indexKeys).associateBy { it.key }
            indexKeys.map { key ->
                val value = records[key]?.value
                    ?: error("支付创建未决索引缺少记录")
                PaymentCreationAttemptCodec.decode(value)
            }.filterNot { it.isDeleted }
        }
    }

    /**
     * Looks up two keys in turn, the operation pointer and then the record it names. Returns null
     * when there is no pointer or when the record is soft-deleted.
     */
    override fun loadActive(operationId: String): PaymentCreationAttemptRecord? =
        readTransaction {
            val dao = database.coreKeyValueDao()
            val operationKey = operationKey(operationId)
            val recordKey = dao.getByKey(operationKey)?.value ?: return@readTransaction null
            val record = (dao.getByKey(recordKey)?.value ?: error("支付创建活动指针缺少记录"))
                .let(PaymentCreationAttemptCodec::decode)
            record.takeUnless { it.isDeleted }
        }
    /**
     * Unlike the other loaders, this one returns soft-deleted records unchanged.
     */
    override fun loadByRemotePayment(shopId: Long, paymentId: Long): PaymentCreationAttemptRecord? {
        require(shopId == token.shopId)
        return readTransaction {
            val dao = database.coreKeyValueDao()
            val recordKey = dao.getByKey(remoteKey(shopId, paymentId))?.value ?: return@readTransaction null
            (dao.getByKey(recordKey)?.value ?: error("支付创建远端索引缺少记录"))
                .let(PaymentCreationAttemptCodec::decode)
        }
    }

    /**
     * Writes the record, the operation pointer and the pending entry in one batch inside one
     * transaction. An attemptId that is already stored for this shop fails before anything is
     * written.
     */
    override fun insertPrepared(record: PaymentCreationAttemptRecord) {
        require(record.intent.state == PaymentCreationIntentState.PREPARED)
        require(record.intent.shopId == token.shopId)
        transaction {
            val dao = database.coreKeyValueDao()
            val recordKey = recordKey(record)
            if (dao.getByKey(recordKey) != null) error("支付创建 attemptId 已存在")
            val now = System.currentTimeMillis()
            dao.insertOrReplaceAll(listOf(
                CoreKeyValueEntity(recordKey, PaymentCreationAttemptCodec.encode(record), now),
                CoreKeyValueEntity(operationKey(record.operation.operationId), recordKey, now),
                CoreKeyValueEntity(pendingKey(record), recordKey, now),
            ))
        }
    }

    override fun update(record: PaymentCreationAttemptRecord) = updateAll(listOf(record))

    /**
     * Each requested record must already exist. Soft-deleted ones are skipped. Every other record
     * is written only if the state machine accepts the move from the stored intent to the
     * requested one, and the decided intent replaces the requested intent.
     */
    override fun updateAll(records: List<PaymentCreationAttemptRecord>) {
        if (records.isEmpty()) return
        records.forEach { require(it.intent.shopId == token.shopId) }
        transaction {
            val dao = database.coreKeyValueDao()
            val unique = records.associateBy(::recordKey)
            // Two records with the same shop and attemptId map to one key, so the sizes differ,
            // for example 1 against 2, and the batch fails.
            if (unique.size != records.size) error("支付创建批量更新包含重复记录")
            val current = dao.getByKeys(unique.keys.toList()).associateBy { it.key }
                .mapValues { (_, entity) ->
                    entity.value?.let(PaymentCreationAttemptCodec::decode)
                        ?: error("支付创建记录不存在")
                }
            val updated = unique.map { (key, requested) ->
                val existing = current[key] ?: error("支付创建记录不存在")
                if (existing.isDeleted) return@map null
                val decision = PaymentCreationIntentStateMachine.transition(existing.intent, requested.intent)
                check(decision.accepted) { "支付创建批量状态迁移冲突：${decision.conflictReason}" }
                val intent = decision.intent
                requested.copy(
                    intent = intent,
                    remotePayment = if (intent.remotePaymentId != null) {
                        requested.remotePayment ?: existing.remotePayment
                    } else null,
                )
            }.filterNotNull()
            // Remote payment id -> record key bindings; each remote id may only belong to one attempt.
            val remoteBindings = updated.mapNotNull { record ->
                val paymentId = record.intent.remotePaymentId ?: return@mapNotNull null
                Triple(remoteKey(record.intent.shopId, paymentId), recordKey(record), record)
            }
            // Skips the lookup when no updated record carries a remote payment id.
            val existingBindings = if (remoteBindings.isEmpty()) {
                emptyMap()
            } else {
                dao.getByKeys(remoteBindings.map { it.first }).associateBy { it.key }
            }
            val bindingEntities = remoteBindings.map { (key, recordValue, _) ->
                val current = existingBindings[key]?.value
                // A binding that already points at this record key is rewritten. A binding held by
                // any other attempt fails the batch.
                if (current != null && current != recordValue) error("远端支付 ID 已绑定其它本地支付尝试")
                CoreKeyValueEntity(key, recordValue)
            }
            dao.insertOrReplaceAll(updated.map { record ->
                CoreKeyValueEntity(recordKey(record), PaymentCreationAttemptCodec.encode(record))
            } + bindingEntities)
            // The pending entry is removed only for terminal states with no ACTIVE risk hold. A
            // SUCCEEDED attempt under an active hold therefore still appears in loadPending.
            updated.filter {
                it.intent.state in TERMINAL_STATES &&
                    it.riskHoldStatus != PaymentCreationRiskHoldStatus.ACTIVE
            }.map(::pendingKey).takeIf { it.isNotEmpty() }?.let(dao::deleteByKeys)
        }
    }

    /**
     * Returns silently when the pointer or record is missing, when either id differs, or when
     * canDiscardRejectedAttempt is false. Otherwise it soft-deletes the record and removes the
     * pointer and the pending entry, but keeps any remote binding.
     */
    override fun discardRejected(operationId: String, attemptId: String) {
        transaction {
            val dao = database.coreKeyValueDao()
            val operation = operationKey(operationId)
            val recordKey = dao.getByKey(operation)?.value ?: return@transaction
            val record = dao.getByKey(recordKey)?.value
                ?.let(PaymentCreationAttemptCodec::decode)
                ?: return@transaction
            if (record.operation.operationId != operationId || record.intent.attemptId != attemptId) return@transaction
            if (!record.canDiscardRejectedAttempt()) return@transaction
            dao.insertOrReplace(
                CoreKeyValueEntity(
                    recordKey,
                    PaymentCreationAttemptCodec.encode(
                        record.copy(isDeleted = true, deletedAt = System.currentTimeMillis()),
                    ),
                ),
            )
            dao.deleteByKeys(listOf(operation, pendingKey(record)))
        }
    }

    private fun <T> transaction(block: () -> T): T =
        ShopScopedDatabaseTransaction.run(database, token, {}) {
            block()
        }

    /**
     * Checks the token's published binding both before and after the Room transaction, so a result
     * is returned only if both checks pass.
     */
    private fun <T> readTransaction(block: () -> T): T {
        ShopDataScope.requirePublishedBinding(token)
        val result = database.runInTransaction(Callable { block() })
        ShopDataScope.requirePublishedBinding(token)
        return result
    }

    /**
     * Shop 7 with attempt a1 gives "payment.creation.intent.v1.7.a1".
     */
    private fun recordKey(record: PaymentCreationAttemptRecord): String =
        "$RECORD_PREFIX${record.intent.shopId}.${record.intent.attemptId}"

    private fun operationKey(operationId: String): String = "$OPERATION_PREFIX$operationId"

    private fun remoteKey(shopId: Long, paymentId: Long): String =
        "$REMOTE_PREFIX$shopId.$paymentId"

    private fun pendingKey(record: PaymentCreationAttemptRecord): String =
        "${pendingPrefix(record.intent.shopId, record.intent.orderId)}${record.intent.attemptId}"

    /**
     * The trailing dot keeps order 1's prefix "…7.1." from matching order 12's keys "…7.12.".
     */
    private fun pendingPrefix(shopId: Long, orderId: Long): String =
        "$PENDING_PREFIX$shopId.$orderId."

    private companion object {
        private const val RECORD_PREFIX = "payment.creation.intent.v1."
        private const val OPERATION_PREFIX = "payment.creation.operation.v1."
        private const val PENDING_PREFIX = "payment.creation.pending.v1."
        private const val REMOTE_PREFIX = "payment.creation.remote.v1."
        /**
         * Used only to decide when a pending entry is dropped.
         */
        private val TERMINAL_STATES = setOf(
            PaymentCreationIntentState.SUCCEEDED,
            PaymentCreationIntentState.EXPIRED,
            PaymentCreationIntentState.CANCELED,
        )
    }
}
