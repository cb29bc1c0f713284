package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.pos.bean.order.OrderPageUiState
import com.selvero.xyxpos.pos.dialog.FullOrderRemarkDialog
import com.selvero.xyxpos.pos.dialog.QuickOrderMemberSelectDialog
import com.selvero.xyxpos.pos.dialog.WaiterSelectDialog
import com.selvero.xyxpos.pos.dialog.WaiterStaffItemUiState
import kotlinx.coroutines.CoroutineScope

/**
 * Order-info dialogs of the order detail page: picking the member for a member payment, binding a
 * member to the order, choosing the waiter and editing the whole-order remark. Each writes the
 * change to the order and mirrors it into the page's local state.
 */

/**
 * Member choice for a member payment. The choice is saved to the order before the payment dialog
 * uses it; while the save runs, the dialog ignores further picks and cannot be dismissed.
 */
@Composable
internal fun MemberSelectDialogContent(
    currentOrderId: Long?,
    params: OrderDetailPageParams,
    context: Context,
    scope: CoroutineScope,
    selectedMemberId: MutableState<Long?>,
    selectedMemberName: MutableState<String>,
    submitting: MutableState<Boolean>,
    dialogVisible: MutableState<Boolean>,
) {
    QuickOrderMemberSelectDialog(
        selectedMemberId = selectedMemberId.value,
        onDismiss = { if (!submitting.value) dialogVisible.value = false },
        onSelect = { member ->
            if (!submitting.value) {
                scope.launchIsolated {
                    saveOrderMemberSelection(
                        memberPaymentSelecting = submitting,
                        memberSelectionOrderId = currentOrderId,
                        params = params,
                        selectedMemberId = member?.id,
                        selectedMemberText = member?.toOrderMemberDisplayText(),
                        runtimeMemberId = selectedMemberId,
                        runtimeMemberTitle = selectedMemberName,
                        memberPaymentSelectDialogVisible = dialogVisible,
                        context = context,
                    )
                }
            }
        },
    )
}

/**
 * Binds a member to the order (or clears it when none is picked). Without an order nothing is
 * written and the dialog just closes.
 */
@Composable
internal fun MemberBindDialogContent(
    currentOrderId: Long?,
    context: Context,
    scope: CoroutineScope,
    params: OrderDetailPageParams,
    selectedMemberId: MutableState<Long?>,
    selectedMemberName: MutableState<String>,
    submitting: MutableState<Boolean>,
    dialogVisible: MutableState<Boolean>,
) {
    QuickOrderMemberSelectDialog(
        selectedMemberId = selectedMemberId.value,
        onDismiss = { if (!submitting.value) dialogVisible.value = false },
        onSelect = { member ->
            val orderId = currentOrderId
            when {
                submitting.value -> Unit
                orderId == null -> dialogVisible.value = false
                else -> {
                    submitting.value = true
                    scope.launchIsolated {
                        saveOrderMemberAction(
                            context = context,
                            orderId = orderId,
                            selectedMemberId = member?.id,
                            params = params,
                            selectedMemberText = member?.toOrderMemberDisplayText(),
                            runtimeMemberId = selectedMemberId,
                            runtimeMemberTitle = selectedMemberName,
                            showMemberDialog = dialogVisible,
                            memberSelecting = submitting,
                        )
                    }
                }
            }
        },
    )
}

/**
 * Waiter choice among the staff accounts that can log in on this device.
 */
@Composable
internal fun WaiterDialogContent(
    currentOrderId: Long?,
    params: OrderDetailPageParams,
    serviceStaffId: MutableState<Long?>,
    waiterName: MutableState<String>,
    dialogVisible: MutableState<Boolean>,
) {
    val staffItems: List<WaiterStaffItemUiState> = remember {
        PosStaffSession.getLoginStaffAccounts().toWaiterStaffItems()
    }
    val onSelect: suspend (WaiterStaffItemUiState) -> Boolean = remember(currentOrderId, params) {
        val select = OrderDetailWaiterStaffSelected(currentOrderId, params, serviceStaffId, waiterName)
        val action: suspend (WaiterStaffItemUiState) -> Boolean = { item ->
            select(item).also { selected -> if (selected) dialogVisible.value = false }
        }
        action
    }
    WaiterSelectDialog(
        staffList = staffItems,
        currentStaffName = waiterName.value,
        onDismiss = { dialogVisible.value = false },
        onSelect = onSelect,
        submissionContext = "orderId=$currentOrderId deskId=${params.deskId}",
    )
}

/**
 * Whole-order remark editing; the dialog closes once the remark is saved.
 */
@Composable
internal fun OrderRemarkDialogContent(
    pageState: OrderPageUiState,
    currentOrderId: Long?,
    params: OrderDetailPageParams,
    context: Context,
    dialogVisible: MutableState<Boolean>,
) {
    val onConfirm: suspend (String) -> Boolean = remember(currentOrderId, params, context) {
        val submit = OrderDetailRemarkSubmit(currentOrderId, params, context)
        val action: suspend (String) -> Boolean = { remark ->
            submit(remark).also { saved -> if (saved) dialogVisible.value = false }
        }
        action
    }
    FullOrderRemarkDialog(
        currentRemark = pageState.orderRemarkText,
        onDismiss = { dialogVisible.value = false },
        onConfirm = onConfirm,
        submissionContext = "orderId=$currentOrderId deskId=${params.deskId}",
    )
}
