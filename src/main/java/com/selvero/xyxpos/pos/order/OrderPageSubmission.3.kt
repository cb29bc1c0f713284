package com.selvero.xyxpos.pos.order

import android.content.Context
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayOrderReferenceType
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.print.model.PrinterSceneType
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState
import com.selvero.xyxpos.pos.device.PosDeviceMode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun enqueueOrderPrintRequests(
    orderId: Long?,
    printGuestTicket: Boolean,
    printKitchenTicket: Boolean,
    printCheckoutTicket: Boolean = false,
    detailId: Long? = null,
    labelItems: List<StartOrderSelectedItemUiState> = emptyList(),
    labelProducts: List<StartOrderProductUiState> = emptyList(),
    expectedShopToken: ShopDataScopeToken? = null,
) {
    withContext(Dispatchers.IO) {
        // A null orderId returns without logging or printing anything.
        val submittedOrderId = orderId ?: return@withContext
        val shopToken = expectedShopToken ?: ShopDataScope.captureToken()
        // The shop scope is checked against the token before any job is queued. Every print call
        // below gets this same token.
        ShopDataScope.requireUnchanged(shopToken)
        val shopId = shopToken.shopId
        val coordinator = CorePrintCoordinatorStore.get()
        // Printer config is only read when the current shop matches the token's shop. Otherwise
        // labels are skipped and both target checks below report false.
        val currentScopeCanReadConfig = ShopDataScope.currentShopIdOrNull() == shopId
        val printGoodsLabel = currentScopeCanReadConfig &&
            labelItems.isNotEmpty() &&
            coordinator.hasEnabledDocument(PrinterSceneType.LABEL, PrinterDocumentType.LABEL_GOODS)
        if (!printGuestTicket && !printKitchenTicket && !printCheckoutTicket && !printGoodsLabel) {
            return@withContext
        }
        // These target checks only feed the log line. Guest and kitchen tickets are still sent
        // even when no enabled document is found.
        val guestTicketHasValidTarget = !printGuestTicket ||
            (currentScopeCanReadConfig && coordinator.hasEnabledDocument(PrinterSceneType.CASHIER, PrinterDocumentType.CUSTOMER))
        val kitchenTicketHasValidTarget = !printKitchenTicket ||
            (currentScopeCanReadConfig && coordinator.hasEnabledDocument(PrinterSceneType.KITCHEN, PrinterDocumentType.KITCHEN))
        CoreLogger.i(
            "OrderPrint",
            "下单打印准备 orderId=$submittedOrderId guest=$printGuestTicket kitchen=$printKitchenTicket checkout=$printCheckoutTicket labels=$printGoodsLabel customerTarget=$guestTicketHasValidTarget kitchenTarget=$kitchenTicketHasValidTarget"
        )
        val failedJobs = mutableListOf<String>()
        var attempted = 0
        if (printGuestTicket) {
            attempted += 1
            val success = coordinator.printCustomerOrder(submittedOrderId, detailId, shopId, shopToken)
            if (!success) failedJobs += "客单"
        }
        if (printKitchenTicket) {
            attempted += 1
            val success = coordinator.printKitchenOrder(submittedOrderId, detailId, shopId, shopToken)
            if (!success) failedJobs += "厨单"
        }
        if (printCheckoutTicket) {
            attempted += 1
            val success = coordinator.printBillOrder(submittedOrderId, shopId, shopToken)
            if (!success) failedJobs += "结算单"
        }
        if (printGoodsLabel) {
            val productsById = labelProducts.associateBy { it.id }
            labelItems.forEach { item ->
                val product = productsById[item.productId]
                try {
                    // A missing product makes requireNotNull throw, so the item lands in the catch
                    // below and is logged like any other build failure.
                    OrderGoodsLabelPrintFactory.build(item, requireNotNull(product))
                } catch (cancelled: CancellationException) {
                    // 协程取消必须优先传播，不能和打印数据错误混成普通失败继续循环。
                    throw cancelled
                } catch (throwable: Exception) {
                    CoreLogger.e(
                        "OrderPrint",
                        "标签准备失败 orderId=$submittedOrderId detailId=$detailId shopToken=$shopToken item=$item product=$product",
                        throwable
                    )
                    // A failed build counts as one attempt and one failure, however many label
                    // jobs the item would have produced.
                    attempted += 1
                    failedJobs += "标签:${item.name}"
                    return@forEach
                }.forEach { job ->
                    attempted += 1
                    val success = coordinator.printGoodsLabel(
                        goodsId = job.goodsId,
                        lines = job.lines,
                        copies = job.copies,
                        shopId = shopId,
                        shopToken = shopToken
                    )
                    if (!success) failedJobs += "标签:${job.lines.first()}"
                }
            }
        }
        if (failedJobs.isNotEmpty()) {
            CoreLogger.w("OrderPrint", "部分打印任务未入队 orderId=$submittedOrderId failed=${failedJobs.joinToString()}")
        }
        // All jobs failed, e.g. 3 attempted and 3 failed. The attempted > 0 guard keeps a run with
        // no jobs from matching.
        if (attempted > 0 && failedJobs.size >= attempted) {
            CoreLogger.w("OrderPrint", "全部打印任务入队失败，已转为后台补打 orderId=$submittedOrderId")
        }
    }
}

internal fun resolveCustomerDisplayOrderReferenceType(
    deskId: Long?,
    orderType: OrderType,
): CustomerDisplayOrderReferenceType {
    val tableId = deskId
    return when {
        // A desk id takes priority over the order type. Without one, NO_TABLE_IN maps to a dine-in
        // order and every other type to pickup.
        tableId != null -> CustomerDisplayOrderReferenceType.TABLE
        orderType == OrderType.NO_TABLE_IN -> CustomerDisplayOrderReferenceType.DINE_IN_ORDER
        else -> CustomerDisplayOrderReferenceType.PICKUP
    }
}

/**
 * 根据设备模式解析本地订单来源。
 *
 * @return 服务员设备返回 WAITER，其余设备默认按收银端来源写入订单。
 */
internal suspend fun resolveLocalOrderSource(context: Context): String = withContext(Dispatchers.IO) {
    if (PosDeviceMode.isWaiterDevice(context)) "WAITER" else "CASHIER"
}

/**
 * 安全取回挂单，成功后回调 onRetrieved 并提示结果。
 *
 * @return 是否成功恢复挂单。
 */
internal suspend fun retrieveHoldOrderSafely(
    context: Context,
    holdId: Long,
    onRetrieved: (OrderInfoEntity) -> Unit,
): Boolean {
    val result = runCatching {
        withContext(Dispatchers.IO) {
            CoreDatabaseManager.awaitInitialized()
            OrderUtil.retrieveHeldOrder(holdId)
        }
    }.onFailure { if (it is CancellationException) throw it }
    result.exceptionOrNull()?.let { throwable ->
        CoreLogger.e("HoldOrder", "取单失败 holdId=$holdId", throwable)
    }
    val order = result.getOrNull()
    // A null result from retrieveHeldOrder is treated the same as a thrown error.
    if (order == null) {
        CoreProminentNoticeManager.showError(context.getString(R.string.pos_failed_to_recall_order_try_again))
        return false
    }

    // This runs in the caller's context, not on IO, and before the success notice.
    onRetrieved(order)
    CoreProminentNoticeManager.showSuccess(context.getString(R.string.pos_order_retrieved))
    return true
}
