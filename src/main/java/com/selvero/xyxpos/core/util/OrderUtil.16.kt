package com.selvero.xyxpos.core.util

import androidx.room.withTransaction
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.LocalTableOrderSnapshot
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.OrderPaymentSettlementSnapshot
import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import java.math.BigDecimal
import kotlin.jvm.Volatile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object OrderUtil {
    // Guards the shop-scoped caches below.
    private val cacheLock = Any()

    @Volatile
    private var cachedShopId: Long? = null

    @Volatile
    private var cachedSnapshot: LocalTableOrderSnapshot? = null

    /** Whether cachedSnapshot has been loaded for cachedShopId. */
    @Volatile
    private var tableSnapshotCacheInitialized = false

    /**
     * These maps are replaced as whole values, never mutated in place. They are read and written
     * under cacheLock.
     */
    private var completedPaymentLineMap: Map<Long, List<OrderSettlementPaymentLine>> = emptyMap()

    private var remoteConfirmedPaymentLineMap: Map<Long, List<OrderSettlementPaymentLine>> = emptyMap()

    // Terminal payment ids per order.
    private var terminalPaymentIdMap: Map<Long, Set<Long>> = emptyMap()

    /**
     * 本机为桌态快照权威时，生成当前门店的桌态快照并下发。
     */
    suspend fun publishLatestDeskStatusSnapshot(
        sourceBatchNo: String = "",
        // 期望的门店身份，须与当前门店一致。
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken(),
    ) {
        // 仅本端权威模式下刷新并下发桌态快照。
        if (OrderSyncBridge.resolveOrderMutationAuthority(expectedShopToken) != OrderMutationAuthorityMode.LOCAL_AUTHORITY) return
        val shopId = ShopDataScope.requireUnchanged(expectedShopToken)
        val localSn = OrderSyncBridge.currentLocalSn()
        // 仅当本机是桌态快照的 leader 时发布。
        val authoritySnapshot = OrderSyncBridge.resolveTableStatusSnapshotAuthority(expectedShopToken)?.takeIf {
            it.leaderSn == localSn
        } ?: return
        val database = CoreDatabaseManager.getDatabase()
        val snapshot = withContext(Dispatchers.IO) {
            database.withTransaction {
                val repository = getRepository()
                // The shop is re-checked inside the transaction so the snapshot is never built for
                // a shop that has since changed.
                ShopDataScope.requireUnchanged(expectedShopToken)
                repository.buildCurrentDeskStatusSnapshot(shopId, authoritySnapshot)
            }
        }
        // 生成快照期间权威可能已变化；不再一致时丢弃本次快照。
        if (OrderSyncBridge.resolveTableStatusSnapshotAuthority(expectedShopToken) != authoritySnapshot) {
            return
        }
        // A blank or whitespace-only sourceBatchNo falls back to the snapshot creation time. For
        // example, "" gives "desk_status_snapshot_<millis>" and " B7 " gives
        // "desk_status_snapshot_B7".
        val snapshotCreatedAtMillis = snapshot.getLongValue("snapshotCreatedAtMillis")
        OrderSyncBridge.dispatchBusinessMessage(
            type = BusinessMessageType.TABLE_STATUS_CHANGED,
            payloadJson = snapshot.toJSONString(),
            eventId = "desk_status_snapshot_${sourceBatchNo.trim().takeIf { it.isNotBlank() } ?: snapshotCreatedAtMillis}",
            shopId = shopId,
            expectedShopToken = expectedShopToken,
            db = database,
        )
    }

    /**
     * 对已完成的订单退款。
     *
     * @param orderId  退款订单 ID。
     * @param reason   退款原因。
     * @param returnInventory 是否退库存。
     * @return true = 退款成功。
     */
    suspend fun refundCompletedOrder(
        orderId: Long,
        reason: String,
        returnInventory: Boolean = true,
        /**
         * 是否打印客户小票。
         */
        printGuestTicket: Boolean,
        /**
         * 是否打印制作单。
         */
        printKitchenTicket: Boolean,
    ): Boolean {
        // The token is captured on the caller's context before switching to IO. This ties the
        // refund to the shop that was current at call time.
        val expectedShopToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        val repository = LocalTableOrderRepository(databaseProvider = { database })
        return withContext(Dispatchers.IO) {
            refundCompletedOrderBody(repository, orderId, database, reason, returnInventory, printGuestTicket, printKitchenTicket, expectedShopToken)
        }
    }

    /**
     * A false return and a thrown error are both only logged. A print failure never changes the
     * refund result.
     */
    private fun submitRefundOrderPrint(orderId: Long, commandId: String) {
        runCatching {
            check(CorePrintCoordinatorStore.get().printRefundOrder(orderId, commandId)) {
                "退款单打印任务提交失败"
            }
        }.onFailure { error ->
            CoreLogger.w(
                "OrderUtil",
                "退款单打印任务提交失败 orderId=$orderId error=${error.message.orEmpty()}",
            )
        }
    }

    /**
     * 判断订单能否拆分。
     *
     * @param orderId 需要判断的订单 ID。
     * @return `true` 表示可以拆分，`false` 表示不可拆分。
     */
    suspend fun canSplitOrder(orderId: Long): Boolean = withContext(Dispatchers.IO) {
        canSplitOrderBody(orderId)
    }

    /**
     * 判断订单能否新增菜品。
     *
     * @param orderId 需要判断的订单 ID。
     * @return `true` 表示可以添加，`false` 表示不可添加。
     */
    suspend fun canAddDishes(orderId: Long): Boolean = withContext(Dispatchers.IO) {
        canAddDishesBody(orderId)
    }

    suspend fun canCancelOrder(orderId: Long): Boolean = withContext(Dispatchers.IO) {
        canCancelOrderBody(orderId)
    }

    suspend fun isSplitOrderCancellationBlocked(orderId: Long): Boolean = withContext(Dispatchers.IO) {
        isSplitOrderCancellationBlockedBody(orderId)
    }

    private fun getCachedSnapshot(): LocalTableOrderSnapshot? {
        val currentShopId = ShopDataScope.currentShopIdOrNull() ?: return null
        return synchronized(cacheLock) {
            // Returns null when the shop has changed since the cache was filled or the cache was
            // never loaded, even if cachedSnapshot is non-null.
            if (cachedShopId != currentShopId || !tableSnapshotCacheInitialized) null else cachedSnapshot
        }
    }

    /**
     * 仅对已关闭（取消/退款）的订单刷新支付缓存：移除远端确认支付行，已完成支付行置为空。
     */
    private fun refreshClosedOrderPaymentCache(orderId: Long) {
        val expectedShopId = ShopDataScope.requireCurrentShopId()
        val orderInfo = getRepository().loadOrderInfoById(orderId)
        // A missing order, or one not in CANCEL or RETURN, leaves the caches untouched.
        if (orderInfo == null || OrderLifecycleStatus.fromStorageValue(orderInfo.orderStatus) !in setOf(
                OrderLifecycleStatus.CANCEL,
                OrderLifecycleStatus.RETURN,
            )
        ) {
            return
        }
        // The shop is re-checked after the order read and before the caches are touched.
        ShopDataScope.requireUnchanged(expectedShopId)
        synchronized(cacheLock) {
            prepareCacheForShopLocked(expectedShopId)
            // A closed order keeps an empty completed-line entry rather than no entry, so a lookup
            // finds a cached empty list. Its pending remote lines are discarded.
            remoteConfirmedPaymentLineMap = remoteConfirmedPaymentLineMap - orderId
            completedPaymentLineMap = completedPaymentLineMap + (orderId to emptyList())
        }
    }

    // 从数据库（或传入的快照）刷新订单的已完成支付行缓存，并保留尚未落库的远端确认支付行。
    private fun refreshCompletedPaymentLineCacheFromDatabase(
        orderId: Long,
        suppliedSnapshot: OrderPaymentSettlementSnapshot? = null,
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken(),
    ): List<OrderSettlementPaymentLine> {
        ShopDataScope.requireUnchanged(expectedShopToken)
        // 缓存按 token 所属门店准备，而非当前门店。
        val expectedShopId = expectedShopToken.shopId
        val snapshot = suppliedSnapshot ?: getRepository().loadPaymentSettlementSnapshot(orderId)
        val authoritativeLines = snapshot.lines.distinctByPaymentId()
        // The shop is checked again after the database read, so data loaded for one shop is never
        // cached after a shop switch.
        ShopDataScope.requireUnchanged(expectedShopToken)
        return synchronized(cacheLock) {
            prepareCacheForShopLocked(expectedShopId)
            // Terminal payment ids for the order are replaced on every refresh, not merged.
            terminalPaymentIdMap = terminalPaymentIdMap + (orderId to snapshot.terminalPaymentIds)
            val pendingLines = remoteConfirmedPaymentLineMap[orderId].orEmpty()
            // Only pending lines that the stored snapshot has not yet committed are kept. Once a
            // payment is persisted, its remote-confirmed copy is dropped here.
            val retainedPendingLines = snapshot.retainUncommitted(pendingLines)
            remoteConfirmedPaymentLineMap = if (retainedPendingLines.isEmpty()) {
                remoteConfirmedPaymentLineMap - orderId
            } else {
                remoteConfirmedPaymentLineMap + (orderId to retainedPendingLines)
            }
            val mergedLines = mergeRemoteConfirmedPaymentLines(authoritativeLines, retainedPendingLines)
            completedPaymentLineMap = completedPaymentLineMap + (orderId to mergedLines)
            completedPaymentLineMap[orderId].orEmpty()
        }
    }

    private fun mergeRemoteConfirmedPaymentLine(
        existing: List<OrderSettlementPaymentLine>,
        incoming: OrderSettlementPaymentLine,
    ): List<OrderSettlementPaymentLine> {
        val incomingPaymentId = incoming.paymentId
        val retained = if (incomingPaymentId != null) {
            existing.filterNot { it.paymentId == incomingPaymentId }
        } else {
            // 没有 paymentId 时，按同名同金额替换。
            existing.filterNot {
                // A line without a paymentId is matched only against other id-less lines. The
                // existing amount is rounded but the incoming amount is compared as given, so an
                // unrounded incoming amount never matches.
                it.paymentId == null &&
                    it.label == incoming.label &&
                    CoreMoneyFormatter.round(it.amount) == incoming.amount
            }
        }
        return retained + incoming
    }

    private fun mergeRemoteConfirmedPaymentLines(
        primary: List<OrderSettlementPaymentLine>,
        pending: List<OrderSettlementPaymentLine>,
    ): List<OrderSettlementPaymentLine> {
        // Pending lines are folded over the deduplicated authoritative lines, so a pending line
        // replaces any line with the same paymentId. The final pass drops repeat ids that the
        // pending list itself may hold.
        return pending.fold(primary.distinctByPaymentId()) { acc, line -> mergeRemoteConfirmedPaymentLine(acc, line) }.distinctByPaymentId()
    }

    /**
     * Every line with a null paymentId is kept. For each non-null id only the first line survives,
     * and order is preserved.
     */
    private fun List<OrderSettlementPaymentLine>.distinctByPaymentId(): List<OrderSettlementPaymentLine> {
        val seen = mutableSetOf<Long>()
        return mapNotNull { line ->
            val paymentId = line.paymentId
            when {
                paymentId == null -> line
                seen.add(paymentId) -> line
                else -> null
            }
        }
    }

    /**
     * Each package item becomes one goods item. Null quantity, meal and refund counts stay null
     * rather than becoming zero.
     */
    private fun List<OrderPackageItemEntity>.toSettlementGoodsItems(): List<OrderGoodsItemEntity> {
        return map { item ->
            OrderGoodsItemEntity(
                null,
                item.detailId,
                item.packageId,
                item.name,
                item.categoryId,
                item.code,
                item.price,
                item.price,
                item.price,
                false,
                null,
                null,
                null,
                false,
                false,
                null,
                false,
                false,
                false,
                false,
                false,
                null,
                null,
                item.remark,
                null,
                null,
                null,
                null,
                null,
                false,
                false,
                1,
                1,
                "套餐",
                item.orderId,
                item.categoryName,
                null,
                item.serveMeal,
                null,
                item.mealEndTime,
                item.quantity?.toBigDecimal(),
                item.mealedCount?.toBigDecimal(),
                item.refundCount?.toBigDecimal(),
                item.deptId,
                item.createBy,
                item.createTime,
                item.updateBy,
                item.updateTime,
                item.cover,
                null,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                weightType = null,
            )
        }
    }

}
