/*
 * Stores one receipt per committed order command as a JSON row in the Core Room key-value table,
 * and reads those receipts back to replay an earlier result. Each key is built from the shop, the
 * order, the source serial number and the command id. Local commits go through prepareCommitted
 * and recordCommittedInCurrentTransaction, and replicated receipts go through
 * upsertReplicatedInCurrentTransaction. Replays use load and
 * markReplicatedReceiptProcessedAtomically, and bulk reads use loadByOrderIds. Every encode and
 * decode passes requireValid, so rows that are written and rows that are read obey the same rules.
 * Identity mismatches raise OrderMutationReceiptCorruptException.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.log.CoreLogRedactor
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.log.diagnosticOrNull
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

object OrderMutationReceiptStore {

    /**
     * Versioned root of every receipt key. The full form is prefix +
     * shopId:orderId:sourceSn:commandId, so shop 7, order 42, source "A" and command "c1" give
     * order_mutation_receipt:v2:7:42:A:c1.
     */
    private const val KEY_PREFIX = "order_mutation_receipt:v2:"
    // Upper bound for the order ids bound into one prefix query.
    private const val SQLITE_SAFE_BIND_LIMIT = 900

    /**
     * The caller must already hold a Core Room transaction. That transaction covers the receipt,
     * the optional publication row and the inbox ledger update together.
     */
    fun recordCommittedInCurrentTransaction(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        context: OrderMutationCommitContext,
        result: OrderMutationCommitResult,
        shopId: Long
    ) {
        context.validateExecution()
        // The shop id must match the token before any scope check or write happens.
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        // Throws IllegalStateException outside a transaction, before any row is written.
        check(database.inTransaction()) { "订单命令收据必须与订单、库存处于同一个 Core Room 事务" }
        // Write the receipt and its publication row in the same transaction.
        val entity = prepareCommitted(context, result, shopId)
        // insertOrReplace overwrites any receipt already stored under the same key.
        database.coreKeyValueDao().insertOrReplace(entity)
        OrderMutationPublicationStore.prepare(context, shopId)?.let { publication ->
            database.coreKeyValueDao().insertOrReplace(publication)
        }
        // Marks the inbox event as processed only if the lease received at
        // inboxLeaseReceivedAtMillis still holds.
        val inboxDone = SyncEventLedger.markIncomingProcessedWithLease(
            database,
            expectedShopToken,
            context.inboxEventId,
            shopId,
            context.inboxLeaseReceivedAtMillis
        )
        // When the lease is no longer current, this throws after the receipt and publication rows
        // were already written in this transaction.
        check(inboxDone) { "订单命令 Inbox 租约已经失效" }
        // Revalidate after the DAO writes.
        context.validateExecution()
    }

    /**
     * Prepares the receipt row for one committed result without writing it.
     */
    internal fun prepareCommitted(
        context: OrderMutationCommitContext,
        result: OrderMutationCommitResult,
        shopId: Long
    ): CoreKeyValueEntity {
        // Building the row is a pure step except for these checks, so callers can prepare the
        // entity before writing it.
        context.validateExecution()
        ShopDataScope.requireUnchanged(shopId)
        // A result from a different command would store a receipt under the wrong key.
        require(result.commandId == context.commandId) { "订单命令收据 commandId 不一致" }
        require(context.sourceSn.isNotBlank() && context.requestFingerprint.isNotBlank()) {
            "订单命令收据缺少稳定来源或业务摘要"
        }
        val record = OrderMutationReceiptRecord(
            sourceSn = context.sourceSn,
            requestFingerprint = context.requestFingerprint,
            type = context.type,
            result = result
        )
        // Pending approval needs a detail id; a committed order needs a positive revision.
        val hasCommittedIdentity = result.orderId > 0L && if (result.pendingApproval) {
            // For example, pending approval with revision 0 and detailId 5 passes, while a null or
            // zero detailId fails.
            result.orderRevision >= 0 && result.detailId?.let { detailId -> detailId > 0L } == true
        } else {
            // A non-pending result with revision 0 is rejected.
            result.orderRevision > 0
        }
        require(hasCommittedIdentity) { "订单命令收据缺少正式提交身份" }
        return CoreKeyValueEntity(
            key = key(
                shopId = shopId,
                orderId = result.orderId,
                sourceSn = context.sourceSn,
                commandId = context.commandId
            ),
            value = encode(record)
        )
    }

    /**
     * Returns the saved result for a retried command, or null when no receipt exists under the
     * exact key.
     */
    fun load(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
        sourceSn: String,
        commandId: String,
        requestFingerprint: String,
        type: OrderMutationType
    ): OrderMutationCommitResult? {
        // Blank or non-positive inputs return null before the token is checked, so they never
        // throw.
        if (shopId <= 0L || orderId <= 0L || sourceSn.isBlank() || commandId.isBlank()) return null
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        val raw = database.coreKeyValueDao().getByKey(
            key = key(
                shopId = shopId,
                orderId = orderId,
                sourceSn = sourceSn,
                commandId = commandId
            )
        )?.value ?: return null
        // decode also checks that the stored commandId matches the requested one.
        val record = decode(raw, commandId)
        // A different sourceSn, orderId or type throws. A different fingerprint throws unless the
        // type carries new items.
        requireIdentity(record, shopId, orderId, sourceSn, requestFingerprint, type)
        // The scope is checked again after the read, so a shop switch during the query is not
        // missed.
        ShopDataScope.requireUnchanged(expectedShopToken)
        return record.result
    }

    /**
     * Groups receipts by their stored orderId. Each list is sorted by sourceSn and then commandId,
     * so the order is the same on every call.
     */
    fun loadByOrderIds(
        database: CoreRoomDatabase,
        shopId: Long,
        orderIds: Set<Long>
    ): Map<Long, List<OrderMutationReceiptRecord>> {
        if (shopId <= 0L || orderIds.isEmpty()) return emptyMap()
        val prefix = shopKeyPrefix(shopId)
        // Ids are sorted, then queried in chunks of at most 900. For example, 2000 ids give chunks
        // of 900, 900 and 200, and the rows are concatenated.
        val raw = orderIds.sorted().chunked(SQLITE_SAFE_BIND_LIMIT).flatMap { chunk ->
            database.coreKeyValueDao().getByKeyPrefixAndLongSegment(prefix, chunk)
        }
        return raw.map { entity ->
            try {
                // The command id is taken from the key, so decode can check it against the JSON
                // body.
                val commandId = commandIdFromKey(entity.key)
                val record = decode(entity.value, commandId)
                val expectedKey = key(
                    shopId = shopId,
                    orderId = record.result.orderId,
                    sourceSn = record.sourceSn,
                    commandId = record.result.commandId
                )
                // Rebuilding the key from the decoded content catches rows whose key and body
                // disagree, such as a body naming another order.
                if (entity.key != expectedKey) {
                    throw OrderMutationReceiptCorruptException("订单命令收据键与内容不一致 key=${entity.key}")
                }
                record
            } catch (cause: CancellationException) {
                // Cancellation is rethrown without logging.
                throw cause
            } catch (cause: Exception) {
                // The whole raw entity is logged and the original exception is rethrown, so one
                // bad row fails the entire read.
                CoreLogger.e(
                    "OrderSyncFact",
                    "附属事实读取失败 shopId=$shopId raw=${JSON.toJSONString(entity)}",
                    cause
                )
                throw cause
            }
        }.groupBy { it.result.orderId }.mapValues { (_, items) ->
            items.sortedWith(compareBy<OrderMutationReceiptRecord> { it.sourceSn }.thenBy { it.result.commandId })
        }
    }

    /**
     * Inserts receipts that are new and accepts exact repeats. An existing receipt with a
     * different result throws instead of being overwritten.
     */
    fun upsertReplicatedInCurrentTransaction(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        shopId: Long,
        records: List<OrderMutationReceiptRecord>
    ) {
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        // An empty list returns before the transaction check.
        if (records.isEmpty()) return
        check(database.inTransaction()) { "订单命令复制收据必须与订单快照处于同一个 Core Room 事务" }
        val dao = database.coreKeyValueDao()
        val keys = records.map { record ->
            key(shopId, record.result.orderId, record.sourceSn, record.result.commandId)
        }
        // Existing rows are fetched up front in chunks of 300 distinct keys, then kept in a
        // mutable map.
        val existing = keys.distinct().chunked(300)
            .flatMap { chunk -> dao.getByKeys(chunk) }
            .associateBy { it.key }
            .toMutableMap()
        for (record in records) {
            requireValid(record)
            val key = key(shopId, record.result.orderId, record.sourceSn, record.result.commandId)
            val current = existing[key]?.value
            if (current != null) {
                // The stored row must decode with the incoming commandId and match its identity.
                val saved = decode(current, record.result.commandId)
                requireIdentity(
                    record = saved,
                    shopId = shopId,
                    orderId = record.result.orderId,
                    sourceSn = record.sourceSn,
                    requestFingerprint = record.requestFingerprint,
                    type = record.type
                )
                // For example, an incoming record with orderRevision 3 against a stored revision 2
                // throws.
                if (saved.result != record.result) {
                    throw OrderMutationReceiptCorruptException(
                        "订单命令复制收据与本机事实冲突 commandId=${record.result.commandId}"
                    )
                }
                // An identical receipt is skipped, with no write.
                continue
            }
            val entity = CoreKeyValueEntity(
                key = key,
                value = encode(record)
            )
            dao.insertOrReplace(entity)
            // Recording the new row lets a duplicate later in the same list be compared against it
            // instead of being inserted twice.
            existing[key] = entity
        }
    }

    /**
     * Replays a receipt that already exists and consumes the inbox event in one shop-scoped
     * transaction. Returns null, leaving the inbox untouched, when there is no receipt.
     */
    fun markReplicatedReceiptProcessedAtomically(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        shopId: Long,
        context: OrderMutationCommitContext
    ): OrderMutationCommitResult? {
        require(shopId == expectedShopToken.shopId)
        // validateOrigin receives the context and write-authority checks, which are handed to the
        // shop-scoped transaction.
        return ShopScopedDatabaseTransaction.run(
            database = database,
            token = expectedShopToken,
            validateOrigin = {
                context.validateExecution()
                GoodsInventoryWriteAuthorityRegistry.requireCurrent(context.writeAuthority)
            }
        ) {
            val result = load(
                database = database,
                expectedShopToken = expectedShopToken,
                shopId = shopId,
                orderId = context.orderId,
                sourceSn = context.sourceSn,
                commandId = context.commandId,
                requestFingerprint = context.requestFingerprint,
                type = context.type
            ) ?: return@run null
            // This guards the result against pointing at an order other than the one in the
            // context.
            if (result.orderId != context.orderId) {
                throw OrderMutationReceiptCorruptException("订单命令复制收据指向其它订单")
            }
            val inboxDone = SyncEventLedger.markIncomingProcessedWithLease(
                database = database,
                expectedShopToken = expectedShopToken,
                eventId = context.inboxEventId,
                shopId = shopId,
                leaseReceivedAtMillis = context.inboxLeaseReceivedAtMillis
            )
            check(inboxDone) { "订单命令 Inbox 租约已经失效" }
            // Write authority is checked again after the ledger write and before the publication
            // row.
            GoodsInventoryWriteAuthorityRegistry.requireCurrent(context.writeAuthority)
            OrderMutationPublicationStore.prepare(context, shopId)?.let { publication ->
                val dao = database.coreKeyValueDao()
                // Insert the publication only when it is not stored yet.
                if (dao.getByKey(publication.key) == null) {
                    // Unlike recordCommittedInCurrentTransaction, an existing publication row is
                    // kept and never replaced.
                    dao.insertOrReplace(publication)
                }
            }
            result
        }
    }

    private fun encode(record: OrderMutationReceiptRecord): String {
        // Invalid records are rejected before any JSON is produced.
        requireValid(record)
        return JSONObject()
            .put("commandId", record.result.commandId)
            .put("sourceSn", record.sourceSn)
            .put("requestFingerprint", record.requestFingerprint)
            .put("type", record.type.name)
            .put("orderId", record.result.orderId)
            .put("orderRevision", record.result.orderRevision)
            .put("detailId", record.result.detailId ?: JSONObject.NULL)
            .put("paymentId", record.result.paymentId ?: JSONObject.NULL)
            .put("pendingApproval", record.result.pendingApproval)
            .put("affectedOrderIds", JSONArray(record.result.affectedOrderIds))
            .toString()
    }

    /**
     * commandId is the value expected from the key or the caller. A body naming another command is
     * reported as a conflict.
     */
    private fun decode(raw: String, commandId: String): OrderMutationReceiptRecord {
        val record = try {
            val json = JSONObject(raw)
            if (json.getString("commandId") != commandId) {
                throw OrderMutationReceiptCorruptException("订单命令收据 commandId 冲突")
            }
            val affectedArray = json.optJSONArray("affectedOrderIds")
            // A missing field, a wrong value type or an unknown type name is wrapped below into
            // OrderMutationReceiptCorruptException.
            OrderMutationReceiptRecord(
                sourceSn = json.getString("sourceSn"),
                requestFingerprint = json.getString("requestFingerprint"),
                type = OrderMutationType.valueOf(json.getString("type")),
                result = OrderMutationCommitResult(
                    commandId = json.getString("commandId"),
                    orderId = json.getLong("orderId"),
                    orderRevision = json.getInt("orderRevision"),
                    detailId = json.optLong("detailId").takeIf { json.has("detailId") && !json.isNull("detailId") },
                    paymentId = json.optLong("paymentId").takeIf { json.has("paymentId") && !json.isNull("paymentId") },
                    pendingApproval = json.optBoolean("pendingApproval"),
                    affectedOrderIds = affectedArray?.let { array ->
                        (0 until array.length()).map { index -> array.getLong(index) }
                    }.orEmpty()
                )
            )
        } catch (cause: OrderMutationReceiptCorruptException) {
            throw cause
        } catch (cause: Throwable) {
            throw OrderMutationReceiptCorruptException(
                "订单命令收据损坏 commandId=$commandId: ${cause.message.orEmpty()}"
            )
        }
        // This runs outside the try, so a failed require here surfaces as IllegalArgumentException
        // instead of the corrupt exception.
        requireValid(record)
        return record
    }

    private fun requireValid(record: OrderMutationReceiptRecord) {
        val orderIds = record.result.affectedOrderIds
        // Affected ids must all be positive and unique. For example, [5, 5] fails.
        require(orderIds.all { it > 0L } && orderIds.distinct().size == orderIds.size)
        if (orderIds.isNotEmpty()) {
            // A non-empty list must include the receipt's own order id.
            require(record.result.orderId in orderIds)
        }
        // Move and split commands must name at least one affected order.
        if (record.type in setOf(OrderMutationType.MOVE_ORDER, OrderMutationType.SPLIT_ORDER)) {
            require(orderIds.isNotEmpty())
        }
        val pendingApprovalIsValid = if (record.result.pendingApproval) {
            // Pending approval is only valid for create, quick-create and add-dish commands, and
            // it needs a positive detailId.
            record.result.orderRevision >= 0 &&
                record.result.detailId?.let { detailId -> detailId > 0L } == true &&
                record.type in setOf(
                    OrderMutationType.CREATE_ORDER,
                    OrderMutationType.CREATE_QUICK_ORDER,
                    OrderMutationType.ADD_DISH
                )
        } else {
            // A committed order has a positive revision.
            record.result.orderRevision > 0
        }
        if (!(
                record.sourceSn.isNotBlank() &&
                    record.requestFingerprint.isNotBlank() &&
                    record.result.commandId.isNotBlank() &&
                    record.result.orderId > 0L &&
                    pendingApprovalIsValid
                )
        ) {
            throw OrderMutationReceiptCorruptException(
                "订单命令收据缺少有效身份或订单版本 commandId=${record.result.commandId}"
            )
        }
        // Only PAYMENT_COMMIT carries a positive paymentId. Any other type with a paymentId, even
        // 0, fails.
        val paymentIsValid = when (record.type) {
            OrderMutationType.PAYMENT_COMMIT -> record.result.paymentId?.let { it > 0L } == true
            else -> record.result.paymentId == null
        }
        if (!paymentIsValid) {
            throw OrderMutationReceiptCorruptException(
                "订单命令收据支付身份与命令类型不匹配 commandId=${record.result.commandId}"
            )
        }
    }

    private fun requireIdentity(
        record: OrderMutationReceiptRecord,
        shopId: Long,
        orderId: Long,
        sourceSn: String,
        requestFingerprint: String,
        type: OrderMutationType
    ) {
        // shopId is not compared here, because it is already part of the key that located the
        // record.
        if (record.sourceSn != sourceSn || record.result.orderId != orderId || record.type != type) {
            throw OrderMutationReceiptCorruptException("订单命令收据身份冲突")
        }
        if (record.requestFingerprint != requestFingerprint) {
            // For types that carry new items, a differing fingerprint is tolerated. The saved
            // receipt is still returned, and a warning is logged.
            if (!type.carriesNewItems) {
                throw OrderMutationReceiptCorruptException("订单命令收据业务摘要冲突")
            }
            val message = "commandId=${record.result.commandId} orderId=$orderId type=$type " +
                "shopId=$shopId sourceSn=$sourceSn " +
                "saved=${record.requestFingerprint} provided=$requestFingerprint"
            // The message is redacted before it is passed to diagnosticOrNull, whose block writes
            // the warning.
            CoreLogRedactor.redact(message).diagnosticOrNull {
                CoreLogger.w(
                    "OrderMutationReceipt",
                    "订单命令收据业务摘要不一致，复用原回执 $message"
                )
            }
        }
    }

    private fun key(shopId: Long, orderId: Long, sourceSn: String, commandId: String): String {
        return keyPrefix(shopId = shopId, orderId = orderId) + "$sourceSn:$commandId"
    }

    private fun keyPrefix(shopId: Long, orderId: Long): String {
        return shopKeyPrefix(shopId) + orderId + ":"
    }

    private fun shopKeyPrefix(shopId: Long): String {
        return "$KEY_PREFIX$shopId:"
    }

    private fun commandIdFromKey(key: String): String {
        // A key must start with the prefix and have at least one further ':' before a command id
        // can be taken from it.
        if (!key.startsWith(KEY_PREFIX) || !key.removePrefix(KEY_PREFIX).contains(':')) {
            throw OrderMutationReceiptCorruptException("订单命令收据键损坏 key=$key")
        }
        // The commandId is the last ':'-separated segment of the key.
        val commandId = key.substringAfterLast(':')
        // A key ending in ':' yields a blank id and throws.
        if (commandId.isBlank()) {
            throw OrderMutationReceiptCorruptException("订单命令收据键缺少 commandId key=$key")
        }
        return commandId
    }
}
