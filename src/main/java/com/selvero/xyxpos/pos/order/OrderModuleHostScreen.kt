package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.Snapshot
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderPageUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderOpenDeskInfoUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderPageUiState
import java.util.concurrent.CancellationException

/**
 * Re-checks an add-dish request against the current order, desk, source and shop before switching,
 * and stops with an error notice when the order cannot take more dishes.
 */
private suspend fun validateAndTransitionToAddDish(
    context: Context,
    pendingOrderId: MutableState<Long?>,
    pendingDeskId: MutableState<Long?>,
    deskId: MutableState<Long?>,
    pendingSourceState: MutableState<String>,
    sourceState: MutableState<String>,
    pendingShopId: MutableState<Long?>,
    stage: OrderWorkflowStage,
    targetOrderId: MutableState<Long?>,
    workflowState: State<OrderWorkflowUiState>,
    requestedOrderId: MutableState<Long?>,
    requestedDeskId: MutableState<Long?>,
    pendingStage: MutableState<OrderWorkflowStage>,
    pendingRequestId: MutableState<Long?>,
    targetStageState: MutableState<OrderWorkflowStage?>,
    orderId: Long,
    source: String
) {
    val pendingOrder = readOrderId(pendingOrderId)
    // A pending request that no longer matches the current order, desk, source or shop skips the
    // re-check and goes to the transition without the confirmed flag.
    if (pendingOrder != orderId ||
        readPendingDeskId(pendingDeskId) != readDeskId(deskId) ||
        readPendingSource(pendingSourceState) != readSource(sourceState) ||
        readPendingShopId(pendingShopId) != ShopDataScope.currentShopIdOrNull()
    ) {
        transitionToAddDishIfCurrent(
            stage,
            pendingOrderId,
            pendingDeskId,
            deskId,
            pendingSourceState,
            sourceState,
            pendingShopId,
            targetOrderId,
            workflowState,
            requestedOrderId,
            requestedDeskId,
            pendingStage,
            pendingRequestId,
            targetStageState,
            orderId,
            source
        )
        return
    }
    // Cancellation is passed on; any other failure is kept for logging below.
    val canAddDishResult = try {
        Result.success(OrderUtil.canAddDishes(orderId))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        Result.failure(error)
    }
    canAddDishResult.exceptionOrNull()?.let { error ->
        CoreLogger.e("OrderModule", "切换加菜前复核失败 orderId=$orderId", error)
    }
    val canAddDishes = canAddDishResult.getOrNull()
    // Null means the check threw and false means it refused; both drop the pending request so it
    // is not retried on its own.
    if (canAddDishes != true) {
        clearPendingAddDishRequest(
            pendingOrderId,
            pendingDeskId,
            pendingSourceState,
            pendingShopId,
            requestedOrderId
        )
        CoreProminentNoticeManager.showError(
            context.getString(
                if (canAddDishes == false) {
                    // Only an explicit false shows the paying message; a failed check asks the
                    // user to try again.
                    CoreR.string.core_paying
                } else {
                    R.string.pos_failed_to_add_items_try_again
                }
            )
        )
        return
    }
    // The trailing true marks that the re-check has just passed.
    transitionToAddDishIfCurrent(
        stage,
        pendingOrderId,
        pendingDeskId,
        deskId,
        pendingSourceState,
        sourceState,
        pendingShopId,
        targetOrderId,
        workflowState,
        requestedOrderId,
        requestedDeskId,
        pendingStage,
        pendingRequestId,
        targetStageState,
        orderId,
        source,
        true
    )
}

