/*
 * Decides whether an incoming KDS order event should be printed automatically, and if so builds a
 * print request and queues it. Checks run in order: the device purpose snapshot, the message type
 * and receiving shop scope, the auto-print setting, the event action, the station display window,
 * and the local order snapshots. Plain returns mean "do not print". require, check and error throw
 * when data is inconsistent or not yet present, as the "waiting" messages show. The shop scope,
 * cancellation and device snapshot are checked again before submission because state can change
 * while the coroutine is suspended.
 */
package com.selvero.xyxpos.ordersystem.print

import android.content.Context

import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.KdsOrderReadinessPolicy
import com.selvero.xyxpos.core.data.order.OrderAggregatePaymentStatus
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.order.OrderPaymentSummaryPolicy
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopRuntimeConfigManager
import com.selvero.xyxpos.core.data.shop.ShopScanConfigPayModel
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.data.shop.resolveSelfFrontPayReceivingRule
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.device.CoreDevicePurposeLifecycle
import com.selvero.xyxpos.core.kds.KdsNotice
import com.selvero.xyxpos.core.kds.KdsOrderTimeWindow
import com.selvero.xyxpos.core.kds.KdsPrinterSettingsStore
import com.selvero.xyxpos.core.kds.KdsStationSettingsStore
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.print.request.KdsOrderPrintRequestFactory
import com.selvero.xyxpos.sync.message.BusinessMessage

import java.math.BigDecimal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import org.json.JSONObject

object KdsAutoOrderPrintHandler {

