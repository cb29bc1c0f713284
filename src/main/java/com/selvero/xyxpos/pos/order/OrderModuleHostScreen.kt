/*
 * Moves an order page between workflow stages by reading and writing Compose state holders that
 * callers pass in. Click and event handlers update those states directly. An add-dish click either
 * switches at once from a cached start page or records a pending request (order, desk, page key,
 * shop, click time). validateAndTransitionToAddDish later rechecks that request against the
 * current states and OrderUtil.canAddDishes, and transitionToAddDishIfCurrent moves the stage.
 * requestWorkflowAfterOrderSnapshot either commits a matching page snapshot in one mutable
 * snapshot or records the target order and stage, and the resolve functions map a stored lifecycle
 * status string to a stage, with pad-specific rules.
 */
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
import android.os.SystemClock
import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.pos.bean.order.OrderSplitTabUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderDiningType

/**
 * Rechecks a recorded add-dish request for orderId and switches to ADD_DISH only if it still
 * matches the current desk, page key and shop and OrderUtil.canAddDishes returns true. The states
 * are passed on by position to transitionToAddDishIfCurrent, so targetOrderId is the order
 * compared with orderId there, and requestedOrderId is the state read as the request time and
 * cleared.
 */
internal suspend fun validateAndTransitionToAddDish(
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
    pendingStage: MutableState<OrderWorkflowStage?>,
    pendingRequestId: MutableState<Long>,
    targetStageState: MutableState<OrderWorkflowStage>,
    orderId: Long,
    source: String
) {
    val pendingOrder = readOrderId(pendingOrderId)
    // A request that was already dropped is not acted on.
    if (pendingOrder == null) return
    // A request for another order, or one recorded on another desk, page key or shop, is not
    // checked with canAddDishes. With these same state values the matching test inside
    // transitionToAddDishIfCurrent fails too, so that call only drops the request and logs a
    // skipped transition.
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
        // Wrapping the call keeps three outcomes apart: true, false, or a failure that getOrNull
        // turns into null.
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
    // Both false and a failure (null) drop the request. False shows the core_paying message, and a
    // failure shows the retry message.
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
                    CoreR.string.core_paying
                } else {
                    R.string.pos_failed_to_add_items_try_again
                }
            )
        )
        return
    }
    // recheckPassed = true is written to the transition log. The request match, the current order
    // and addDishEnabled are checked again inside, so a change made while canAddDishes ran still
    // stops the switch.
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

/**
 * Moves the page to ADD_DISH for orderId, but only while that order is still the current one and
 * can take dishes. A recorded pending request must also still match the current desk, page key
 * and shop. Either way the pending request is dropped, so it is acted on at most once.
 */
