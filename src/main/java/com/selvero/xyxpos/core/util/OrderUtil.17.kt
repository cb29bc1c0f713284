package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInfoManager
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.LocalTableOrderSnapshot
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.OrderRemarkTargetType
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine
import com.selvero.xyxpos.core.data.order.OrderSubmissionSnapshotValidator
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.data.order.committedPublicationStep
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.PrintLocalizedText
import com.selvero.xyxpos.core.print.execute.resolveKitchenOrderIdentifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.ByteBuffer
import java.security.MessageDigest

object OrderUtil {

    @Volatile
    private var cachedShopId: Long? = null

    @Volatile
    private var tableSnapshotCacheInitialized: Boolean = false

    private val cacheLock = Any()

    @Volatile
    private var cachedSnapshot: LocalTableOrderSnapshot = LocalTableOrderSnapshot()

    private var completedPaymentLineMap: Map<Long, List<OrderSettlementPaymentLine>> = emptyMap()
    private var remoteConfirmedPaymentLineMap: Map<Long, List<OrderSettlementPaymentLine>> =
        emptyMap()
    private var terminalPaymentIdMap: Map<Long, Set<Long>> = emptyMap()
    private var orderDiscountMap: Map<Long, OrderSettlementDiscount> = emptyMap()

    private fun refreshOrderDiscountCacheFromDatabase(
        orderId: Long,
    ): OrderSettlementDiscount {
        // The shop is captured before the load and checked after it. If the shop switches
        // mid-load, the result is rejected instead of being cached under the new shop.
        val requestToken = ShopDataScope.requireCurrentShopId()
        val discount = getRepository().loadOrderDiscount(orderId)
        ShopDataScope.requireUnchanged(requestToken)
        return synchronized(cacheLock) {
            prepareCacheForShopLocked(requestToken)
            // Builds a new map and swaps it in rather than mutating the shared one, so a map
            // handed out earlier never changes.
            orderDiscountMap = orderDiscountMap.toMutableMap().apply {
                this[orderId] = discount
            }
            orderDiscountMap[orderId] ?: OrderSettlementDiscount()
        }
    }

    private data class PaymentSessionKey(
        val shopId: Long,
        val orderId: Long,
    )

    private suspend fun publishCommittedOrderStep(
        action: String,
        phase: String,
        token: ShopDataScopeToken,
        orderIds: List<Long>,
        publish: suspend () -> Unit,
    ) {
        committedPublicationStep({ failure: Exception ->
            CoreLogger.e(
                "orderSync",
                "committed publication failed action=$action phase=$phase " +
                    "shopId=${token.shopId} generation=${token.generation} orders=$orderIds",
                failure,
            )
        }) {
            // Rechecked right before publishing, so caches are not refreshed after the shop has
            // switched.
            ShopDataScope.requireUnchanged(token.shopId)
            publish()
        }
    }

    private suspend fun refreshCommittedTableCaches(
        action: String,
        token: ShopDataScopeToken,
        orderIds: List<Long>,
    ) {
        // Desk cache is refreshed before the table snapshot. Each step is published separately, so
        // a failure in one is logged with its phase and does not stop the other.
        publishCommittedOrderStep(action, "desk_cache", token, orderIds) {
            refreshCommittedDeskCache()
        }
        publishCommittedOrderStep(action, "table_snapshot", token, orderIds) {
            ShopDataScope.withUnchanged(token) {
                refreshSnapshotCache()
            }
        }
    }

    private fun refreshSnapshotCache() {
        // Same capture, load, recheck pattern as the discount refresh. The ready flag is set only
        // after a snapshot for this shop is stored.
        val requestToken = ShopDataScope.requireCurrentShopId()
        val snapshot = getRepository().loadTableSnapshot()
        ShopDataScope.requireUnchanged(requestToken)
        synchronized(cacheLock) {
            prepareCacheForShopLocked(requestToken)
            cachedSnapshot = snapshot
            tableSnapshotCacheInitialized = true
        }
    }

    private fun resolveOrderTableName(orderId: Long): String {
        // Returns an empty name when the order has no desk record, the record has no desk id, or
        // the desk has no info.
        val desk = getRepository().loadDeskRecordByOrderId(orderId)
            ?: return ""
        val deskId = desk.deskId ?: return ""
        val info = DeskInfoUtil.loadDeskInfoSnapshotBlocking(deskId)
        return info?.name ?: ""
    }

    private fun orderReferencePrintLine(
        order: OrderInfoEntity?,
        orderId: Long,
    ): String {
        val orderType = order?.orderType
        // Only dine-in orders look up a table name; other types pass an empty name.
        val tableName = if (OrderType.fromValue(orderType) == OrderType.DINE_IN) {
            resolveOrderTableName(orderId = orderId)
        } else {
            ""
        }
        val takeNo = order?.takeNo
        val keyLabel = resolveKitchenOrderIdentifier(
            orderType,
            tableName,
            takeNo,
        )
        return PrintLocalizedText.resolve(
            keyLabel.labelResId,
            keyLabel.value,
        )
    }

    private fun isCacheReadyForShop(shopId: Long): Boolean {
        return synchronized(cacheLock) {
            // Ready only when the cache belongs to this shop and a snapshot has been loaded. After
            // a reset the flag is false until the next refresh.
            cachedShopId == shopId && tableSnapshotCacheInitialized
        }
    }

