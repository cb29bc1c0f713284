/*
 * Applies a freshly loaded order page snapshot to the order screen's Compose state, but only while
 * the request that produced it still matches the current refresh versions, desk, order, shop scope
 * token and committed presentation version. If the snapshot is for a different order than the
 * target, the detail load is marked failed, the old page is kept and OrderRecoveryCommands is
 * asked to re-fetch. Otherwise the workflow stage is resolved, and the page, open-desk info, table
 * name and stage are written in one mutable snapshot so observers see them together. The callback,
 * top bar guest count and loaded-detail markers are updated afterwards.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.Snapshot
import com.selvero.xyxpos.core.data.order.OrderRecoveryCommands
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.pos.bean.order.OrderPageUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderOpenDeskInfoUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderPageUiState
import java.util.concurrent.CancellationException

internal suspend fun syncLoadedOrderPage(
    requestMasterDataRefreshVersion: Int,
    requestOrderRefreshVersion: Int,
    requestDeskId: Long?,
    targetOrderId: Long?,
    requestShopToken: ShopDataScopeToken,
    requestCommittedPresentationVersion: Int,
    loadedOrderPageState: OrderPageUiState?,
    previousOrderPageState: OrderPageUiState,
    previousWorkflowStage: OrderWorkflowStage,
    onSyncedOpenDeskInfoRestored: ((StartOrderOpenDeskInfoUiState) -> Unit)?,
    topBarController: OrderTopBarController?,
    masterDataRefreshVersion: MutableState<Int>,
    orderRefreshVersion: MutableState<Int>,
    currentDeskIdState: MutableState<Long?>,
    currentOrderIdState: MutableState<Long?>,
    committedPresentationVersion: MutableState<Int>,
    pendingWorkflowOrderId: MutableState<Long?>,
    pendingWorkflowStage: MutableState<OrderWorkflowStage?>,
    detailLoadFailed: MutableState<Boolean>,
    orderContentReady: MutableState<Boolean>,
    requestedWorkflowStage: MutableState<OrderWorkflowStage>,
    isWaiterDevice: State<Boolean>,
    orderPageState: MutableState<OrderPageUiState>,
    restoredOpenDeskInfo: MutableState<StartOrderOpenDeskInfoUiState>,
    startOrderPageState: MutableState<StartOrderPageUiState>,
    syncedOpenDeskInfoAvailable: MutableState<Boolean>,
    currentTableName: MutableState<String>,
    loadedDetailOrderId: MutableState<Long?>,
    loadedDetailDeskId: MutableState<Long?>,
    loadedDetailMasterDataRefreshVersion: MutableState<Int>,
    loadedDetailOrderRefreshVersion: MutableState<Int>,
) {
    // Any difference means a newer request or a scope change has superseded this one, so the
    // result is dropped without touching any state.
    if (requestMasterDataRefreshVersion != masterDataRefreshVersion.value ||
        requestOrderRefreshVersion != orderRefreshVersion.value ||
        requestDeskId != currentDeskIdState.value ||
        targetOrderId != currentOrderIdState.value ||
        requestShopToken != ShopDataScope.captureToken() ||
        requestCommittedPresentationVersion != committedPresentationVersion.value
    ) {
        return
    }
    // A null load changes nothing; detailLoadFailed and orderContentReady keep their values.
    val loadedSnapshot = loadedOrderPageState ?: return
    val confirmedWorkflowOrderId = pendingWorkflowOrderId.value
    val pendingStage = pendingWorkflowStage.value
    // With no target order id, any loaded order is accepted.
    val resultOrderMismatch = targetOrderId != null && loadedSnapshot.orderId != targetOrderId
    if (resultOrderMismatch) {
        detailLoadFailed.value = true
        // Content counts as ready only if the page already shown is the target order; for example,
        // previous 7 and target 7 stays ready.
        orderContentReady.value = previousOrderPageState.orderId == targetOrderId
        CoreLogger.w(
            "mPayment",
            "订单详情未读到目标订单，保留旧页面且等待同步刷新 orderId=$targetOrderId " +
                "resultOrderId=${loadedSnapshot.orderId} deskId=${currentDeskIdState.value} " +
                "previousOrderId=${previousOrderPageState.orderId} waitingOrderId=$confirmedWorkflowOrderId",
        )
        try {
            // Only positive ids are sent for recovery. Cancellation is rethrown so coroutine
            // cancellation still propagates, while other errors are only logged.
            targetOrderId?.takeIf { it > 0 }?.let { OrderRecoveryCommands.request(it) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Throwable) {
            CoreLogger.w(
                "mPayment",
                "订单详情补拉请求失败 orderId=$targetOrderId deskId=${currentDeskIdState.value} " +
                    "error=${error.message.orEmpty()}",
            )
        }
        // This is re-evaluated against the live page state rather than the previous state the
        // caller captured.
        orderContentReady.value = orderPageState.value.orderId == targetOrderId
        return
    }

    detailLoadFailed.value = false
    val tableName = loadedSnapshot.displayTitle.trim()
    val hasMatchingPendingWorkflow =
        confirmedWorkflowOrderId == targetOrderId &&
            loadedSnapshot.orderId == targetOrderId
    // A pending stage is used only when both the pending order id and the loaded order equal the
    // target; otherwise the requested stage is used.
    val effectivePendingStage = pendingStage?.takeIf { hasMatchingPendingWorkflow }
    val requestedStage = effectivePendingStage ?: requestedWorkflowStage.value
    val targetStage = OrderWorkflowStageResolver.resolve(
        requestedStage = requestedStage,
        lifecycleStatus = loadedSnapshot.lifecycleStatus,
        waiterDevice = isWaiterDevice.value,
    )
    // A trace is written only when a pending stage is consumed or the stage changes.
    if (hasMatchingPendingWorkflow || targetStage != previousWorkflowStage) {
        CoreLogger.perf(
            "OrderWorkflowTrace",
            "order_workflow_transition " +
                "source=order_snapshot_loaded deskId=${currentDeskIdState.value} " +
                "orderId=$targetOrderId from=$previousWorkflowStage requested=$requestedStage " +
                "to=$targetStage lifecycle=${loadedSnapshot.lifecycleStatus} dishes=${loadedSnapshot.dishes.size}",
        )
    }
    val openDeskInfo = loadedSnapshot.toOrderOpenDeskInfo()

    // Apply all page and workflow state updates in a single snapshot commit.
    val snapshot = Snapshot.takeMutableSnapshot()
    try {
        snapshot.enter {
            orderPageState.value = loadedSnapshot
            restoredOpenDeskInfo.value = openDeskInfo
            startOrderPageState.value =
                startOrderPageState.value.withOpenDeskInfo(openDeskInfo, true)
            syncedOpenDeskInfoAvailable.value = true
            if (tableName.isNotBlank()) {
                currentTableName.value = tableName
            }
            if (hasMatchingPendingWorkflow) {
                pendingWorkflowOrderId.value = null
                pendingWorkflowStage.value = null
            }
            requestedWorkflowStage.value = targetStage
        }
    } catch (error: Throwable) {
        // Disposing here discards the partial writes made inside enter.
        snapshot.dispose()
        throw error
    }
    try {
        // check() throws if applying conflicts with other committed changes. The snapshot is
        // disposed either way, and nothing after this runs on failure.
        snapshot.apply().check()
    } finally {
        snapshot.dispose()
    }
    onSyncedOpenDeskInfoRestored?.invoke(openDeskInfo)
    // A diner count of 0 or below is shown as 1.
    topBarController?.syncGuestCount(loadedSnapshot.settlementDinerCount.coerceAtLeast(1))
    // These markers record which order, desk and versions the displayed detail came from; they are
    // written outside the snapshot, after it has applied.
    loadedDetailOrderId.value = targetOrderId
    loadedDetailDeskId.value = currentDeskIdState.value
    loadedDetailMasterDataRefreshVersion.value = requestMasterDataRefreshVersion
    loadedDetailOrderRefreshVersion.value = requestOrderRefreshVersion
    orderContentReady.value = orderPageState.value.orderId == targetOrderId
}
