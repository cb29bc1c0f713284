package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderPaymentHistoryLine
import com.selvero.xyxpos.core.data.order.OrderPaymentPresentation
import com.selvero.xyxpos.core.data.order.OrderProcessStore
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine
import com.selvero.xyxpos.core.data.order.OrderSettlementSummary
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionHandle
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.data.shop.ShopDataScope

import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object OrderUtil {
    /**
     * Shop whose data the maps below currently hold; read by peek so that one shop's lines are
     * never returned while another shop is current.
     */
    @Volatile
    private var cachedShopId: Long? = null

    /**
     * Guards the three maps, which are only replaced as whole new maps and never changed in place.
     */
    private val cacheLock = Any()
    private var completedPaymentLineMap: Map<Long, List<OrderSettlementPaymentLine>> = emptyMap()
    private var remoteConfirmedPaymentLineMap: Map<Long, List<OrderSettlementPaymentLine>> = emptyMap()
    private var terminalPaymentIdMap: Map<Long, Set<Long>> = emptyMap()

    suspend fun buildSettlementSummary(
        deskId: Long,
        dinerCount: Int,
        discount: OrderSettlementDiscount?,
        receivedPayments: List<OrderSettlementPaymentLine>?,
        selectedEraseConfigId: Long? = null
    ): OrderSettlementSummary? {
        // No order for this desk yields null rather than an empty summary.
        val order = loadOrder(deskId) ?: return null
        return buildSettlementSummary(
            order,
            dinerCount,
            discount,
            receivedPayments,
            selectedEraseConfigId = selectedEraseConfigId
        )
    }

    suspend fun loadCompletedPaymentLines(orderId: Long): List<OrderSettlementPaymentLine> = withContext(Dispatchers.IO) {
        loadCompletedPaymentLinesBlock(orderId)
    }

    fun publishRemoteConfirmedPaymentLine(
        orderId: Long,
        remotePayment: RemotePaymentResult,
        fallbackLabel: String,
        fallbackAmount: BigDecimal
    ): List<OrderSettlementPaymentLine> {
        val shopId = ShopDataScope.requireCurrentShopId()
        // Throws when the remote result belongs to another shop, before anything is cached.
        require(remotePayment.shopId == shopId) {
            "远端成功支付不属于当前店铺，拒绝发布缓存"
        }
        // A remote result without an order id skips the order check and is accepted for this
        // order.
        remotePayment.orderId?.let { remoteOrderId ->
            require(remoteOrderId == orderId) {
                "远端成功支付不属于当前订单，拒绝发布缓存"
            }
        }
        // Ids of zero or below become null, so such a line never matches a terminal payment id.
        val paymentId = remotePayment.id?.takeIf { it > 0L }
        val pendingLine = OrderSettlementPaymentLine(
            paymentId = paymentId,
            label = remotePayment.payName?.trim().orEmpty().ifBlank { fallbackLabel },
            amount = CoreMoneyFormatter.round(remotePayment.totalAmount ?: fallbackAmount),
            null,
            payType = remotePayment.payType
        )
        synchronized(cacheLock) {
            // Runs before any map read so the maps are prepared for this shop.
            prepareCacheForShopLocked(shopId)
            // Payments already marked terminal for this order are not published again.
            if (pendingLine.paymentId in terminalPaymentIdMap[orderId].orEmpty()) {
                return completedPaymentLineMap[orderId].orEmpty()
            }
            val existingRemoteLines = remoteConfirmedPaymentLineMap[orderId].orEmpty()
            val mergedRemoteLines = mergeRemoteConfirmedPaymentLine(
                existing = existingRemoteLines,
                incoming = pendingLine
            )
            // Remote lines are stored first, then merged into the completed lines, so the returned
            // list includes every remote confirmation.
            remoteConfirmedPaymentLineMap =
                remoteConfirmedPaymentLineMap + (orderId to mergedRemoteLines)
            val existingCompletedLines = completedPaymentLineMap[orderId].orEmpty()
            val mergedCompletedLines = mergeRemoteConfirmedPaymentLines(
                primary = existingCompletedLines,
                pending = mergedRemoteLines
            )
            completedPaymentLineMap =
                completedPaymentLineMap + (orderId to mergedCompletedLines)
            return mergedCompletedLines
        }
    }

    fun peekCompletedPaymentLines(orderId: Long): List<OrderSettlementPaymentLine> {
        // With no current shop, or a cache held for another shop, nothing is returned.
        val shopId = ShopDataScope.currentShopIdOrNull() ?: return emptyList()
        synchronized(cacheLock) {
            if (cachedShopId != shopId) return emptyList()
            return completedPaymentLineMap[orderId].orEmpty()
        }
    }

    suspend fun loadPaymentHistoryLines(orderId: Long): List<OrderPaymentHistoryLine> =
        withContext(Dispatchers.IO) {
            loadPaymentHistoryLinesBlock(orderId)
        }

    suspend fun loadPaymentPresentation(orderId: Long): OrderPaymentPresentation =
        withContext(Dispatchers.IO) {
            loadPaymentPresentationBlock(orderId)
        }

    suspend fun requireDeskCleaningAllowed(
        deskId: Long,
        expectedRecordId: Long?
    ) {
        // Scope token and database are taken on the caller's context before switching to IO, so
        // the work uses the scope that was active at call time.
        val dataScopeToken = ShopDataScope.captureToken()
        val db = CoreDatabaseManager.database
        withContext(Dispatchers.IO) {
            requireDeskCleaningAllowedBlock(
                deskId = deskId,
                expectedRecordId = expectedRecordId,
                dataScopeToken = dataScopeToken,
                db = db
            )
        }
    }

    suspend fun resetPaymentProcessing(
        handle: OrderPaymentSessionHandle?
    ) {
        // A null handle means there is nothing to reset.
        if (handle == null) return
        val dataScopeToken = ShopDataScope.captureToken()
        val db = CoreDatabaseManager.database
        withContext(Dispatchers.IO) {
            resetPaymentProcessingBlock(
                dataScopeToken = dataScopeToken,
                handle = handle,
                db = db
            )
        }
    }

    suspend fun resetRemotePaymentProcessing(
        shopId: Long,
        orderId: Long,
        paymentId: Long
    ) {
        // Every id must be positive; otherwise this throws before touching the database.
        require(shopId > 0L && orderId > 0L && paymentId > 0L)
        val dataScopeToken = ShopDataScope.captureToken()
        val db = CoreDatabaseManager.database
        withContext(Dispatchers.IO) {
            resetRemotePaymentProcessingBlock(
                dataScopeToken = dataScopeToken,
                shopId = shopId,
                orderId = orderId,
                db = db,
                paymentId = paymentId
            )
        }
    }

    fun clear() {
        synchronized(cacheLock) {
            resetCacheLocked(null)
        }
        // In-memory process state is cleared after the payment caches, outside the lock.
        OrderProcessStore.clearMemory()
    }

}