    private fun prepareCacheForShopLocked(shopId: Long) {
        // A different shop wipes every cached map and the snapshot, so data from the previous shop
        // is never served.
        if (cachedShopId != shopId) {
            resetCacheLocked(shopId = shopId)
        }
    }

    /**
     * Callers must hold cacheLock. Passing null leaves the cache bound to no shop.
     */
    private fun resetCacheLocked(shopId: Long?) {
        cachedSnapshot = LocalTableOrderSnapshot()
        completedPaymentLineMap = emptyMap()
        remoteConfirmedPaymentLineMap = emptyMap()
        terminalPaymentIdMap = emptyMap()
        orderDiscountMap = emptyMap()
        tableSnapshotCacheInitialized = false
        cachedShopId = shopId
    }

    private fun requireValidOrderSubmissionSnapshot(
        items: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity>,
        expectedShopToken: ShopDataScopeToken,
        originalDatabase: CoreRoomDatabase,
    ) {
        // The goods cache is made ready for the expected shop first, and validation then runs only
        // while that shop is unchanged.
        GoodsInfoManager.ensureCacheReady(
            expectedShopToken,
            originalDatabase,
        )
        ShopDataScope.withUnchanged(expectedShopToken) {
            OrderSubmissionSnapshotValidator.requireValid(
                items,
                packageItems,
                GoodsInfoManager.cacheSnapshot,
                expectedShopToken.shopId,
            )
        }
    }

    /**
     * Derives a stable, positive row id from the shop, source serial and command id.
     */
    internal fun stablePaymentTransactionRowId(
        shopId: Long,
        sourceSn: String,
        commandId: String,
    ): Long {
        // Throws IllegalArgumentException for a non-positive shop id or a blank serial or command
        // id, so no id is ever derived from an incomplete identity.
        require(value = shopId > 0L && sourceSn.isNotBlank() && commandId.isNotBlank()) {
            "交易流水 ID 派生缺少稳定业务身份"
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(
            "$shopId\u001f$sourceSn\u001f$commandId\u001ftxn".toByteArray(Charsets.UTF_8),
        )
        // The first 8 digest bytes are read big-endian and masked with Long.MAX_VALUE to clear the
        // sign bit. If they are 0x8000000000000000, masking leaves 0, which maps to 1, so the
        // result is always positive.
        return (ByteBuffer.wrap(digest, 0, 8).long and Long.MAX_VALUE).takeIf { it > 0L } ?: 1L
    }

    suspend fun updateOrderServiceStaff(
        orderId: Long?,
        deskId: Long? = null,
        staffId: Long,
        staffName: String?,
    ) {
        // Token and database are taken on the caller's side before switching to IO, so the update
        // targets the shop current at call time.
        val commitToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        val repository = LocalTableOrderRepository { database }
        withContext(Dispatchers.IO) {
            updateOrderServiceStaffInternal(
                orderId = orderId,
                repository = repository,
                deskId = deskId,
                database = database,
                staffId = staffId,
                staffName = staffName,
                commitToken = commitToken,
            )
        }
    }

    suspend fun updateOrderMember(
        orderId: Long?,
        deskId: Long? = null,
        memberId: Long?,
        memberText: String?,
    ) {
        val commitToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        val repository = LocalTableOrderRepository { database }
        withContext(Dispatchers.IO) {
            updateOrderMemberInternal(
                orderId = orderId,
                repository = repository,
                deskId = deskId,
                database = database,
                memberId = memberId,
                memberText = memberText,
                commitToken = commitToken,
            )
        }
    }

    suspend fun updateOrderRemark(
        orderId: Long,
        remark: String?,
    ) {
        submitRemark(
            orderId = orderId,
            targetType = OrderRemarkTargetType.ORDER,
            targetId = orderId,
            remark = remark,
        )
    }

    suspend fun updateOrderGoodsRemark(itemId: Long, remark: String?) {
        withContext(Dispatchers.IO) {
            updateOrderGoodsRemarkInternal(itemId = itemId, remark = remark)
        }
    }

    suspend fun updateOrderPackageRemark(packageItemId: Long, remark: String?) {
        withContext(Dispatchers.IO) {
            updateOrderPackageRemarkInternal(packageItemId = packageItemId, remark = remark)
        }
    }

    private suspend fun submitRemark(
        orderId: Long,
        targetType: OrderRemarkTargetType,
        targetId: Long,
        remark: String?,
    ) {
        val commitToken = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        val repository = LocalTableOrderRepository {
            database
        }
        withContext(Dispatchers.IO) {
            submitRemarkInternal(
                repository = repository,
                orderId = orderId,
                database = database,
                targetType = targetType,
                targetId = targetId,
                remark = remark,
                commitToken = commitToken,
            )
        }
    }

    private fun nowText(): String {
        return CoreTimeManager.currentStorageDateTime()
    }

    private data class DeskMutationKey(
        val shopId: Long,
        val deskId: Long,
    )

    private data class FinanciallyEffectiveOrderItems(
        val goodsItems: List<OrderGoodsItemEntity>,
        val packageItems: List<OrderPackageItemEntity>,
    )

}
