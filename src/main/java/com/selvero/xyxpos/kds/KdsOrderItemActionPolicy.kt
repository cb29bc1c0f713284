/*
 * Works out which stage actions, advance or roll back, a single dish allows. From that it builds
 * the dish quantity dialog state and a one-dish card used for rollback. resolve is the shared
 * gate. dialogState calls it to choose the actions and default quantity, and rollbackCard calls it
 * again against the current cards, so a dialog whose dish has moved or emptied yields null.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.core.data.order.KdsDishItemType
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.kds.bean.KdsCardActionType
import com.selvero.xyxpos.kds.bean.KdsOrderCardUiState
import com.selvero.xyxpos.kds.bean.KdsOrderItemUiState
import com.selvero.xyxpos.kds.bean.KdsOrderQuantityDialogUiState
import com.selvero.xyxpos.kds.bean.KdsStageTabType

/**
 * 菜品可执行动作（推进、退回）的判断，以及菜品数量弹窗和退回卡片的构造。
 */
object KdsOrderItemActionPolicy {

    fun resolve(
        item: KdsOrderItemUiState,
        card: KdsOrderCardUiState
    ): Set<KdsCardActionType> {
        // An empty set comes back unless the card allows stage actions and the dish has an id and
        // a positive available quantity.
        if (!card.canPerformStageAction || item.itemId == null || item.availableQuantity <= 0) {
            return emptySet()
        }
        // The order mismatch check runs only when both sides carry an order id.
        if (item.orderId != null && card.orderId != null && item.orderId != card.orderId) {
            return emptySet()
        }
        // On the COMPLETED tab a dish qualifies only when its stage equals the card's
        // rollbackSourceStage and is not WAIT_GARNISH. On the other tabs it must be unfinished and
        // in the card's stage.
        val isInSelectedStage = if (card.stage == KdsStageTabType.COMPLETED) {
            item.stage != KdsStageTabType.WAIT_GARNISH && item.stage == card.rollbackSourceStage
        } else {
            !item.completed && item.stage == card.stage
        }
        if (!isInSelectedStage) return emptySet()
        val actions = mutableSetOf<KdsCardActionType>()
        // Example: a WAIT_COOKING dish gets ADVANCE and ROLLBACK, a WAIT_GARNISH dish gets only
        // ADVANCE, and a COMPLETED dish gets only ROLLBACK.
        if (item.stage != KdsStageTabType.COMPLETED) actions += KdsCardActionType.ADVANCE
        if (item.stage != KdsStageTabType.WAIT_GARNISH) {
            actions += KdsCardActionType.ROLLBACK
        }
        return actions
    }

    /**
     * Finds the first card of the dialog's order that holds the dish at its source stage. It
     * returns a copy narrowed to that one dish, with the revoke label and the source stage set. It
     * returns null when the dialog does not offer rollback or resolve no longer allows it.
     */
    fun rollbackCard(
        state: KdsOrderQuantityDialogUiState,
        cards: List<KdsOrderCardUiState>
    ): KdsOrderCardUiState? {
        if (KdsCardActionType.ROLLBACK !in state.availableActions) return null
        val card = cards.firstOrNull { candidate ->
            candidate.orderId == state.orderId &&
                candidate.items.any { item ->
                    item.itemId == state.itemId &&
                        item.itemType == state.itemType &&
                        item.stage == state.sourceStage
                }
        } ?: return null
        val item = card.items.firstOrNull { candidate ->
            candidate.itemId == state.itemId &&
                candidate.itemType == state.itemType &&
                candidate.stage == state.sourceStage
        } ?: return null
        if (KdsCardActionType.ROLLBACK !in resolve(item, card)) return null
        return card.copy(
            items = listOf(item),
            stageActionText = CoreText.resource(com.selvero.xyxpos.core.R.string.core_common_revoke),
            rollbackSourceStage = state.sourceStage
        )
    }

    /**
     * Returns null when the dish has no actions or no order id can be found. The dish's own order
     * id comes first, then the card's.
     */
    fun dialogState(
        item: KdsOrderItemUiState,
        card: KdsOrderCardUiState,
        itemName: String
    ): KdsOrderQuantityDialogUiState? {
        val actions = resolve(item, card)
        if (actions.isEmpty()) return null
        val orderId = item.orderId ?: card.orderId ?: return null
        if (card.orderId != null && card.orderId != orderId) return null
        // The selected quantity starts at 1 when the dish can advance, and otherwise at the full
        // amount, for example 4 for a rollback-only dish with 4 available. checkNotNull holds
        // because resolve already required an itemId.
        return KdsOrderQuantityDialogUiState(
            itemId = checkNotNull(item.itemId),
            itemType = item.itemType,
            orderId = orderId,
            batchCreatedAtMillis = card.batchCreatedAtMillis,
            itemName = itemName,
            orderCode = card.orderCode,
            quantityText = item.quantityText,
            currentQuantity = item.availableQuantity,
            selectedQuantity = if (KdsCardActionType.ADVANCE in actions) 1 else item.availableQuantity,
            maxQuantity = item.availableQuantity,
            sourceStage = item.stage,
            availableActions = actions,
            stageActionText = CoreText.resource(
                when (item.stage) {
                    // The action label follows the dish's current stage, not the card's tab.
                    KdsStageTabType.WAIT_GARNISH -> R.string.kds_prep
                    KdsStageTabType.WAIT_COOKING -> R.string.kds_cook
                    KdsStageTabType.WAIT_PASS -> R.string.kds_serve
                    KdsStageTabType.COMPLETED -> com.selvero.xyxpos.core.R.string.core_common_completed
                }
            ),
            noteLines = item.noteLines
        )
    }
}