private fun transitionToAddDishIfCurrent(
    stage: OrderWorkflowStage,
    addDishOrderIdState: MutableState<Long?>,
    addDishDeskIdState: MutableState<Long?>,
    currentDeskIdState: MutableState<Long?>,
    addDishPageKeyState: MutableState<String>,
    currentPageKeyState: MutableState<String>,
    addDishShopIdState: MutableState<Long?>,
    currentOrderIdState: MutableState<Long?>,
    workflowUiState: State<OrderWorkflowUiState>,
    addDishStartedAtState: MutableState<Long?>,
    pendingOrderIdState: MutableState<Long?>,
    pendingStageState: MutableState<OrderWorkflowStage?>,
    transitionStartedAtState: MutableState<Long>,
    workflowStageState: MutableState<OrderWorkflowStage>,
    orderId: Long,
    source: String,
    recheckPassed: Boolean = false,
) {
    // True when no request is recorded, as on the cache path of handleAddDishClick, or when the
    // recorded order, desk, page key and shop all equal the current ones. Example: a request
    // recorded on deskId 7 while the current desk is 8 gives false, so the switch is skipped.
    val pendingRequestMatches = addDishOrderId(addDishOrderIdState) == null || (
        addDishOrderId(addDishOrderIdState) == orderId &&
            readPendingDeskId(addDishDeskIdState) == currentDeskId(currentDeskIdState) &&
            readPendingSource(addDishPageKeyState) == currentOrderPageKey(currentPageKeyState) &&
            readPendingShopId(addDishShopIdState) == ShopDataScope.currentShopIdOrNull()
        )
    // The order must also still be the current one, and the workflow must allow add-dish at this
    // moment.
    val isCurrent = pendingRequestMatches &&
        currentOrderId(currentOrderIdState) == orderId &&
        workflowState(workflowUiState).addDishEnabled
    // Read before the request is dropped, so the log still shows how long the request waited.
    val requestedAt = addDishStartedAtState.value
    // The request is cleared whether or not the switch happens, so a later call sees no request
    // and only the current-order and addDishEnabled checks apply.
    clearPendingAddDishRequest(
        addDishOrderIdState,
        addDishDeskIdState,
        addDishPageKeyState,
        addDishShopIdState,
        addDishStartedAtState
    )
    // Skipped switches are logged with the current order id, so a mismatch with orderId shows in
    // the trace.
    if (!isCurrent) {
        CoreLogger.perf(
            "OrderWorkflowTrace",
            "order_workflow_transition_skipped source=$source orderId=$orderId currentOrderId=${currentOrderId(currentOrderIdState)} from=$stage"
        )
        return
    }
    // Example: a request time of 1000 with the clock at 1035 gives waitedMs=35. With no recorded
    // time the value is null and is logged as null.
    val waitedMillis = requestedAt?.let { SystemClock.elapsedRealtime() - it }
    CoreLogger.perf(
        "OrderWorkflowTrace",
        "order_workflow_transition source=$source deskId=${currentDeskId(currentDeskIdState)} orderId=$orderId " +
            "from=$stage to=${OrderWorkflowStage.ADD_DISH} recheckPassed=$recheckPassed waitedMs=$waitedMillis"
    )
    // The transition start is recorded the same way as for settling.
    val startedAt = CorePageTransitionGate.markTransitionStarted()
    // Any pending order switch is cleared before the stage moves to ADD_DISH.
    setPendingOrderId(pendingOrderIdState, null)
    setPendingStage(pendingStageState, null)
    setTransitionStartedAt(transitionStartedAtState, startedAt)
    setWorkflowStage(workflowStageState, OrderWorkflowStage.ADD_DISH)
}

/**
 * Routes a request for orderId, or for the stored target when orderId is null, at targetStage. If
 * a page snapshot for that order is given, it commits the snapshot straight into the page states.
 * Otherwise it stores the target order and stage in the resolved states and bumps counter.
 */
