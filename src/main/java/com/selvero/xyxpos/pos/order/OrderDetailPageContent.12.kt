package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.ui.authorization.authorizedSuspendingAction
import com.selvero.xyxpos.core.ui.authorization.authorizedSuspendingConfirmation
import com.selvero.xyxpos.core.ui.authorization.authorizedCallback3
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderMoveDeskUiState
import com.selvero.xyxpos.pos.bean.order.OrderOperationDialogType
import com.selvero.xyxpos.pos.bean.order.OrderOperationDialogUiState
import com.selvero.xyxpos.pos.dialog.DishRemarkDialog
import com.selvero.xyxpos.pos.dialog.DishReturnOptions
import com.selvero.xyxpos.pos.dialog.OrderChangeDialog
import com.selvero.xyxpos.pos.dialog.OrderDinerNumberDialog
import com.selvero.xyxpos.pos.dialog.OrderMoveDeskDialog
import com.selvero.xyxpos.pos.dialog.OrderOperationConfirmDialog
import com.selvero.xyxpos.pos.dialog.OrderReprintSelectionDialog
import com.selvero.xyxpos.pos.dialog.RefundDishDialog
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope

@Composable
private fun DinerNumberDialogSection(
    activeOrderId: Long?,
    params: OrderDetailPageParams,
    context: Context,
    dinerNumber: MutableState<Int>,
    shouldShowDinerDialog: MutableState<Boolean>,
) {
    // The key combines the order and the desk, so the dialog can tell when either one changes.
    val dialogKey = "orderId=$activeOrderId deskId=${params.deskId}"
    // The dialog never starts below one diner. For example, a stored 0 shows as 1.
    val initialDinerNumber = dinerNumber.value.coerceAtLeast(1)
    val updateDinerNumber = remember(activeOrderId, context, dinerNumber, params) {
        updateDinerNumberAction(activeOrderId, context, params, dinerNumber)
    }
    val confirmDinerNumber = authorizedSuspendingConfirmation(
        "pos_tableOrder_editOrderInfo",
        activeOrderId,
        updateDinerNumber,
    )
    // remember has no keys here, so the closure keeps the state holder from the first composition.
    val closeDinerDialog = remember { { shouldShowDinerDialog.value = false } }
    OrderDinerNumberDialog(initialDinerNumber, closeDinerDialog, confirmDinerNumber, dialogKey)
}
@Composable
private fun MoveDeskDialogSection(
    activeOrderId: Long?,
    params: OrderDetailPageParams,
    context: Context,
    moveDeskOptions: MutableState<List<OrderMoveDeskUiState>>,
    shouldShowDeskMoveDialog: MutableState<Boolean>,
) {
    val deskOptions = moveDeskOptions.value
    // The key includes the source desk, so moving the same order from a different desk yields a
    // different key.
    val dialogKey = "orderId=$activeOrderId sourceDeskId=${params.deskId}"
    // Authorization covers both the order and the desk it is moved from.
    val authorizationSubject = activeOrderId to params.deskId
    val moveDesk = remember(activeOrderId, context, params) {
        moveDeskAction(activeOrderId, context, params)
    }
    val confirmMoveDesk = authorizedSuspendingConfirmation(
        "pos_tableOrder_moveDesk",
        authorizationSubject,
        moveDesk,
    )
    val closeMoveDeskDialog = remember { { shouldShowDeskMoveDialog.value = false } }
    OrderMoveDeskDialog(deskOptions, closeMoveDeskDialog, confirmMoveDesk, dialogKey)
}
// Picking the active order reloads it; any other order is opened as a split order.
private fun handleSplitOrderSelection(
    activeOrderId: Long?,
    params: OrderDetailPageParams,
    shouldShowSplitOrderDialog: MutableState<Boolean>,
    targetOrderId: Long,
) {
    // The dialog closes before either callback runs, on both branches.
    shouldShowSplitOrderDialog.value = false
    // A null active order can never equal the target, so the selection is always treated as a
    // split order.
    if (activeOrderId == null || targetOrderId != activeOrderId) {
        params.onSplitOrderSelected?.invoke(targetOrderId)
    } else {
        params.onOrderChanged?.invoke(targetOrderId)
    }
}
private fun onSettleRequested(
    params: OrderDetailPageParams,
    shouldShowSettleDialog: MutableState<Boolean>,
    pendingSettleOrderId: MutableState<Long?>,
) {
    shouldShowSettleDialog.value = false
    // The pending settle id is cleared before the settle request, so nothing stale is left if the
    // callback opens a new flow.
    pendingSettleOrderId.value = null
    params.onRequestSettle?.invoke()
}
private fun onCancellationConfirmed(
    params: OrderDetailPageParams,
    activeOrderId: Long?,
    sessionScope: CoroutineScope,
    isCancelling: MutableState<Boolean>,
    shopScope: ShopDataScopeToken,
    context: Context,
    canCreateSplit: Boolean,
    workspaceState: MutableState<OrderDetailWorkspaceState?>,
    paymentFlowState: MutableState<OrderPaymentFlowState?>,
    reason: String,
    isSplitCreatedOrder: Boolean,
    preferFullOrderCancellation: Boolean,
) {
    // This guard makes repeat confirms a no-op while a cancellation is in flight. The flag is set
    // and the caller is told the cancellation is pending (true) before the work starts.
    // cancelOrderAction receives the same isCancelling state.
    if (isCancelling.value) return
    isCancelling.value = true
    params.onLocalCancellationChanged?.invoke(activeOrderId, true)
    sessionScope.launchIsolated {
        cancelOrderAction(
            activeOrderId,
            shopScope,
            context,
            params,
            reason,
            isSplitCreatedOrder,
            canCreateSplit,
            preferFullOrderCancellation,
            workspaceState,
            paymentFlowState,
            isCancelling,
        )
    }
}
@Composable
private fun DishRemarkDialogSection(
    activeOrderId: Long?,
    targetDetailId: Long?,
    targetDishId: Long?,
    activeDeskId: Long?,
    targetDishName: String?,
    params: OrderDetailPageParams,
    shouldShowRemarkDialog: MutableState<Boolean>,
) {
    val editRemarkAction = remember(targetDetailId, targetDishId, activeDeskId) {
        editGoodsAction(targetDetailId, targetDishId, activeDeskId)
    }
    val savedRemarkAction = authorizedSuspendingAction(
        "pos_tableOrder_editOrderInfo",
        activeOrderId,
        editRemarkAction,
    )
    val closeRemarkDialog = remember { { shouldShowRemarkDialog.value = false } }
    // The remark is forwarded only when a detail row is targeted. The dialog closes whether or not
    // it was forwarded.
    val savedRemark = remember(targetDetailId, params) {
        { remark: String ->
            if (targetDetailId != null) {
                params.onOrderGoodsRemarkChanged?.invoke(targetDetailId, remark)
            }
            shouldShowRemarkDialog.value = false
        }
    }
    DishRemarkDialog(
        dishName = targetDishName,
        onClose = closeRemarkDialog,
        onConfirm = savedRemark,
        confirmAction = savedRemarkAction
    )
}
@Composable
private fun RefundDishDialogSection(
    targetDishName: String?,
    maxRefundQuantity: Int,
    activeOrderId: Long?,
    sessionScope: CoroutineScope,
    shopScope: ShopDataScopeToken,
    activeDetailId: Long?,
    targetDishId: Long?,
    context: Context,
    params: OrderDetailPageParams,
    workspaceState: MutableState<OrderDetailWorkspaceState?>,
    paymentFlowState: MutableState<OrderPaymentFlowState?>,
    isRefunding: MutableState<Boolean>,
    shouldShowRefundDialog: MutableState<Boolean>,
    shouldShowRefundSuccessResult: MutableState<Boolean>,
    refundSuccessDishIds: MutableState<List<Long>?>,
    refundSuccessAmountDisplay: MutableState<String?>,
    refundSuccessActualAmountDisplay: MutableState<String?>,
    refundSuccessCurrentAmountDisplay: MutableState<String?>,
    refundSuccessTotalDueDisplay: MutableState<String?>,
    refundSuccessDetailRefundedDisplay: MutableState<Boolean>,
) {
    // Reading the flag here during composition means a change to isRefunding recomposes the
    // dialog, so its loading indicator follows the request.
    val refundingNow = isRefunding.value
    // The lambda is rebuilt only when one of the listed keys changes. The MutableState holders it
    // passes along are read when the lambda runs, not when it is built.
    val dishReturnAction = remember(sessionScope, shopScope, activeDetailId, targetDishId, activeOrderId, context, params, workspaceState, paymentFlowState) {
        { returnCount: Int, note: String, returnOptions: DishReturnOptions ->
            refundAction(
                sessionScope,
                isRefunding,
                context,
                params,
                shopScope,
                activeDetailId,
                targetDishId,
                activeOrderId,
                shouldShowRefundDialog,
                shouldShowRefundSuccessResult,
                refundSuccessDishIds,
                refundSuccessAmountDisplay,
                refundSuccessActualAmountDisplay,
                refundSuccessCurrentAmountDisplay,
                refundSuccessTotalDueDisplay,
                refundSuccessDetailRefundedDisplay,
                workspaceState,
                paymentFlowState,
                returnCount,
                note,
                returnOptions
            )
        }
    }
    val confirmDishReturn = authorizedCallback3(
        "pos_tableOrder_refundDish",
        activeOrderId,
        dishReturnAction,
    )
    // The dialog stays open while a refund is in flight.
    val closeRefundDialog = remember { { if (!isRefunding.value) shouldShowRefundDialog.value = false } }
    RefundDishDialog(
        dishName = targetDishName,
        maxRefundQuantity = maxRefundQuantity,
        onClose = closeRefundDialog,
        onConfirm = confirmDishReturn,
        confirmLoading = refundingNow
    )
}
private fun refundAction(
    sessionScope: CoroutineScope,
    isRefunding: MutableState<Boolean>,
    context: Context,
    params: OrderDetailPageParams,
    shopScope: ShopDataScopeToken,
    activeDetailId: Long?,
    targetDishId: Long?,
    activeOrderId: Long?,
    shouldShowRefundDialog: MutableState<Boolean>,
    shouldShowRefundSuccessResult: MutableState<Boolean>,
    refundSuccessDishIds: MutableState<List<Long>?>,
    refundSuccessAmountDisplay: MutableState<String?>,
    refundSuccessActualAmountDisplay: MutableState<String?>,
    refundSuccessCurrentAmountDisplay: MutableState<String?>,
    refundSuccessTotalDueDisplay: MutableState<String?>,
    refundSuccessDetailRefundedDisplay: MutableState<Boolean>,
    workspaceState: MutableState<OrderDetailWorkspaceState?>,
    paymentFlowState: MutableState<OrderPaymentFlowState?>,
    returnCount: Int,
    note: String,
    returnOptions: DishReturnOptions
) {
    // This guard drops any confirm that arrives while a refund is already running. The flag is set
    // before the coroutine launches, so two taps in quick succession start only one request. The
    // same state object goes to refundDishRequest, and nothing in this function clears it.
    if (isRefunding.value) return@refundAction
    isRefunding.value = true
    sessionScope.launchIsolated {
        refundDishRequest(context,params,shopScope,activeDetailId,returnCount,note,returnOptions,targetDishId,activeOrderId,shouldShowRefundDialog,shouldShowRefundSuccessResult,refundSuccessDishIds,
        refundSuccessAmountDisplay,refundSuccessActualAmountDisplay,refundSuccessCurrentAmountDisplay,refundSuccessTotalDueDisplay,refundSuccessDetailRefundedDisplay,
        workspaceState,paymentFlowState,isRefunding)
    }
}
@Composable
fun OrderOperationDialogHost(
    state: OrderOperationDialogUiState?,
    submitting: Boolean,
    onDismiss: () -> Unit,
    onReprintConfirm: (Boolean, Boolean) -> Unit,
    onRushConfirm: () -> Unit,
    onChangeConfirm: (BigDecimal) -> Unit,
) {
    // A null state shows no dialog. In the other branches, state is known to be non-null because
    // its type is non-null.
    when (state?.type) {
        null -> Unit
        OrderOperationDialogType.REPRINT -> OrderReprintSelectionDialog(
            onDismiss = onDismiss,
            onConfirm = onReprintConfirm,
        )

        OrderOperationDialogType.RUSH -> OrderOperationConfirmDialog(
            title = stringResource(R.string.pos_rush_confirm_title),
            message = stringResource(R.string.pos_rush_confirm_message),
            confirmLabel = stringResource(R.string.pos_confirm_rush),
            onDismiss = onDismiss,
            onConfirm = onRushConfirm,
        )

        // The change amount comes from the dialog state. submitting is passed through so the
        // dialog can show progress.
        OrderOperationDialogType.CHANGE -> OrderChangeDialog(
            amount = state.changeAmount,
            submitting = submitting,
            onDismiss = onDismiss,
            onConfirm = onChangeConfirm,
        )
    }
}
