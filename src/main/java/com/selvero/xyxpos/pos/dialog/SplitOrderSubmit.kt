/*
 * Saves a split or merged order group off the main thread and reports the outcome. It snapshots
 * the cards whose sort is not -1 and the removed order ids. It then runs saveSplitOrderGroup on
 * Dispatchers.IO, passing it the state holders, checks the shop data token, and calls the
 * completion callback with the primary order id. Failures are logged and passed to
 * handleSplitOrderSubmissionFailure, which chooses a message and may dismiss; isConfirmingState is
 * cleared on every exit.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.pendingLocalMutationOrNull
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.pos.bean.order.SplitOrderCardData
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitSplitOrder(
    cards: SnapshotStateList<SplitOrderCardData>,
    removedOrderIds: SnapshotStateList<Long>,
    orderId: Long,
    deskId: Long?,
    primaryOrderIdState: MutableState<Long>,
    refundedItemsState: MutableState<List<OrderGoodsItemEntity>>,
    refundedPackageItemsState: MutableState<List<OrderPackageItemEntity>>,
    tableNameState: MutableState<String>,
    latestOnSplitCompleteState: State<(Long) -> Unit>,
    isMergingSubmissionState: MutableState<Boolean>,
    localSaveFailedMessage: String,
    processingMessage: String,
    mergeFailedMessage: String,
    splitFailedMessage: String,
    latestOnDismissState: State<() -> Unit>,
    isConfirmingState: MutableState<Boolean>
) {
    try {
        // The token is taken before any work, so requireUnchanged compares against the shop data
        // scope as it was when the submission started.
        val generation = ShopDataScope.captureToken()
        // Cards with sort -1 are left out of the saved group.
        val cardSnapshots = cards.filter { it.sort != -1 }.map { card ->
            Triple(card, card.dishes.toList(), card.packageItems.toList())
        }
        // Card contents and removed ids are copied before the thread switch, so the IO save works
        // on plain lists that later UI edits cannot change.
        val deletedSourceIds = removedOrderIds.toList()
        withContext(Dispatchers.IO) {
            saveSplitOrderGroup(
                cardSnapshots = cardSnapshots,
                removedOrderIds = deletedSourceIds,
                deskId = deskId,
                primaryOrderIdState = primaryOrderIdState,
                refundedItemsState = refundedItemsState,
                refundedPackageItemsState = refundedPackageItemsState,
                tableNameState = tableNameState
            )
        }
        // This check runs after the save, and any exception it throws is caught below and reported
        // like a save failure.
        ShopDataScope.requireUnchanged(generation)

        latestOnSplitCompleteState.value.invoke(primaryOrderIdState.value)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that a cancelled coroutine stops instead of showing an error
        // notice.
        throw e
    } catch (e: Exception) {
        CoreLogger.e(
            "SplitOrder",
            "拆合单整组保存失败 merging=${isMergingSubmissionState.value} orderId=$orderId deskId=$deskId",
            e
        )
        handleSplitOrderSubmissionFailure(
            failure = e,
            showError = { isPendingLocal ->
                val localMutation = if (isPendingLocal) e.pendingLocalMutationOrNull() else null
                val message = when {
                    // Example: a pending local mutation with backendConfirmed true shows
                    // localSaveFailedMessage, and one with it false shows processingMessage. With
                    // no pending mutation, merging picks mergeFailedMessage over
                    // splitFailedMessage.
                    localMutation?.backendConfirmed == true -> localSaveFailedMessage
                    isPendingLocal -> processingMessage
                    isMergingSubmissionState.value -> mergeFailedMessage
                    else -> splitFailedMessage
                }
                CoreProminentNoticeManager.showError(message)
            },
            dismiss = latestOnDismissState.value
        )
    } finally {
        isConfirmingState.value = false
    }
}