private fun requestWorkflowAfterOrderSnapshot(
    stage: OrderWorkflowStage,
    onRequest: ((Long, String, OrderWorkflowStage) -> Unit)?,
    onOpenDeskInfo: ((StartOrderOpenDeskInfoUiState) -> Unit)?,
    pendingOrderId: MutableState<Long?>,
    pendingDeskId: MutableState<Long?>,
    pendingSource: MutableState<String>,
    pendingShopId: MutableState<Long?>,
    requestedOrderId: MutableState<Long?>,
    flowTrace: MutableState<CoreFlowTrace?>,
    targetOrderId: MutableState<Long?>,
    deskId: MutableState<Long?>,
    pendingStage: MutableState<OrderWorkflowStage>,
    sourceState: MutableState<String>,
    orderPage: MutableState<OrderPageUiState>,
    dishFlag: MutableState<Boolean>,
    pageFlag: MutableState<Boolean>,
    openDeskInfoState: MutableState<StartOrderOpenDeskInfoUiState>,
    startOrderPage: MutableState<StartOrderPageUiState>,
    resolvedOrderId: MutableState<Long?>,
    resolvedStage: MutableState<OrderWorkflowStage?>,
    hasOpenDesk: State<Boolean>,
    committedOrderId: MutableState<Long?>,
    committedDeskId: MutableState<Long?>,
    indexA: MutableState<Int>,
    indexB: MutableState<Int>,
    indexC: MutableState<Int>,
    counter: MutableState<Int>,
    orderId: Long?,
    targetStage: OrderWorkflowStage,
    source: String,
    orderPageSnapshot: OrderPageUiState? = null
) {
    // Starting any workflow request drops a pending add-dish request first, so an older one cannot
    // switch the page later.
    clearPendingAddDishRequest(
        pendingOrderId,
        pendingDeskId,
        pendingSource,
        pendingShopId,
        requestedOrderId
    )
    CoreFlowTrace.current()?.let { trace ->
        setFlowTrace(flowTrace, trace)
        trace.event("page.workflow_requested", "orderId=$orderId source=$source target=$targetStage")
    }
    // A null orderId falls back to the current target order; if both are null, only the requested
    // stage is recorded.
    val nextOrderId = orderId ?: readTargetOrderId(targetOrderId)
    CoreLogger.perf(
        "OrderWorkflowTrace",
        "order_workflow_request source=$source deskId=${readDeskId(deskId)} inputOrderId=$orderId " +
            "targetOrderId=$nextOrderId from=$stage to=$targetStage"
    )

    if (nextOrderId == null) {
        setWorkflowStage(pendingStage, targetStage)
    } else {
        onRequest?.invoke(nextOrderId, readSource(sourceState), targetStage)
        // A snapshot of the same order is committed directly, and the resolved order and stage are
        // cleared instead of set.
        if (orderPageSnapshot?.orderId == nextOrderId) {
            // Prefer the current page state when it is a newer revision of the same order.
            val state = if (
                readOrderPage(orderPage).orderId == nextOrderId &&
                readOrderPage(orderPage).orderRevision > orderPageSnapshot.orderRevision
            ) {
                readOrderPage(orderPage)
            } else {
                orderPageSnapshot
            }
            val openDeskInfo = state.toOrderOpenDeskInfo()
            // All writes land in one snapshot, so observers never see the new order page beside
            // the old stage, desk info or committed ids.
            Snapshot.withMutableSnapshot {
                setTargetOrderId(targetOrderId, nextOrderId)
                setOrderPage(orderPage, state)
                setDishFlag(dishFlag, true)
                setPageFlag(pageFlag, true)
                setOpenDeskInfo(openDeskInfoState, openDeskInfo)
                setStartOrderPage(startOrderPage, readStartOrderPage(startOrderPage).withOpenDeskInfo(openDeskInfo, true))
                setResolvedOrderId(resolvedOrderId, null)
                setResolvedStage(resolvedStage, null)
                setWorkflowStage(
                    pendingStage,
                    OrderWorkflowStageResolver.resolve(
                        targetStage,
                        state.lifecycleStatus,
                        readBoolean(hasOpenDesk)
                    )
                )
                setCommittedOrderId(committedOrderId, nextOrderId)
                setCommittedDeskId(committedDeskId, readDeskId(deskId))
                // Both indexes reset to -1, while indexC grows by one on every committed snapshot.
                setIndexA(indexA, -1)
                setIndexB(indexB, -1)
                setIndexC(indexC, readIndexC(indexC) + 1)
            }
            // Runs after the snapshot is applied, so the callback sees the committed state.
            onOpenDeskInfo?.invoke(openDeskInfo)
            CoreLogger.perf(
                "OrderWorkflowTrace",
                "order_workflow_transition source=committed_snapshot orderId=$nextOrderId to=$targetStage " +
                    "revision=${state.orderRevision} dishes=${state.dishes.size}"
            )
            return
        }
        // Without a matching snapshot the order is only marked for resolution, and counter grows
        // by one per such request.
        setTargetOrderId(targetOrderId, nextOrderId)
        setResolvedOrderId(resolvedOrderId, nextOrderId)
        setResolvedStage(resolvedStage, targetStage)
        setCounter(counter, readCounter(counter) + 1)
    }
}

private fun readBooleanState(state: MutableState<Boolean>): Boolean = state.value

private fun setBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
