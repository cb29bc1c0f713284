package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

object OrderApproveQueueManager {
    private const val BACKEND_SNAPSHOT_DIGEST_KEY_PREFIX = "backend_order_snapshot_digest"

    private fun normalizeBackendPaymentAuditFactsInCurrentTransaction(
        database: CoreRoomDatabase,
        payments: List<OrderPaymentEntity>,
        shopId: Long,
        orderId: Long,
    ): List<OrderPaymentEntity> {
        // Reads of stored payments and the writes that follow must see one consistent state, so
        // calling outside a Room transaction throws IllegalStateException.
        check(database.inTransaction()) {
            "后台支付首次确认裁决必须在 Core Room 事务内"
        }
        val paymentIds = payments.mapNotNull { it.id }.distinct()
        // Skips the query when no payment has an id; duplicate ids are queried once.
        val existingById = if (paymentIds.isEmpty()) {
            emptyMap()
        } else {
            database.orderPaymentDao().getByIds(paymentIds, shopId).associateBy { it.id }
        }
        // One payment with a null, zero or negative id throws and aborts the whole list, and so
        // the enclosing transaction.
        return payments.map { incoming ->
            val paymentId = incoming.id?.takeIf { it > 0L }
                ?: throw IllegalArgumentException("后台支付缺少有效主键")
            require(PayStatus.fromValue(incoming.payStatus) != null) {
                "后台支付状态无效 paymentId=$paymentId"
            }
            val current = existingById[paymentId]
            // When the policy returns null, the incoming payment is kept as received.
            val terminalProjection = BackendTerminalPaymentProjectionPolicy.reconcilePersistedTerminal(
                incoming = incoming,
                current = current,
                shopId = shopId,
                orderId = orderId,
            ) ?: incoming
            // A stored confirmation is applied only if it was recorded for this same order.
            val durableIntent = CompletedPaymentLocalConfirmationStore.load(database, shopId, paymentId)
                ?.takeIf { it.orderId == orderId }
            var next = OrderRemoteSnapshotItems.mergePaymentLocalFields(terminalProjection, current)
            if (durableIntent != null) {
                next = next.withCollectionIdentity(durableIntent.actor)
            }
            next
        }
    }

    /**
     * Exceptions of other types are retried only if canRetryBackendProjectionFailure allows it;
     * otherwise the snapshot is treated as invalid and ignored.
     */
    private fun classifyBackendProjectionFailure(error: Throwable): BackendOrderProjectionResult =
        when (error) {
            is BackendProjectionRetryException -> BackendOrderProjectionResult.retry(error.code)
            is BackendProjectionIgnoredException -> BackendOrderProjectionResult.ignored(error.code)
            else -> if (canRetryBackendProjectionFailure(error)) {
                BackendOrderProjectionResult.retry("BACKEND_ORDER_TRANSIENT_FAILURE")
            } else {
                BackendOrderProjectionResult.ignored("BACKEND_ORDER_SNAPSHOT_INVALID")
            }
        }

    private fun logBackendProjectionIgnored(
        shopId: Long,
        orderId: Long,
        code: String,
    ): BackendOrderProjectionResult {
        CoreLogger.e(
            "ApproveQueue",
            "后台数据未写入，保留已有事实 shopId=$shopId orderId=$orderId reason=$code",
        )
        return BackendOrderProjectionResult.ignored(code)
    }

    private fun backendSnapshotDigestKey(
        shopId: Long,
        orderId: Long,
    ): String = "$BACKEND_SNAPSHOT_DIGEST_KEY_PREFIX:v1:$shopId:$orderId"

    private fun String.toCompleteOrderObjectOrNull(orderId: Long): JSONObject? {
        val trimmed = trim().takeIf { it.startsWith("{") } ?: return null
        // Cancellation propagates; any other parse failure means "no object".
        val root = try {
            JSONObject.parseObject(trimmed)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        } ?: return null
        // The first of these keys holding an object, or a string that parses to one, wins; if none
        // does, the root itself is the order.
        val order = listOf("data", "body", "content", "result").firstNotNullOfOrNull { key ->
            when (val value = root.get(key)) {
                is JSONObject -> value
                is String -> try {
                    JSONObject.parseObject(value)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    null
                }
                else -> null
            }
        } ?: root
        // "id" takes precedence over "orderId".
        val resolvedOrderId = order.getLong("id") ?: order.getLong("orderId") ?: return null
        // The object must match orderId and have orderStatus, an integer revision of at least 0,
        // details, and at least one item list. An unreadable revision rejects it.
        return order.takeIf {
            resolvedOrderId == orderId &&
                it.containsKey("orderStatus") &&
                (try {
                    it.getInteger("revision")
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    null
                })?.let { revision -> revision >= 0 } == true &&
                it.containsKey("details") &&
                (it.containsKey("orderGoodsItems") || it.containsKey("orderPackageItems"))
        }
    }

    private fun String.explicitProcessOrderIdOrNull(): Long? {
        val trimmed = trim().takeIf { it.startsWith("{") } ?: return null
        val root = try {
            JSONObject.parseObject(trimmed)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        } ?: return null
        val order = listOf("data", "body", "content", "result").firstNotNullOfOrNull { key ->
            when (val value = root.get(key)) {
                is JSONObject -> value
                is String -> try {
                    JSONObject.parseObject(value)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    null
                }
                else -> null
            }
        } ?: root
        // Only "orderId" is read here, not "id"; zero or negative values give null.
        return order.getLong("orderId")?.takeIf { it > 0L }
    }

    /**
     * Backed by ConcurrentHashMap, so it can be read and written from several threads.
     */
    private val reliableSnapshotDetailIds = Collections.newSetFromMap<Long>(ConcurrentHashMap())

    private fun isCurrentShopDetail(detail: OrderInfoDetailEntity): Boolean {
        val currentShopId = ShopDataScope.currentShopIdOrNull()
        val orderId = detail.orderId
        return OrderApprovalQueueAdmissionPolicy.allows(
            currentShopId = currentShopId,
            deptId = detail.deptId,
            detailLegacyId = detail.id,
            orderId = orderId,
            reliableProjection = detail.id?.let { it in reliableSnapshotDetailIds } == true,
            detail.sourceSn,
        ) { orderId != null && currentShopId != null && isCurrentShopOrder(orderId, currentShopId) }
    }

    private fun isCurrentShopOrder(orderId: Long, currentShopId: Long): Boolean {
        return CoreDatabaseManager.getDatabase().orderInfoDao().getByIdForShop(orderId, currentShopId) != null
    }

}