internal fun requestWorkflowAfterOrderSnapshot(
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
    clearPendingAddDishRequest(
        pendingOrderId,
        pendingDeskId,
        pendingSource,
        pendingShopId,
        requestedOrderId
    )
    // flowTrace is written only when a trace is active; with none it keeps its old value.
    CoreFlowTrace.current()?.let { trace ->
        setFlowTrace(flowTrace, trace)
        trace.event("page.workflow_requested", "orderId=$orderId source=$source target=$targetStage")
    }
    // Example: orderId null with targetOrderId holding 42 uses 42. If both are null there is no
    // order, so only the pending stage is set.
    val nextOrderId = orderId ?: readTargetOrderId(targetOrderId)
    CoreLogger.perf(
        "OrderWorkflowTrace",
        "order_workflow_request source=$source deskId=${readDeskId(deskId)} inputOrderId=$orderId " +
            "targetOrderId=$nextOrderId from=$stage to=$targetStage"
    )

    if (nextOrderId == null) {
        // With no order only the stage is stored, and onRequest is not called.
        setWorkflowStage(pendingStage, targetStage)
    } else {
        // onRequest receives the value of sourceState; the source argument is used only in trace
        // and log text.
        onRequest?.invoke(nextOrderId, readSource(sourceState), targetStage)
        // A snapshot is used only when it is for nextOrderId. A null snapshot, or one for another
        // order, falls through to the deferred path below.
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
            // All writes are applied in one mutable snapshot, so observers never see the new order
            // id together with the old page or stage.
            Snapshot.withMutableSnapshot {
                setTargetOrderId(targetOrderId, nextOrderId)
                setOrderPage(orderPage, state)
                setDishFlag(dishFlag, true)
                setPageFlag(pageFlag, true)
                setOpenDeskInfo(openDeskInfoState, openDeskInfo)
                setStartOrderPage(startOrderPage, readStartOrderPage(startOrderPage).withOpenDeskInfo(openDeskInfo, true))
                setResolvedOrderId(resolvedOrderId, null)
                setResolvedStage(resolvedStage, null)
                // The stored stage is not targetStage itself but what OrderWorkflowStageResolver
                // returns for it, given the order's lifecycle status and hasOpenDesk.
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
                // indexA and indexB are reset to -1, and indexC goes up by one, for example from 3
                // to 4.
                setIndexA(indexA, -1)
                setIndexB(indexB, -1)
                setIndexC(indexC, readIndexC(indexC) + 1)
            }
            // The callback runs after the snapshot is applied, so the committed states are already
            // visible to it.
            onOpenDeskInfo?.invoke(openDeskInfo)
            CoreLogger.perf(
                "OrderWorkflowTrace",
                "order_workflow_transition source=committed_snapshot orderId=$nextOrderId to=$targetStage " +
                    "revision=${state.orderRevision} dishes=${state.dishes.size}"
            )
            return
        }
        // Deferred path: the requested order and stage go into resolvedOrderId and resolvedStage,
        // and counter rises by one. The pending stage is left unchanged here.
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

/**
 * Switches the selected order to orderId; reselecting the current order does nothing. Otherwise it
 * drops any add-dish request and records orderId as a pending switch, together with the stage the
 * switch started from. It also clears any pending split, marks only the matching split tab as
 * selected, and bumps splitRefreshCount.
 */
internal fun handleOrderSelected(
    stage:                       OrderWorkflowStage,
    currentOrderIdState:         MutableState<Long?>,
    addDishOrderIdState:         MutableState<Long?>,
    addDishDeskIdState:          MutableState<Long?>,
    addDishPageKeyState:         MutableState<String>,
    addDishShopIdState:          MutableState<Long?>,
    addDishStartedAtState:       MutableState<Long?>,
    pendingOrderIdState:         MutableState<Long?>,
    pendingStageState:           MutableState<OrderWorkflowStage?>,
    pendingSplitOrderIdState:    MutableState<Long?>,
    pendingSplitDeskIdState:     MutableState<Long?>,
    pendingSplitTableNameState:  MutableState<String?>,
    splitTabsState:              MutableState<List<OrderSplitTabUiState>>,
    splitRefreshCountState:      MutableState<Int>,
    orderId:                     Long,
){
    if (currentOrderId(currentOrderIdState) == orderId) return
    clearPendingAddDishRequest(
        addDishOrderIdState,
        addDishDeskIdState,
        addDishPageKeyState,
        addDishShopIdState,
        addDishStartedAtState
    )
    setPendingOrderId(pendingOrderIdState, orderId)
    setPendingStage(pendingStageState, stage)
    setCurrentOrderId(currentOrderIdState, orderId)
    setPendingSplitOrderId(pendingSplitOrderIdState, null)
    setPendingSplitDeskId(pendingSplitDeskIdState, null)
    setPendingSplitTableName(pendingSplitTableNameState, null)
    // Example: tabs for orders 1 and 2 with orderId 2 become 1 unselected and 2 selected. If no
    // tab matches, all tabs become unselected.
    setSplitTabs(
        splitTabsState,
        splitTabs(splitTabsState).map { it.copy(selected = it.orderId == orderId) }
    )
    setSplitRefreshCount(splitRefreshCountState, splitRefreshCount(splitRefreshCountState) + 1)
}

/**
 * Handles the add-dish button for the current order. With a cached start page for the current page
 * key, it commits that page and switches at once. Without one, it records a request with order,
 * desk, page key, shop and click time for validateAndTransitionToAddDish to check.
 */
internal fun handleAddDishClick(
    context:                          Context,
    leaseActive:                      Boolean,
    workflowState:                    OrderWorkflowUiState,
    stage:                            OrderWorkflowStage,
    initialDiningType:                StartOrderDiningType?,
    currentOrderIdState:              MutableState<Long?>,
    addDishOrderIdState:              MutableState<Long?>,
    currentDeskIdState:               MutableState<Long?>,
    currentPageKeyState:              MutableState<String>,
    openDeskInfoState:                State<StartOrderOpenDeskInfoUiState>,
    addDishStartedAtState:            MutableState<Long?>,
    startPageState:                   MutableState<StartOrderPageUiState>,
    addDishPendingState:              MutableState<Boolean>,
    startedPageKeyState:              MutableState<String?>,
    orderPageRevisionState:           MutableState<Int>,
    startedOrderPageRevisionState:    MutableState<Int>,
    openDeskInfoRevisionState:        MutableState<Int>,
    startedOpenDeskInfoRevisionState: MutableState<Int>,
    addDishDeskIdState:               MutableState<Long?>,
    addDishPageKeyState:              MutableState<String>,
    addDishShopIdState:               MutableState<Long?>,
    workflowUiState:                  State<OrderWorkflowUiState>,
    pendingOrderIdState:              MutableState<Long?>,
    pendingStageState:                MutableState<OrderWorkflowStage?>,
    transitionStartedAtState:         MutableState<Long>,
    workflowStageState:               MutableState<OrderWorkflowStage>,
){
    // A missing current order shows an error and stops.
    val orderId = currentOrderId(currentOrderIdState) ?: run {
        CoreProminentNoticeManager.showError(context.getString(R.string.core_action_order_missing))
        return
    }
    // 已有挂起的加菜请求，或当前不允许加菜时，忽略本次点击。
    if (addDishOrderId(addDishOrderIdState) != null) return
    // A click while the lease is inactive or add-dish is disabled is ignored silently, unlike a
    // missing order.
    if (!leaseActive || !workflowState.addDishEnabled) return
    // The time is taken before any work, so the logged waitedMs counts from the click handling
    // itself.
    val orderElapsed = SystemClock.elapsedRealtime()
    CoreLogger.perf(
        "OrderWorkflowTrace",
        "order_workflow_click action=add_dish deskId=${currentDeskId(currentDeskIdState)} orderId=$orderId stage=$stage"
    )
    // The cached page, if there is one, gets the current open-desk info and, when
    // initialDiningType is non-null, that dining type. A null dining type keeps the cached one.
    val builtPage = OrderPageRuntimeCache.peekStartPage(currentOrderPageKey(currentPageKeyState))
        ?.let { page -> page.withOpenDeskInfo(openDeskInfo(openDeskInfoState), true) }
        ?.withInitialDiningType(initialDiningType)
    if (builtPage != null) {
        // transitionToAddDishIfCurrent reads this time to compute waitedMs and then clears it.
        setAddDishStartedAt(addDishStartedAtState, orderElapsed)
        // 加菜页相关状态在同一个快照中一次性提交。
        Snapshot.withMutableSnapshot {
            setStartPage(startPageState, builtPage)
            setAddDishPending(addDishPendingState, true)
            setStartedPageKey(startedPageKeyState, currentOrderPageKey(currentPageKeyState))
            setStartedOrderPageRevision(startedOrderPageRevisionState, orderPageRevision(orderPageRevisionState))
            setStartedOpenDeskInfoRevision(startedOpenDeskInfoRevisionState, openDeskInfoRevision(openDeskInfoRevisionState))
        }
        // No request is recorded on this path and the add-dish order id was checked null above, so
        // only the current order and addDishEnabled decide the switch.
        transitionToAddDishIfCurrent(
            stage,
            addDishOrderIdState,
            addDishDeskIdState,
            currentDeskIdState,
            addDishPageKeyState,
            currentPageKeyState,
            addDishShopIdState,
            currentOrderIdState,
            workflowUiState,
            addDishStartedAtState,
            pendingOrderIdState,
            pendingStageState,
            transitionStartedAtState,
            workflowStageState,
            orderId,
            "add_dish_button_cache"
        )
        return
    }
    // Without a cached page nothing switches now. These fields form the request that
    // validateAndTransitionToAddDish compares with the current desk, page key and shop. The
    // non-null order id also makes any further clicks return at the check above until the request
    // is cleared.
    setAddDishStartedAt(addDishStartedAtState, orderElapsed)
    setAddDishOrderId(addDishOrderIdState, orderId)
    setAddDishDeskId(addDishDeskIdState, currentDeskId(currentDeskIdState))
    setAddDishKey(addDishPageKeyState, currentOrderPageKey(currentPageKeyState))
    setAddDishShopId(addDishShopIdState, ShopDataScope.currentShopIdOrNull())

}

/**
 * Moves straight to CHECKOUT unless a transition is being submitted or settling is disabled.
 * Unlike add-dish, there is no pending request and no recheck.
 */
internal fun handleSettleClick(
    workflowState:               OrderWorkflowUiState,
    stage:                       OrderWorkflowStage,
    transitionSubmittingState:   State<Boolean>,
    currentDeskIdState:          MutableState<Long?>,
    currentOrderIdState:         MutableState<Long?>,
    pendingOrderIdState:         MutableState<Long?>,
    pendingStageState:           MutableState<OrderWorkflowStage?>,
    transitionStartedAtState:    MutableState<Long>,
    workflowStageState:          MutableState<OrderWorkflowStage>,
){
    if (transitionSubmitting(transitionSubmittingState) || !workflowState.settleEnabled) return
    val targetStage = OrderWorkflowStage.CHECKOUT
    CoreLogger.perf(
        "OrderWorkflowTrace",
        "order_workflow_transition source=settle_button deskId=${currentDeskId(currentDeskIdState)} orderId=${currentOrderId(currentOrderIdState)} from=$stage to=$targetStage"
    )
    // 用户点击结算后记录切换起点。
    val startedAt = CorePageTransitionGate.markTransitionStarted()
    // A pending order switch and its stage are cleared before the stage changes, in the same order
    // as in transitionToAddDishIfCurrent.
    setPendingOrderId(pendingOrderIdState, null)
    setPendingStage(pendingStageState, null)
    setTransitionStartedAt(transitionStartedAtState, startedAt)
    setWorkflowStage(workflowStageState, OrderWorkflowStage.CHECKOUT)

}

/**
 * Applies a remark to the order page, the open-desk info and the start page. It is ignored when
 * another order is current; when no order is current, orderId becomes the current one.
 */
internal fun handleRemarkChanged(
    onOpenDeskInfoChanged:       ((StartOrderOpenDeskInfoUiState) -> Unit)?,
    currentOrderIdState:         MutableState<Long?>,
    orderPageState:              MutableState<OrderPageUiState>,
    openDeskInfoState:           MutableState<StartOrderOpenDeskInfoUiState>,
    startPageState:              MutableState<StartOrderPageUiState>,
    orderId:                     Long,
    remark:                      String,
){
    // Example: with current order 10 and orderId 11 it returns. With a current order of null or 10
    // it proceeds.
    if (currentOrderId(currentOrderIdState).let { currentOrderId ->
            currentOrderId != null && currentOrderId != orderId
        }
    ) return
    setCurrentOrderId(currentOrderIdState, orderId)
    setOrderPage(orderPageState, currentOrderPage(orderPageState).copy(orderRemarkText = remark))
    val updatedOpenDeskInfo = currentOpenDeskInfo(openDeskInfoState).copy(remarkText = remark)
    setOpenDeskInfo(openDeskInfoState, updatedOpenDeskInfo)
    // currentOrderId was just set to orderId, so the second argument is always true here.
    setStartPage(startPageState, startPage(startPageState).withOpenDeskInfo(
        updatedOpenDeskInfo,
        currentOrderId(currentOrderIdState) != null
    ))
    onOpenDeskInfoChanged?.invoke(updatedOpenDeskInfo)
    CoreLogger.perf("RefreshTrace", "order_module_local_event type=order_remark orderId=$orderId mode=state_patch")

}

/**
 * Stores saved open-desk info in the info state and the start page, and marks it saved. It passes
 * the guest count to the top bar only when the text parses as an Int.
 */
internal fun handleOpenDeskInfoSaved(
    onOpenDeskInfoChanged:       ((StartOrderOpenDeskInfoUiState) -> Unit)?,
    openDeskInfoSavedState:      MutableState<Boolean>,
    openDeskInfoState:           MutableState<StartOrderOpenDeskInfoUiState>,
    startPageState:              MutableState<StartOrderPageUiState>,
    orderTopBarController:       OrderTopBarController?,
    updatedInfo:                 StartOrderOpenDeskInfoUiState,
){
    setDeskInfoSaved(openDeskInfoSavedState, true)
    setOpenDeskInfo(openDeskInfoState, updatedInfo)
    setStartPage(startPageState, startPage(startPageState).withOpenDeskInfo(updatedInfo))
    onOpenDeskInfoChanged?.invoke(updatedInfo)
    // Example: "4" syncs 4. "four", or " 4" with a space, does not parse, so the top bar is left
    // unchanged; a null controller skips the sync too.
    updatedInfo.guestCountText.toIntOrNull()?.let { orderTopBarController?.syncGuestCount(it) }

}

/**
 * Moves the page to another desk. It drops any add-dish request and pending order switch, then
 * stores the target desk and table name. It then notifies the callback and bumps
 * splitRefreshCount.
 */
internal fun handleTableTransfer(
    onTableTransferChanged:      ((Long, String) -> Unit)?,
    addDishOrderIdState:         MutableState<Long?>,
    addDishDeskIdState:          MutableState<Long?>,
    addDishPageKeyState:         MutableState<String>,
    addDishShopIdState:          MutableState<Long?>,
    addDishStartedAtState:       MutableState<Long?>,
    pendingOrderIdState:         MutableState<Long?>,
    pendingStageState:           MutableState<OrderWorkflowStage?>,
    transferOrderIdState:        MutableState<Long?>,
    targetTableNameState:        MutableState<String>,
    splitRefreshCountState:      MutableState<Int>,
    targetDeskId:                Long,
    targetTableName:             String,
){
    clearPendingAddDishRequest(
        addDishOrderIdState,
        addDishDeskIdState,
        addDishPageKeyState,
        addDishShopIdState,
        addDishStartedAtState
    )
    setPendingOrderId(pendingOrderIdState, null)
    setPendingStage(pendingStageState, null)
    setTransferOrderId(transferOrderIdState, targetDeskId)
    setTargetTableName(targetTableNameState, targetTableName)
    onTableTransferChanged?.invoke(targetDeskId, targetTableName)
    setSplitRefreshCount(splitRefreshCountState, splitRefreshCount(splitRefreshCountState) + 1)

}

/**
 * Maps a stored lifecycle status to a stage. Null or blank gives defaultStage; INIT and PAY both
 * map to CHECKOUT, and every other status maps to the stage of the same name.
 */
private fun String?.toWorkflowStage(defaultStage: OrderWorkflowStage): OrderWorkflowStage {
    if (isNullOrBlank()) return defaultStage
    // The when has no else branch, so each OrderLifecycleStatus value needs its own branch here.
    return when (OrderLifecycleStatus.fromStorageValue(this)) {
        OrderLifecycleStatus.SETTLE -> OrderWorkflowStage.SETTLE
        OrderLifecycleStatus.REFUSE -> OrderWorkflowStage.REFUSE
        OrderLifecycleStatus.CANCEL -> OrderWorkflowStage.CANCEL
        OrderLifecycleStatus.RETURN -> OrderWorkflowStage.RETURN
        OrderLifecycleStatus.VOID -> OrderWorkflowStage.VOID
        OrderLifecycleStatus.INIT, OrderLifecycleStatus.PAY -> OrderWorkflowStage.CHECKOUT
    }
}

/**
 * Gives the stage to restore from a stored status. Without a status, the route stage is returned
 * unchanged, on a pad too. With a status on a pad, the mapped stage goes through
 * OrderWorkflowStageResolver with the parsed status and true.
 */
fun resolveRestoredWorkflowStage(
    persistedOrderFlowStatus: String?,
    routeStage: OrderWorkflowStage,
    isPad: Boolean = false,
): OrderWorkflowStage {
    val persistedStage = persistedOrderFlowStatus.toWorkflowStage(routeStage)
    if (isPad && !persistedOrderFlowStatus.isNullOrBlank()) {
        return OrderWorkflowStageResolver.resolve(
            persistedStage,
            OrderLifecycleStatus.fromStorageValue(persistedOrderFlowStatus),
            true,
        )
    }
    // Off a pad, the mapped stage is returned without going through the resolver.
    return persistedStage
}

/**
 * Gives the stage after a refresh. Without a stored status, only the device route rule is applied
 * to currentStage. With one, the resolver decides from currentStage, the parsed status and isPad.
 */
fun resolveRefreshedWorkflowStage(
    persistedOrderFlowStatus: String?,
    currentStage: OrderWorkflowStage,
    isPad: Boolean = false,
): OrderWorkflowStage {
    if (persistedOrderFlowStatus.isNullOrBlank()) {
        // Example: a pad at CHECKOUT with no status goes to INIT, while a phone stays at CHECKOUT.
        return resolveDeviceRouteWorkflowStage(
            routeStage = currentStage,
            isPad = isPad,
        )
    }

    return OrderWorkflowStageResolver.resolve(
        currentStage,
        OrderLifecycleStatus.fromStorageValue(persistedOrderFlowStatus),
        isPad,
    )
}

// 平板上收银阶段的路由回到初始阶段。
fun resolveDeviceRouteWorkflowStage(
    routeStage: OrderWorkflowStage,
    isPad: Boolean,
): OrderWorkflowStage =
    when {
        isPad && routeStage == OrderWorkflowStage.CHECKOUT -> OrderWorkflowStage.INIT
        else -> routeStage
    }

/**
 * A null dining type returns the same page object unchanged.
 */
private fun StartOrderPageUiState.withInitialDiningType(
    initialDiningType: StartOrderDiningType?,
): StartOrderPageUiState = initialDiningType?.let { copy(selectedDiningType = it) } ?: this

private fun transitionSubmitting(state: State<Boolean>): Boolean = state.value

private fun setTargetTableName(state: MutableState<String>, value: String) { state.value = value }

private fun setTransferOrderId(state: MutableState<Long?>, value: Long?) { state.value = value }

private fun setWorkflowStage(state: MutableState<OrderWorkflowStage>, value: OrderWorkflowStage) { state.value = value }

private fun setCurrentOrderId(state: MutableState<Long?>, value: Long?) { state.value = value }

private fun setSplitTabs(state: MutableState<List<OrderSplitTabUiState>>, value: List<OrderSplitTabUiState>) { state.value = value }

private fun setPendingOrderId(state: MutableState<Long?>, value: Long?) { state.value = value }

private fun setPendingStage(state: MutableState<OrderWorkflowStage?>, value: OrderWorkflowStage?) { state.value = value }

private fun setAddDishOrderId(state: MutableState<Long?>, value: Long?) { state.value = value }

private fun setAddDishDeskId(state: MutableState<Long?>, value: Long?) { state.value = value }

private fun setAddDishKey(state: MutableState<String>, value: String) { state.value = value }

private fun setAddDishShopId(state: MutableState<Long?>, value: Long?) { state.value = value }

private fun setOpenDeskInfo(state: MutableState<StartOrderOpenDeskInfoUiState>, value: StartOrderOpenDeskInfoUiState) { state.value = value }

private fun openDeskInfo(state: State<StartOrderOpenDeskInfoUiState>): StartOrderOpenDeskInfoUiState = state.value

private fun setStartPage(state: MutableState<StartOrderPageUiState>, value: StartOrderPageUiState) { state.value = value }

private fun setOrderPage(state: MutableState<OrderPageUiState>, value: OrderPageUiState) { state.value = value }

private fun setLastTransitionOrderId(state: MutableState<Long?>, value: Long?) { state.value = value }

private fun setLastTransitionDeskId(state: MutableState<Long?>, value: Long?) { state.value = value }

private fun setPendingSplitOrderId(state: MutableState<Long?>, value: Long?) { state.value = value }

private fun setPendingSplitDeskId(state: MutableState<Long?>, value: Long?) { state.value = value }

private fun setPendingSplitTableName(state: MutableState<String?>, value: String?) { state.value = value }

private fun transitionStartedAt(state: State<Long>): Long = state.value

private fun setStartedPageKey(state: MutableState<String?>, value: String?) { state.value = value }

private fun setPendingTransferOrderId(state: MutableState<Long?>, value: Long?) { state.value = value }

private fun setPendingTransferDeskId(state: MutableState<Long?>, value: Long?) { state.value = value }

private fun setFlowTrace(state: MutableState<CoreFlowTrace?>, value: CoreFlowTrace?) { state.value = value }

private fun workflowState(state: State<OrderWorkflowUiState>): OrderWorkflowUiState = state.value

/**
 * These generic readers and writers only get or set value. Their names label the call sites, but
 * the type comes from whatever state is passed in.
 */
private fun <T> readBoolean(state: State<T>): T = state.value

private fun <T> readDeskId(state: State<T>): T = state.value

private fun <T> readIndexC(state: State<T>): T = state.value

private fun <T> readOrderPage(state: State<T>): T = state.value

private fun <T> readPendingShopId(state: State<T>): T = state.value

private fun <T> readPendingSource(state: State<T>): T = state.value

private fun <T> readSource(state: State<T>): T = state.value

private fun <T> readStartOrderPage(state: State<T>): T = state.value

private fun <T> readTargetOrderId(state: State<T>): T = state.value

private fun <T> setAddDishPending(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setAddDishStartedAt(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setCommittedDeskId(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setCommittedOrderId(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setCounter(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setDeskInfoSaved(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setDishFlag(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setIndexA(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setIndexB(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setIndexC(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setPageFlag(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setResolvedOrderId(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setResolvedStage(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setSplitRefreshCount(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setStartOrderPage(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setStartedOpenDeskInfoRevision(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setStartedOrderPageRevision(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setTargetOrderId(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setTransitionStartedAt(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> readOrderId(state: State<T>): T = state.value

private fun <T> readPendingDeskId(state: State<T>): T = state.value

private fun <T> readCounter(state: State<T>): T = state.value

private fun <T> currentOrderId(state: State<T>): T = state.value

private fun <T> currentDeskId(state: State<T>): T = state.value

private fun <T> currentOrderPageKey(state: State<T>): T = state.value

private fun <T> orderPageRevision(state: State<T>): T = state.value

private fun <T> openDeskInfoRevision(state: State<T>): T = state.value

private fun <T> currentOrderPage(state: State<T>): T = state.value

private fun <T> currentOpenDeskInfo(state: State<T>): T = state.value

private fun <T> startPage(state: State<T>): T = state.value

private fun <T> splitTabs(state: State<T>): T = state.value

private fun <T> splitRefreshCount(state: State<T>): T = state.value

private fun <T> addDishOrderId(state: State<T>): T = state.value

/**
 * Drops a pending add-dish request: its order, desk, page key, shop and the time it was recorded.
 */
private fun clearPendingAddDishRequest(
    orderId: MutableState<Long?>,
    deskId: MutableState<Long?>,
    pageKey: MutableState<String>,
    shopId: MutableState<Long?>,
    requestedAt: MutableState<Long?>,
) {
    orderId.value = null
    deskId.value = null
    // The page key state cannot hold null, so it is reset to an empty string instead.
    pageKey.value = ""
    shopId.value = null
    requestedAt.value = null
}
