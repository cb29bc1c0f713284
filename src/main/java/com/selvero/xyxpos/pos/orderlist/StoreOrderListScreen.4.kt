package com.selvero.xyxpos.pos.orderlist

import android.content.Context
import android.os.Bundle
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.corebase.R
import com.selvero.xyxpos.pos.order.OrderWorkflowStage
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.RouterConfig
import kotlinx.coroutines.CoroutineScope

internal fun onStoreOrderFilterConfirm(
    context: Context,
    filterState: MutableState<StoreOrderFilterUiState>,
    queryState: MutableState<String?>,
    appliedFilterState: MutableState<StoreOrderFilterUiState>,
    filterIndexState: MutableState<StoreOrderFilterIndex?>,
    retryCountState: MutableIntState,
    loadingState: MutableState<Boolean>
) {
    val draftFilter = filterState.value
    // An invalid date range leaves the query and applied filter unchanged.
    if (!validateStoreOrderDateRange(context, draftFilter.dateRangeText)) {
        return
    }
    queryState.value = null
    val reloadAfterConfirm = draftFilter == appliedFilterState.value
    appliedFilterState.value = draftFilter
    // Filters that need an index trigger a reload of it when none is loaded yet.
    if (requiresStoreOrderFilterIndex(draftFilter) &&
        filterIndexState.value == null
    ) {
        retryCountState.intValue += 1
    }
    loadingState.value = false
}

internal fun onStoreOrderOperationConfirm(
    shopId: Long?,
    coordinator: StoreOrderOperationCoordinator,
    context: Context,
    target: StoreOrderOperationTarget,
    scope: CoroutineScope,
    callback: StoreOrderAppCallback,
    presentationState: MutableState<StoreOrderRefundDialogPresentation>,
    submittingState: MutableState<Boolean>,
    reason: String,
    notifyCustomer: Boolean,
    refundDeposit: Boolean,
    forceCancel: Boolean
) {
    val presentation = presentationState.value
    // A repeated confirm while a submission is in flight is dropped without clearing the dialog.
    if (presentation.submitting) return
    // The shop token and shop id are re-checked at confirm time. If the shop switched since the
    // dialog opened or another operation is active, the dialog is cleared instead of submitting.
    if (!presentation.canSubmit(ShopDataScope.captureTokenOrNull()) ||
        shopId != ShopDataScope.currentShopIdOrNull() ||
        coordinator.activeTarget() != null
    ) {
        presentationState.value = presentation.clear()
        CoreProminentNoticeManager.showError(
            context.getString(
                if (coordinator.activeTarget() != null) {
                    R.string.core_action_operation_busy
                } else {
                    R.string.core_action_order_changed
                }
            )
        )
        return
    }

    presentationState.value = presentation.startSubmitting(target)
    submittingState.value = true
    // The token is read from the presentation after startSubmitting, not from the captured copy.
    val operationToken = requireNotNull(presentationState.value.shopToken)
    val started = submitStoreOrderOperation(
        scope = scope,
        target = target,
        coordinator = coordinator,
        operationToken = operationToken,
        cancelReason = reason,
        cancelAgreement = !notifyCustomer,
        refundDeposit = refundDeposit,
        forceCancel = forceCancel,
        callback = callback,
        onFinished = {
            onStoreOrderOperationFinished(
                target = target,
                submittingState = submittingState,
                presentationState = presentationState
            )
        }
    )
    // When submission did not start, the flags are reset here and the attempt is recorded as
    // unsuccessful.
    if (!started) {
        submittingState.value = false
        presentationState.value = presentationState.value.finishSubmitting(target, success = false)
    }
}

internal fun onStoreOrderOperationFinished(
    target: StoreOrderOperationTarget,
    submittingState: MutableState<Boolean>,
    presentationState: MutableState<StoreOrderRefundDialogPresentation>
) {
    submittingState.value = false
    presentationState.value = presentationState.value.finishSubmitting(target, success = false)
}

internal fun onStoreOrderCheckoutOpen(
    context: Context,
    target: StoreOrderOperationTarget,
    operationTargetState: MutableState<StoreOrderOperationTarget?>,
    uiState: State<StoreOrderListUiState>
) {
    // The operation target is cleared before navigating so its dialog does not stay open.
    operationTargetState.value = null
    openStoreOrderDetail(
        context = context,
        orderId = target.orderId,
        title = uiState.value.selectedOrder?.title.orEmpty(),
        workflowStage = OrderWorkflowStage.CHECKOUT
    )
}

internal fun onStoreOrderOperationRequest(
    scope: CoroutineScope,
    submittingState: MutableState<Boolean>,
    context: Context,
    target: StoreOrderOperationTarget,
    coordinator: StoreOrderOperationCoordinator,
    callback: StoreOrderAppCallback,
    presentationState: MutableState<StoreOrderRefundDialogPresentation>,
    operationState: MutableState<StoreOrderFilterUiState>,
    targetState: MutableState<StoreOrderOperationTarget?>,
    reason: String,
    notifyCustomer: Boolean,
    refundDeposit: Boolean
) {
    // Only one choices fetch may run at a time; the flag is set before launching so rapid taps
    // cannot start a second one.
    if (submittingState.value) {
        return
    }
    submittingState.value = true
    scope.launchIsolated {
        try {
            val choices = fetchStoreOrderOperationChoices(
                context = context,
                reason = reason,
                notifyCustomer = notifyCustomer,
                target = target,
                coordinator = coordinator,
                refundDeposit = refundDeposit,
                callback = callback
            ) ?: return@launchIsolated
            presentationState.value = presentationState.value.openChoices(
                target = target,
                shopToken = ShopDataScope.captureTokenOrNull(),
                choices = choices
            )
        } catch (throwable: Throwable) {
            cancelStoreOrderOperationOnVisibleFailure(
                target = target,
                coordinator = coordinator,
                callback = callback,
                presentationState = presentationState
            )
            operationState.value = operationState.value.copy(errorMessage = throwable.orShopContextMessage(context))
        } finally {
            // The submitting flag is released only when no target remains selected or a failure is
            // shown; otherwise it stays true while the choices dialog is open, so further requests
            // are still ignored.
            if (targetState.value == null || presentationState.value.failure != null) {
                submittingState.value = false
            }
        }
    }
}

private fun openStoreOrderDetail(
    context: Context,
    orderId: Long,
    title: String,
    workflowStage: OrderWorkflowStage
) {
    JumpCenter.jump(
        context = context,
        uri = RouterConfig.orderActivityUri(),
        bundle = Bundle().apply {
            putLong("extra_order_id", orderId)
            putString("extra_table_name", title)
            putString("extra_page_module", "ORDER_DETAIL")
            putString("extra_workflow_stage", workflowStage.name)
        }
    )
}
