/*
 * Renders one order card in a lazy list, looked up by index from the supplied order list.
 * Selection is scoped to a single card: only the card whose key matches the active card key gets
 * multi-select mode and the selected item ids. Clicks on the card, its footer and its items are
 * routed to the caller's callbacks, with the order card bound in.
 */
package com.selvero.xyxpos.kds

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.selvero.xyxpos.kds.bean.KdsOrderCardUiState
import com.selvero.xyxpos.kds.bean.KdsOrderItemUiState
import com.selvero.xyxpos.kds.bean.KdsScreenUiState
import com.selvero.xyxpos.kds.component.KdsOrderCard

/**
 * The constructor captures the list data and callbacks; invoke is then called per index, and an
 * index outside items throws.
 */
private class KdsOrderModeItemContent(
    private val items: List<KdsOrderCardUiState>,
    private val uiState: KdsScreenUiState,
    private val pickupManualEnabled: Boolean,
    private val onToggleOrderMultiSelect: (KdsOrderCardUiState) -> Unit,
    private val onOrderCardActionClick: (KdsOrderCardUiState) -> Unit,
    private val onOrderItemClick: (KdsOrderCardUiState, Long) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val orderCard = items[index]
        // Only one card can be in selection context at a time; the others show no selection even
        // if selectedItemIds is non-empty.
        val isCardContext =
            uiState.orderSelectionState.activeCardKey == orderCard.cardKey
        val enabled = !uiState.actionRunning
        KdsOrderCard(
            card = orderCard,
            modifier = Modifier,
            isActive = pickupManualEnabled,
            multiSelectMode = isCardContext,
            selectedItemIds = if (isCardContext) uiState.orderSelectionState.selectedItemIds else emptySet(),
            actionsEnabled = enabled,
            onSelectAllClick = remember(onToggleOrderMultiSelect, orderCard) {
                { onToggleOrderMultiSelect(orderCard) }
            },
            onFooterClick = remember(onOrderCardActionClick, orderCard) {
                { onOrderCardActionClick(orderCard) }
            },
            onItemClick = remember(onOrderItemClick, orderCard) {
                { item: KdsOrderItemUiState -> item.itemId?.let { itemId -> onOrderItemClick(orderCard, itemId) } }
            },
        )
    }
}
