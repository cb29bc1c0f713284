/*
 * Reconciles the order screen's temporary dish selection, dish quantity dialog and stage
 * completion dialog against the current order cards. It returns an updated screen state. Each of
 * these survives only if its card's batch time is still inside the station's display window. The
 * selection and the quantity dialog also need the dish to still allow an action, as judged by
 * KdsDishAdvancePolicy or KdsOrderItemActionPolicy.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.core.kds.KdsOrderTimeWindow
import com.selvero.xyxpos.core.kds.KdsStationSettings
import com.selvero.xyxpos.kds.bean.KdsOrderCardUiState
import com.selvero.xyxpos.kds.bean.KdsOrderItemUiState
import com.selvero.xyxpos.kds.bean.KdsOrderQuantityDialogUiState
import com.selvero.xyxpos.kds.bean.KdsOrderSelectionUiState
import com.selvero.xyxpos.kds.bean.KdsScreenUiState
import com.selvero.xyxpos.kds.bean.KdsStageCompletionDialogUiState

/**
 * 订单视图的临时选择、菜品弹层和阶段完成弹层都以当前可执行的订单事实为准，
 * 不在显示时间范围内或已不可操作的动作入口会被清除。
 */
object KdsOrderActionStatePolicy {
    fun reconcile(
        screen: KdsScreenUiState,
        selection: KdsOrderSelectionUiState,
        quantity: KdsOrderQuantityDialogUiState?,
        completion: KdsStageCompletionDialogUiState?,
        actionRunning: Boolean,
        settings: KdsStationSettings,
        nowMillis: Long = System.currentTimeMillis()
    ): KdsScreenUiState {
        // While an action is running, the given states are put back unchanged, with no check
        // against the cards or the time window.
        if (actionRunning) {
            return screen.copy(
                orderSelectionState = selection,
                quantityDialogState = quantity,
                stageCompletionDialogState = completion,
                actionRunning = true
            )
        }
        // Example: with a display range of 3,600,000 ms and now at 10,000,000, windowStart is
        // 6,400,000. KdsOrderTimeWindow.includes decides how each batch time compares to it.
        val windowStart = nowMillis - settings.displayRangeMillis()
        val cards = screen.orderCards
        val activeCard = cards.firstOrNull { card ->
            card.cardKey == selection.activeCardKey &&
                KdsOrderTimeWindow.includes(card.batchCreatedAtMillis, windowStart)
        }
        // If the active card is gone or falls outside the window, the whole selection resets to
        // its default state.
        val reconciledSelection = if (activeCard == null) {
            KdsOrderSelectionUiState()
        } else {
            // Only the selected ids that are still on the active card and may still advance are
            // kept. Dishes without an itemId can never stay selected.
            selection.copy(
                selectedItemIds = selection.selectedItemIds intersect activeCard.items
                    .filter { item -> KdsDishAdvancePolicy.canAdvance(item, activeCard) }
                    .mapNotNull { item -> item.itemId }
                    .toSet()
            )
        }
        // The quantity dialog stays only if its own batch time is in the window and some in-window
        // card of the same order still holds the dish. The dish must match by id, type and source
        // stage and still have at least one action.
        val allowedDish = quantity?.takeIf { dialog ->
            KdsOrderTimeWindow.includes(dialog.batchCreatedAtMillis, windowStart) &&
                cards.any { card ->
                    KdsOrderTimeWindow.includes(card.batchCreatedAtMillis, windowStart) &&
                        card.orderId == dialog.orderId &&
                        card.items.any { item ->
                            item.itemId == dialog.itemId &&
                                item.itemType == dialog.itemType &&
                                item.stage == dialog.sourceStage &&
                                KdsOrderItemActionPolicy.resolve(item, card).isNotEmpty()
                        }
                }
        }
        // The completion dialog is checked only for an in-window card with the same key, not for
        // the actions that remain.
        val allowedStageCompletion = completion?.takeIf { dialog ->
            cards.any { card ->
                card.cardKey == dialog.cardKey &&
                    KdsOrderTimeWindow.includes(card.batchCreatedAtMillis, windowStart)
            }
        }
        return screen.copy(
            orderSelectionState = reconciledSelection,
            quantityDialogState = allowedDish,
            stageCompletionDialogState = allowedStageCompletion,
            actionRunning = actionRunning
        )
    }
}
