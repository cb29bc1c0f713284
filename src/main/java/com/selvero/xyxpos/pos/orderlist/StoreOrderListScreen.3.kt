package com.selvero.xyxpos.pos.orderlist

import android.content.Context
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDetailUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderFilterUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListItemUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderRefundDialogUiState
import com.selvero.xyxpos.pos.order.OrderWorkflowStage
import kotlinx.coroutines.CoroutineScope

// Top-level helpers of the store order list screen: state readers and writers, the resume-refresh
// observer, and the handlers for item clicks and operation results.
private fun readFlag(state: MutableState<Boolean>) = state.value
internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readVersion(state: MutableIntState) = state.intValue
private fun readCounter(state: MutableIntState) = state.intValue
private fun readText(state: MutableState<String?>) = state.value
private fun readSelection(state: MutableState<Set<Long>?>) = state.value
private fun readFilterIndex(state: MutableState<StoreOrderFilterIndex?>) = state.value
private fun readKeyword(state: MutableState<String?>) = state.value
private fun readIndex(state: MutableIntState) = state.intValue
private fun readOrderId(state: MutableState<Long>) = state.value
private fun writeOrderId(state: MutableState<Long>, value: Long) { state.value = value }

// Refreshes the list on resume only when orders changed while the screen was paused.
private fun DisposableEffectScope.observeResumeRefresh(
    owner: LifecycleOwner,
    shopId: Long?,
    filterIndexState: MutableState<StoreOrderFilterIndex?>,
    keywordState: MutableState<String?>,
    textState: MutableState<String?>,
    selectionState: MutableState<Set<Long>?>,
    versionState: MutableIntState
) = run {
    var paused = false
    var revision = OrderSyncBridge.currentOrderRevision()
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_PAUSE -> {
                paused = true
                // The revision is captured at pause so the matching resume can tell whether orders
                // changed while the screen was away.
                revision = OrderSyncBridge.currentOrderRevision()
            }
            Lifecycle.Event.ON_RESUME -> {
                // addObserver replays events up to the current state, so the ON_RESUME delivered
                // on registration finds paused false and is ignored; only a resume after a pause
                // can refresh.
                if (!paused) return@LifecycleEventObserver
                paused = false
                // The cache is kept only when both hold: an unchanged revision is not enough if
                // the stored list state for this shop is no longer current.
                if (
                    revision == OrderSyncBridge.currentOrderRevision() &&
                    StoreOrderRuntimeData.isListUiStateCurrent(shopId)
                ) {
                    CoreLogger.perf(
                        "RefreshTrace",
                        "store_order_resume result=cache_current revision=$revision"
                    )
                    return@LifecycleEventObserver
                }
                // Null drops detail states for every order, unlike the single-order invalidation
                // after an operation.
                StoreOrderRuntimeData.invalidateDetailUiStates(shopId, null)
                StoreOrderRuntimeData.invalidateFilterIndex(shopId)
                writeFilterIndex(filterIndexState, null)
                writeKeyword(keywordState, null)
                writeText(textState, null)
                writeSelection(selectionState, null)
                // Bumping the version is what triggers the reload; the log reads the value back
                // after the write.
                writeVersion(versionState, readVersion(versionState) + 1)
                CoreLogger.perf(
                    "RefreshTrace",
                    "store_order_trigger source=on_resume version=${readVersion(versionState)}"
                )
            }
            else -> Unit
        }
    }
    owner.lifecycle.addObserver(observer)
    onDispose { owner.lifecycle.removeObserver(observer) }
}

