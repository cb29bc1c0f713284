package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperation
import com.selvero.xyxpos.core.ui.authorization.authorizedCallbackBy
import com.selvero.xyxpos.core.ui.authorization.authorizedOperationEntry
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderOperationDialogType
import com.selvero.xyxpos.pos.bean.order.OrderOperationDialogUiState
import com.hjq.toast.Toaster
import kotlinx.coroutines.CoroutineScope

// Action rail of the order detail page: routes each order action to its flow,
// behind authorization where the action requires it.
@Composable
private fun orderDetailPageContentBodyLambda215Rail(
        params: OrderDetailPageParams,
        isLoading: Boolean,
        remarkEntryOperation: CoreAuthorizedOperation,
        splitEntryOperation: CoreAuthorizedOperation,
        orderId: Long?,
        moveTableOperation: CoreAuthorizedOperation,
        coroutineScope: CoroutineScope,
        context: Context,
        remarkOperation: CoreAuthorizedOperation,
        splitOrderOperation: CoreAuthorizedOperation,
        orderSettlementDialogState: OrderSettlementDialogState,
        onOpenCashDrawer: () -> Unit,
        lastEntryOperation: CoreAuthorizedOperation,
        statusText: MutableState<String>,
        editMode: MutableState<OrderActionEditMode>,
        remarkDialogVisible: MutableState<Boolean>,
        splitDialogVisible: MutableState<Boolean>,
        moveTableDialogVisibleBoolState: MutableState<Boolean>,
        moveTableDialogResultState: MutableState<Boolean>,
        orderRemarkDialogVisible: MutableState<Boolean>,
        splitOrderDialogVisible: MutableState<Boolean>,
        voidOrderSubmitting: MutableState<Boolean>,
        voidOrderErrorVisible: MutableState<Boolean>,
        lastEntryDialogVisibleFlag: MutableState<Boolean>,
) {
        val statusTextValue = statusText.value
        val printingEnabled = params.printingEnabled
        val hasDesk = params.deskId != null
        val isEditSubmitted = editMode.value == OrderActionEditMode.EDIT_SUBMITTED
        // Actions count as current only while the workflow enables them and no add-dish request is
        // pending.
        val isCurrentRound = params.workflowUiState.orderDetailActionsEnabled && !params.addDishRequesting

        val isLoading = !isLoading
        // There are no remember keys, so this block always writes to the remarkDialogVisible
        // holder it captured first. The other keyless blocks below follow the same rule.
        val openRemarkDialog = remember { { remarkDialogVisible.value = true } }
        val remarkAction =  authorizedOperationEntry(remarkEntryOperation, openRemarkDialog)
        val openSplitDialogBlock = remember { { splitDialogVisible.value = true } }
        val splitAction =  authorizedOperationEntry(splitEntryOperation, openSplitDialogBlock)
        // Actions that authorize through their own operation need no permission code here
        val permissionCodeOf = remember {
            { action: OrderDetailAction ->
                when (action) {
                    OrderDetailAction.SPLIT_ORDER,
                    OrderDetailAction.ORDER_REMARK,
                    OrderDetailAction.MOVE_TABLE -> null
                    else -> action.permissionCode
                }
            }
        }
        // The MutableState holders are not keys here, so the lambda keeps the holders it captured
        // when it was first built. They must stay the same instances for as long as this
        // composable is shown. The keys listed cause a rebuild when any of them changes.
        val onActionSelected: (OrderDetailAction) -> Unit =
                remember(
                        moveTableOperation,
                        coroutineScope,
                        orderId,
                        context,
                        params,
                        remarkOperation,
                        splitOrderOperation,
                        orderSettlementDialogState,
                        onOpenCashDrawer,
                ) {
                        { action: OrderDetailAction ->
                                when (action) {
                                        OrderDetailAction.MOVE_TABLE ->
                                                moveTableOperation.begin {
                                                        coroutineScope.launchIsolated {
                                                                // Hidden first so the result of an earlier move is
                                                                // not shown while this one runs, or when the order
                                                                // id is missing.
                                                                moveTableDialogVisibleBoolState.value = false
                                                                if (orderId == null) {
                                                                        Toaster.show(context.getString(R.string.pos_order_move_table_order_missing))
                                                                } else {
                                                                        // A failure is caught here instead of ending the
                                                                        // launched block. The dialog is then reopened with a
                                                                        // false result.
                                                                        runCatching { params.onMoveOrderTable(orderId, null) }
                                                                                .onSuccess {
                                                                                        moveTableDialogResultState.value = true
                                                                                        moveTableDialogVisibleBoolState.value = true
                                                                                }
                                                                                .onFailure { err ->
                                                                                        moveTableDialogResultState.value = false
                                                                                        // The dialog state is set before toastOnceOrRethrow
                                                                                        // runs, so it is already updated even if that call
                                                                                        // throws.
                                                                                        moveTableDialogVisibleBoolState.value = true
                                                                                        err.toastOnceOrRethrow()
                                                                                }
                                                                }
                                                        }
                                                }
                                        OrderDetailAction.ORDER_REMARK ->
                                                remarkOperation.begin {
                                                        orderRemarkDialogVisible.value = true
                                                }
                                        OrderDetailAction.SPLIT_ORDER ->
                                                splitOrderOperation.begin {
                                                        coroutineScope.launchIsolated {
                                                                // Cleared first so a missing order never leaves a
                                                                // split dialog open from an earlier attempt.
                                                                splitOrderDialogVisible.value = false
                                                                if (orderId == null) {
                                                                        Toaster.show(context.getString(R.string.pos_order_split_order_missing))
                                                                } else {
                                                                        splitOrderDialogVisible.value = true
                                                                }
                                                        }
                                                }
                                        // REPRINT, VOID_ORDER and RUSH do not call begin. They are
                                        // gated only by the permission code check in
                                        // authorizedCallbackBy.
                                        OrderDetailAction.REPRINT ->
                                                if (orderId == null) {
                                                        Toaster.show(context.getString(R.string.pos_no_orders_to_reprint))
                                                } else {
                                                        orderSettlementDialogState.setOperationDialogState(OrderOperationDialogUiState(OrderOperationDialogType.REPRINT))
                                                }
                                        // With no order id, the void is never sent. A prominent
                                        // error notice reports that the local status is unchanged.
                                        OrderDetailAction.VOID_ORDER ->
                                                if (orderId == null) {
                                                        CoreProminentNoticeManager.showError(
                                                                context.getString(R.string.pos_void_failed_reason,
                                                                        context.getString(R.string.pos_status_update_failed_local_status_unchanged))
                                                        )
                                                } else {
                                                        // voidOrderBlock gets the submitting and error
                                                        // holders so it can report progress and failure to
                                                        // the rail's dialogs.
                                                        coroutineScope.launchIsolated(block = voidOrderBlock(orderId, context, voidOrderSubmitting, voidOrderErrorVisible))
                                                }
                                        // This is the only action that does not check orderId, so
                                        // it works with no order loaded.
                                        OrderDetailAction.OPEN_CASH_DRAWER -> onOpenCashDrawer()
                                        OrderDetailAction.RUSH -> {
                                                // With no order id, the rush is reported as failed
                                                // instead of opening the rush dialog.
                                                if (orderId == null) {
                                                        CoreProminentNoticeManager.showError(
                                                                        context.getString(
                                                                                R.string.pos_rush_failed_reason,
                                                                                context.getString(R.string.pos_rush_failed),
                                                                        )
                                                        )
                                                } else {
                                                        orderSettlementDialogState.setOperationDialogState(OrderOperationDialogUiState(OrderOperationDialogType.RUSH))
                                                }
                                        }
                                }
                        }
                }
        // Every action except SPLIT_ORDER, ORDER_REMARK and MOVE_TABLE is passed here with its own
        // permissionCode. Those three get null and authorize through begin on their own operation
        // instead.
        val authorizedOnActionSelected = authorizedCallbackBy(orderId, permissionCodeOf, onActionSelected)
        val lastEntryOperationBlock = remember {
            { lastEntryDialogVisibleFlag.value = true }
        }
        val lastEntryAction = authorizedOperationEntry(lastEntryOperation, lastEntryOperationBlock)

        // The arguments are positional, so their order must match the parameter order of
        // OrderDetailActionRail. The rail is 149 sdp wide and fills the available height.
        OrderDetailActionRail(
                statusTextValue,
                printingEnabled,
                hasDesk,
                isEditSubmitted,
                isCurrentRound,
                isLoading,
                remarkAction,
                splitAction,
                authorizedOnActionSelected,
                lastEntryAction,
                modifier = Modifier.width(sdp(149)).fillMaxHeight(),
        )
}
