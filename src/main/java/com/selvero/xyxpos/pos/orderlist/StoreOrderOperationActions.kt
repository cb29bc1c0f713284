package com.selvero.xyxpos.pos.orderlist

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDetailUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListItemUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderRefundDialogUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatus
import com.selvero.xyxpos.pos.order.OrderWorkflowStage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The store-order list's row operations. Refund and cancel claim the coordinator for their target
 * first; the screen then keeps the claim until the list reload succeeds, or releases it when the
 * operation failed.
 */

/**
 * Opens the order page at checkout for the row. A settled order opens on its settled state, from
 * where its payments can be revised.
 */
internal fun StoreOrderOperationCoordinator.reCheckout(
    context: Context,
    shopToken: ShopDataScopeToken?,
    shopId: Long?,
    item: StoreOrderListItemUiState,
    detail: StoreOrderDetailUiState?,
) {
    // Nothing opens while another operation runs or after the shop changed.
    if (activeTarget() != null) {
        CoreProminentNoticeManager.showError(context.getString(R.string.core_action_operation_busy))
        return
    }
    if (shopToken == null || shopId == null || !ShopDataScope.isCurrentToken(shopToken)) return
    openStoreOrderDetail(
        context = context,
        orderId = item.id,
        title = detail?.title ?: item.title,
        workflowStage = OrderWorkflowStage.CHECKOUT
    )
}

/**
 * Builds the refund dialog for a settled row. The loaded detail's refund lines are used when the
 * row's detail is shown; otherwise the detail is loaded. A row that cannot be refunded, or a shop
 * that changed, gives a closed dialog.
 */
internal suspend fun StoreOrderOperationCoordinator.openRefund(
    context: Context,
    shopToken: ShopDataScopeToken?,
    shopId: Long?,
    item: StoreOrderListItemUiState,
    detail: StoreOrderDetailUiState?,
): StoreOrderRefundDialogPresentation {
    val target = item.freezeStoreOrderOperationTarget()
        ?.takeIf { it.status == StoreOrderStatus.SETTLE }
        ?: return StoreOrderRefundDialogPresentation()
    if (activeTarget() != null) {
        CoreProminentNoticeManager.showError(context.getString(R.string.core_action_operation_busy))
        return StoreOrderRefundDialogPresentation()
    }
    if (shopToken == null || shopId == null || !ShopDataScope.isCurrentToken(shopToken)) {
        return StoreOrderRefundDialogPresentation()
    }
    val refundState = try {
        detail?.refundDialogState
            ?: loadStoreOrderDetailUiState(item.id)?.refundDialogState
            ?: StoreOrderRefundDialogUiState(target.amountText)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        CoreLogger.e("StoreOrderList", "店内订单退款明细加载失败 orderId=${item.id}", error)
        StoreOrderRefundDialogUiState(target.amountText)
    }
    // The shop may have changed while the detail loaded.
    if (!ShopDataScope.isCurrentToken(shopToken)) return StoreOrderRefundDialogPresentation()
    return StoreOrderRefundDialogPresentation().show(target, shopToken, refundState)
}

/**
 * Queues the customer receipt of the order, unless the shop changed since the list was shown.
 */
internal suspend fun StoreOrderOperationCoordinator.printReceipt(
    context: Context,
    shopToken: ShopDataScopeToken?,
    shopId: Long?,
    orderId: Long,
) {
    if (shopToken == null || shopId == null || !ShopDataScope.isCurrentToken(shopToken)) return
    printStoreOrderReceipt(context, orderId)
}

/**
 * Refunds a settled order. "Waste all items" keeps the stock written off; otherwise the items
 * return to stock. Returns whether the refund succeeded; the claim on the target stays with the
 * caller.
 */
internal suspend fun StoreOrderOperationCoordinator.refund(
    context: Context,
    shopId: Long?,
    target: StoreOrderOperationTarget,
    reason: String,
    wasteAllItems: Boolean,
    printGuestTicket: Boolean,
    printKitchenTicket: Boolean,
): Boolean = runClaimedOperation(
    context = context,
    shopId = shopId,
    target = target,
    successText = R.string.pos_ui_refunded,
    failureText = R.string.pos_ui_refund_failed,
) {
    OrderUtil.refundCompletedOrder(
        orderId = target.orderId,
        reason = reason,
        returnInventory = !wasteAllItems,
        printGuestTicket = printGuestTicket,
        printKitchenTicket = printKitchenTicket,
    )
}

/**
 * Cancels an unsettled order. An order with a completed payment is refused with the payment
 * notice; it has to be refunded through checkout first.
 */
internal suspend fun StoreOrderOperationCoordinator.cancel(
    context: Context,
    shopId: Long?,
    target: StoreOrderOperationTarget,
    reason: String,
    restoreStock: Boolean,
    printKitchenTicket: Boolean,
): Boolean = runClaimedOperation(
    context = context,
    shopId = shopId,
    target = target,
    successText = R.string.pos_ui_order_canceled,
    failureText = R.string.pos_quick_order_cancel_failed,
) {
    if (OrderUtil.loadCompletedPaymentLines(target.orderId).isNotEmpty()) {
        CoreProminentNoticeManager.showError(context.getString(R.string.pos_action_cancel_has_payment))
        false
    } else {
        OrderUtil.cancelOrder(
            orderId = target.orderId,
            reason = reason,
            returnInventory = restoreStock,
            printGuestTicket = false,
            printKitchenTicket = printKitchenTicket,
        )
    }
}

private suspend fun StoreOrderOperationCoordinator.runClaimedOperation(
    context: Context,
    shopId: Long?,
    target: StoreOrderOperationTarget,
    successText: Int,
    failureText: Int,
    operation: suspend () -> Boolean,
): Boolean {
    if (!tryStart(target)) {
        CoreProminentNoticeManager.showError(context.getString(R.string.core_action_operation_busy))
        return false
    }
    val succeeded = try {
        if (shopId == null) error("店铺未绑定")
        ShopDataScope.requireUnchanged(shopId)
        withContext(Dispatchers.IO) { operation() }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        CoreLogger.e("StoreOrderList", "店内订单操作失败 orderId=${target.orderId} type=${target.operationType}", error)
        CoreProminentNoticeManager.showError(
            error.requestFailureTextOrNull()?.resolve(context) ?: context.getString(failureText)
        )
        return false
    }
    if (succeeded) {
        CoreProminentNoticeManager.showSuccess(context.getString(successText))
    }
    return succeeded
}