private fun readTargetId(state: MutableState<Long?>) = state.value
private fun readActive(state: MutableState<Boolean>) = state.value
private fun writeActive(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readDetailStates(state: MutableState<Map<Long, StoreOrderDetailUiState>>) = state.value
private fun readSelectedId(state: MutableState<Long?>) = state.value
private fun readTitles(state: MutableState<Map<Long, String>>) = state.value
private fun readCounts(state: MutableState<Map<Long, Int>>) = state.value
private fun readPage(state: MutableIntState) = state.intValue
private fun readRevision(state: MutableIntState) = state.intValue
private fun readOpen(state: MutableState<Boolean>) = state.value
private fun writeOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readBusy(state: MutableState<Boolean>) = state.value
private fun writeBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readRefundPresentation(state: MutableState<StoreOrderRefundDialogPresentation>) = state.value
private fun readOperationTarget(state: MutableState<StoreOrderOperationTarget?>) = state.value
internal fun readShopToken(state: MutableState<ShopDataScopeToken?>) = state.value
private fun readShown(state: MutableState<Boolean>) = state.value
internal fun writeShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readFilterState(state: MutableState<StoreOrderFilterUiState>) = state.value
private fun readFilterDraft(state: MutableState<StoreOrderFilterUiState>) = state.value
private fun readFilterApplied(state: MutableState<StoreOrderFilterUiState>) = state.value
private fun readDialogOpen(state: MutableState<Boolean>) = state.value
private fun writeDialogOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readMenuOpen(state: MutableState<Boolean>) = state.value
private fun writeMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readItemRevisions(state: MutableState<Map<Long, Long>>) = state.value
private fun readSheetOpen(state: MutableState<Boolean>) = state.value
private fun writeSheetOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFilterPending(state: MutableState<StoreOrderFilterUiState>) = state.value

private fun handleOperationResult(
    coordinator: StoreOrderOperationCoordinator,
    context: Context,
    shopId: Long?,
    refundDialogState: MutableState<StoreOrderRefundDialogPresentation>,
    busyState: MutableState<Boolean>,
    versionState: MutableIntState,
    filterIndexState: MutableState<StoreOrderFilterIndex?>,
    keywordState: MutableState<String?>,
    textState: MutableState<String?>,
    selectionState: MutableState<Set<Long>?>,
    target: StoreOrderOperationTarget,
    accepted: Boolean
) {
    // The refund dialog leaves its submitting state on both outcomes, so this runs before
    // branching on accepted.
    if (target.operationType == StoreOrderOperationType.REFUND) {
        writeRefundPresentation(
            refundDialogState,
            readRefundPresentation(refundDialogState).finishSubmitting(target, accepted)
        )
    }
    // These whens are exhaustive over the operation types, so a new type must be handled here and
    // in both message lookups below.
    val operation = when (target.operationType) {
        StoreOrderOperationType.REFUND -> "refund"
        StoreOrderOperationType.CANCEL -> "cancel"
    }
    if (!accepted) {
        // On failure the coordinator releases the target and busy is cleared; the version is not
        // bumped, so no refresh happens.
        coordinator.finishFailure(target)
        writeFlag(busyState, false)
        CoreProminentNoticeManager.showError(
            context.getString(
                when (target.operationType) {
                    StoreOrderOperationType.REFUND -> R.string.pos_ui_refund_failed
                    StoreOrderOperationType.CANCEL -> R.string.pos_void_failed
                }
            )
        )
    } else {
        // The next version is computed before it is written so the coordinator can hold the target
        // until exactly that refresh; at version 4 the target is bound to 5, the value written
        // below.
        val nextVersion = readVersion(versionState) + 1
        val accepted = coordinator.keepUntilRefresh(target, nextVersion)
        // A failed binding is only logged; invalidation and refresh still go ahead.
        if (!accepted) {
            CoreLogger.w(
                "StoreOrderList",
                "店内订单操作成功但刷新门控绑定失败 " +
                    "operation=$operation orderId=${target.orderId}"
            )
        }
        // Only the operated order's detail state is dropped, and the selection narrows to that
        // order.
        StoreOrderRuntimeData.invalidateDetailUiStates(shopId, setOf(target.orderId))
        StoreOrderRuntimeData.invalidateFilterIndex(shopId)
        writeFilterIndex(filterIndexState, null)
        writeKeyword(keywordState, null)
        writeText(textState, null)
        writeSelection(selectionState, setOf(target.orderId))
        writeVersion(versionState, nextVersion)
        CoreLogger.perf(
            "RefreshTrace",
            "store_order_trigger source=$operation orderId=${target.orderId} version=$nextVersion"
        )
        CoreProminentNoticeManager.showSuccess(
            context.getString(
                when (target.operationType) {
                    StoreOrderOperationType.REFUND -> R.string.pos_ui_refunded
                    StoreOrderOperationType.CANCEL -> R.string.pos_ui_order_canceled
                }
            )
        )
    }
}

private fun clearItemState(
    item: StoreOrderListItemUiState?,
    textState: MutableState<String?>,
    keywordState: MutableState<String?>,
    selectionState: MutableState<Set<Long>?>,
    versionState: MutableIntState,
    clearTokenState: MutableIntState,
    titlesState: MutableState<Map<Long, String>>,
    countsState: MutableState<Map<Long, Int>>,
    revisionsState: MutableIntState
) {
    // Only the first matching branch runs, so one call clears one layer: text first, then keyword,
    // then the item's cached title and count.
    when {
        readText(textState) != null -> {
            writeText(textState, null)
            writeKeyword(keywordState, null)
            writeSelection(selectionState, null)
            // Clearing text bumps the list version, while clearing only the keyword bumps the
            // separate clear token.
            writeVersion(versionState, readVersion(versionState) + 1)
        }
        readKeyword(keywordState) != null -> {
            writeKeyword(keywordState, null)
            writeIndex(clearTokenState, readIndex(clearTokenState) + 1)
        }
        // Removing an id absent from the maps leaves them unchanged, but the revision is still
        // bumped.
        item != null -> {
            writeTitles(titlesState, readTitles(titlesState) - item.id)
            writeCounts(countsState, readCounts(countsState) - item.id)
            writeRevision(revisionsState, readRevision(revisionsState) + 1)
        }
    }
}

private fun selectFilterItem(
    dimension: StoreOrderFilterUiState,
    targetIdState: MutableState<Long?>,
    dialogOpenState: MutableState<Boolean>,
    filterDraftState: MutableState<StoreOrderFilterUiState>,
    filterAppliedState: MutableState<Boolean>,
    item: StoreOrderListItemUiState
) {
    writeTargetId(targetIdState, item.id)
    writeSheetOpen(dialogOpenState, true)
    writeFilterPending(filterDraftState, dimension)
    writeActive(filterAppliedState, true)
}

private fun openDetailForItem(
    shopToken: ShopDataScopeToken?,
    shopId: Long?,
    coordinator: StoreOrderOperationCoordinator,
    context: Context,
    detailUiState: StoreOrderDetailUiState?,
    item: StoreOrderListItemUiState
) {
    // Detail opens only while the captured shop token is still current, the shop id still matches
    // and no operation is active; otherwise the click does nothing.
    if (
        shopToken != null &&
        shopToken == ShopDataScope.captureTokenOrNull() &&
        ShopDataScope.currentShopIdOrNull() == shopId &&
        coordinator.activeTarget() == null
    ) {
        openStoreOrderDetail(
            context,
            item.id,
            detailUiState?.takeIf { it.id == item.id }?.title ?: item.title,
            OrderWorkflowStage.CHECKOUT
        )
    }
}

private fun startOperation(
    shopId: Long?,
    shopToken: ShopDataScopeToken?,
    coordinator: StoreOrderOperationCoordinator,
    detailUiState: StoreOrderDetailUiState?,
    scope: CoroutineScope,
    refundDialogState: MutableState<StoreOrderRefundDialogPresentation>,
    context: Context,
    busyState: MutableState<Boolean>,
    detailOperationState: MutableState<Boolean>,
    item: StoreOrderListItemUiState
) {
    // Same guard as opening detail: a stale shop scope or an operation already in progress ignores
    // the request.
    if (
        ShopDataScope.currentShopIdOrNull() != shopId ||
        shopToken == null ||
        shopToken != ShopDataScope.captureTokenOrNull() ||
        coordinator.activeTarget() != null
    ) return
    // If no target can be frozen from the item, nothing starts.
    val target = freezeStoreOrderOperationTarget(item)
        ?: return
    when (target.operationType) {
        StoreOrderOperationType.REFUND -> writeRefundPresentation(
            refundDialogState,
            readRefundPresentation(refundDialogState).show(
                target,
                shopToken,
                detailUiState?.takeIf { it.id == target.orderId }?.refundDialogState
                    ?: StoreOrderRefundDialogUiState(target.amountText)
            )
        )
        StoreOrderOperationType.CANCEL -> {
            // Cancel requires the loaded detail to be for this same order; a refund does not.
            if (detailUiState?.id != target.orderId) return
            scope.launchIsolated(
                block = cancelOrderBlock(
                    target,
                    shopToken,
                    context,
                    busyState,
                    detailOperationState
                )
            )
        }
    }
}

private fun launchOperationItem(
    shopToken: ShopDataScopeToken?,
    shopId: Long?,
    coordinator: StoreOrderOperationCoordinator,
    scope: CoroutineScope,
    context: Context,
    item: StoreOrderListItemUiState
) {
    // Same shop-scope and idle-coordinator guard as the other item actions.
    if (
        shopToken == null ||
        shopToken != ShopDataScope.captureTokenOrNull() ||
        ShopDataScope.currentShopIdOrNull() != shopId ||
        coordinator.activeTarget() != null
    ) return
    scope.launchIsolated(block = itemOperationBlock(shopToken, context, item))
}
