/*
 * For each merged-dish card, works out the card's current KDS process and a target process, then
 * calls OrderUtil to roll the item back when the panel is completed or to advance it otherwise.
 * Every card in the batch shares the same operationId. Only advances that report success produce a
 * KdsPrintedItem, which is paired with its card in the returned list. Skipped cards, rollbacks and
 * failures drop out, so the list can be shorter than the input.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.core.data.order.KdsDishAdvanceResult
import com.selvero.xyxpos.core.data.order.KdsDishItemType
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.kds.bean.KdsMergedDishDetailCardUiState
import com.selvero.xyxpos.kds.bean.KdsMergedDishDetailPanelUiState
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

/**
 * 批量执行合并菜动作，并只把成功执行的子项交给自动打印链路。
 */
internal suspend fun CoroutineScope.collectMergedDishActionResults(
    currentCards: List<KdsMergedDishDetailCardUiState>,
    activity: KdsActivity,
    panel: KdsMergedDishDetailPanelUiState,
    operationId: String,
): List<KdsActivity.KdsMergedDishActionResult> {
    // Cards are handled one after another, and any null result drops that card; an empty input
    // gives an empty list.
    return currentCards.mapNotNull { card ->
        val itemId = card.itemId ?: return@mapNotNull null
        // Cards without an itemId or orderId are skipped before any repository or OrderUtil call.
        val orderId = card.orderId ?: return@mapNotNull null
        val fromProcess = with(activity) { card.stage.toOrderGoodsKdsProcess() }
        // A completed panel moves the item back to the previous process, and an open panel moves
        // it forward.
        val toProcess = if (panel.completed) {
            activity.orderRepository.resolvePreviousKdsProcess(fromProcess)
        } else {
            activity.orderRepository.resolveNextKdsProcess(fromProcess)
        }
        // If the repository gives back the same process, there is no step to take, so the card is
        // skipped.
        if (fromProcess == toProcess) return@mapNotNull null
        runCatching {
            if (panel.completed) {
                when (card.itemType) {
                    // The boolean argument is false for GOODS and true for PACKAGE, and the rest
                    // of the call is the same.
                    KdsDishItemType.GOODS -> OrderUtil.rollbackKdsItem(
                        itemId,
                        false,
                        card.availableQuantity,
                        fromProcess,
                        operationId,
                    )

                    KdsDishItemType.PACKAGE -> OrderUtil.rollbackKdsItem(
                        itemId,
                        true,
                        card.availableQuantity,
                        fromProcess,
                        operationId,
                    )
                }
                // 回滚的子项不交给自动打印
                null
            } else {
                val result: KdsDishAdvanceResult = when (card.itemType) {
                    KdsDishItemType.GOODS -> OrderUtil.advanceKdsItem(
                        itemId,
                        false,
                        card.availableQuantity,
                        fromProcess,
                        operationId,
                    )

                    KdsDishItemType.PACKAGE -> OrderUtil.advanceKdsItem(
                        itemId,
                        true,
                        card.availableQuantity,
                        fromProcess,
                        operationId,
                    )
                }
                // An unsuccessful result is dropped quietly, with no log or failure message.
                if (result.success) {
                    KdsPrintedItem(
                        itemId,
                        card.itemType,
                        card.availableQuantity,
                    )
                } else {
                    null
                }
            }
        }.getOrElse { throwable ->
            if (throwable is CancellationException) throw throwable
            // A non-cancellation failure is logged and shown, and the remaining cards are still
            // processed.
            CoreLogger.e(
                "KdsActivity",
                "KDS合并菜品操作失败 orderId=$orderId itemId=$itemId",
                throwable,
            )
            activity.showDishActionFailure(throwable)
            null
        }?.let { printedItem ->
            KdsActivity.KdsMergedDishActionResult(
                card,
                printedItem,
            )
        }
    }
}