    /** 根据 KDS 设置与订单快照决定是否自动打印收到的订单事件。 */
    suspend fun handle(context: Context, message: BusinessMessage) = withContext(Dispatchers.IO) {
        // With no KDS device purpose snapshot the handler stops. The snapshot is kept and checked
        // twice later, so a device whose purpose changes mid-run does not submit.
        val submittedDeviceSnapshot =
            CoreDevicePurposeLifecycle.capture(BackendDeviceType.KDS) ?: return@withContext
        if (message.type != BusinessMessageType.KDS_ORDER_EVENT) return@withContext
        // The message must carry the scope token it was received under, and that token's shop must
        // match the message's shop. Otherwise an IllegalArgumentException is thrown.
        val kdsScope = requireNotNull(message.receivedShopScopeToken) {
            "KDS自动打印缺少接收店铺令牌"
        }
        require(message.shopId == kdsScope.shopId) { "KDS自动打印消息店铺不匹配" }
        ShopDataScope.requireUnchanged(kdsScope)
        currentCoroutineContext().ensureActive()
        if (!KdsPrinterSettingsStore.autoPrintOrder(context)) return@withContext

        val payload = JSONObject(message.body)
        val action = payload.optString("action")
        // optString yields an empty string for a missing action, so events without an action are
        // ignored along with every action except these two.
        if (action !in setOf("NEW_ORDER", "ADD_DISH")) return@withContext
        // A null or non-positive orderId throws instead of skipping.
        val orderId = requireNotNull(message.orderId?.takeIf { it > 0L })
        val notice = KdsNotice.decode(message.body)
        // The notice decoded from the same body must agree with the message on event id, shop and
        // order.
        require(
            notice.eventId == message.messageId &&
                notice.shopId == kdsScope.shopId &&
                notice.orderId == orderId
        )

        val station = KdsStationSettingsStore.read(context)
        // If now is 10,000,000 ms and the range is 3,600,000 ms, the cutoff is 6,400,000. Only
        // batches that the window includes for that cutoff count as displayed.
        val displayCutoff = System.currentTimeMillis() - station.displayRangeMillis()
        val hasDisplayedItem = notice.items.any {
            KdsOrderTimeWindow.includes(it.batchCreatedAtMillis, displayCutoff)
        }
        if (!hasDisplayedItem) return@withContext
        // optLong returns 0 when detailId is absent, and takeIf turns 0 into null. A missing or
        // non-positive batch id therefore fails with IllegalStateException.
        val detailId = payload.optLong("detailId").takeIf { it > 0L }
            ?: error(
                "KDS自动打印事件缺少批次 messageId=${message.messageId} orderId=$orderId body=${message.body}"
            )
        val database = requireNotNull(message.receivedDatabase) {
            "KDS自动打印缺少原接收数据库"
        }
        // A missing order or batch row throws rather than returning, so an event that arrives
        // before its snapshot fails instead of being dropped.
        val snapshotOrder = checkNotNull(database.orderInfoDao().getByIdForShop(orderId, kdsScope.shopId)) {
            "KDS自动打印等待订单快照 orderId=$orderId detailId=$detailId"
        }
        val snapshotBatch = checkNotNull(database.orderInfoDetailDao().getById(detailId, kdsScope.shopId)) {
            "KDS自动打印等待批次快照 orderId=$orderId detailId=$detailId"
        }
        // These are final states: an inactive order, or a refused or cancelled batch, is skipped
        // silently. The checks below throw instead.
        if (
            snapshotOrder.orderStatus !in setOf(
                "INIT",
                "PAY",
                "SETTLE"
            ) || OrderApprovalStatus.fromValue(snapshotBatch.approveStatus) in setOf(
                OrderApprovalStatus.REFUSE,
                OrderApprovalStatus.CANCEL
            )
        ) {
            return@withContext
        }
        check(KdsOrderReadinessPolicy.isApprovedBatch(snapshotBatch, orderId, kdsScope.shopId)) {
            "KDS自动打印等待审核快照 orderId=$orderId detailId=$detailId status=${snapshotBatch.approveStatus}"
        }
        // The payable amount falls back from pay to settle to total, and to zero when all three
        // are null.
        val paymentSummary = OrderPaymentSummaryPolicy.summarize(
            payments = database.orderPaymentDao().getByOrderId(orderId),
            payableAmount = snapshotOrder.payAmount ?: snapshotOrder.settleAmount ?: snapshotOrder.totalAmount ?: BigDecimal.ZERO
        )
        // The order counts as pay-first self-order only when it is unpaid, its source is SELF, and
        // the front-pay rule for its order type resolves to BEFORE. A missing rule passes null to
        // fromValue.
        val isBeforePaySelfOrder = paymentSummary.status != OrderAggregatePaymentStatus.PAID &&
            ShopScanConfigSource.fromValue(snapshotOrder.orderSource) == ShopScanConfigSource.SELF &&
            ShopRuntimeConfigManager.scanConfigs().resolveSelfFrontPayReceivingRule(
                orderType = snapshotOrder.orderType
            )?.payModel.let(ShopScanConfigPayModel::fromValue) == ShopScanConfigPayModel.BEFORE
        check(KdsOrderReadinessPolicy.isReady(snapshotOrder, paymentSummary.status, isBeforePaySelfOrder)) {
            "KDS自动打印等待订单准入 orderId=$orderId detailId=$detailId status=${snapshotOrder.orderStatus} payment=${paymentSummary.status}"
        }
        // The batch must already have at least one goods row or package row with this detailId.
        check(
            database.orderGoodsItemDao().countByOrderAndDetail(orderId, detailId, kdsScope.shopId) > 0 ||
                database.orderPackageItemDao().getByOrderId(orderId, kdsScope.shopId).any { packageItem ->
                    packageItem.detailId == detailId
                }
        ) { "KDS自动打印等待批次菜品 orderId=$orderId detailId=$detailId" }
        // The scope check and cancellation check are repeated after the database reads.
        ShopDataScope.requireUnchanged(kdsScope)
        currentCoroutineContext().ensureActive()
        // For shop 12 and message 345 the request id is "kds_auto_12_345", so redelivery of one
        // message gives the same id. A null request means nothing is printed.
        val printRequest =
            KdsOrderPrintRequestFactory.create(
                database = database,
                token = kdsScope,
                order = snapshotOrder,
                detailId = detailId,
                settings = KdsStationSettingsStore.read(context),
                requestId = "kds_auto_${kdsScope.shopId}_${message.messageId}"
            ) ?: return@withContext
        // 提交前的取消检查使用调用方协程的上下文
        val callerContext = currentCoroutineContext()
        if (!submittedDeviceSnapshot.isCurrent) return@withContext
        // Enqueueing runs inside the incoming master-data version block, and the origin check
        // fails if the caller's coroutine has been cancelled.
        MasterDataVersionStore.withIncomingVersion(
            database = database,
            token = kdsScope,
            version = message.masterDataVersion,
            validateOrigin = { callerContext.ensureActive() }
        ) {
            // The device snapshot is checked again inside the block, just before enqueueing.
            if (!submittedDeviceSnapshot.isCurrent) return@withIncomingVersion
            val accepted = CorePrintCoordinatorStore.get().enqueuePrintRequest(
                request = printRequest,
                expectedShopId = kdsScope.shopId,
                expectedShopToken = kdsScope
            )
            // A rejected enqueue throws, so the failure reaches the caller.
            check(accepted) {
                "KDS自动打印入队失败 orderId=$orderId detailId=$detailId messageId=${message.messageId}"
            }
        }
    }
}
