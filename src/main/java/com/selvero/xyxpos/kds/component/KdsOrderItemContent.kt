/*
 * Draws one row of an order card's item list inside a lazy list, chosen by position. The class
 * holds the items, selection state and callbacks captured when the list is built. Its invoke
 * operator runs with a LazyItemScope receiver and stacks an optional divider and a KdsOrderItemRow
 * in a column spaced 16 scaled units apart. Row clicks go back to the caller with the row's item,
 * and long press goes to the multi-select toggle.
 */
package com.selvero.xyxpos.kds.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.kds.bean.KdsOrderCardUiState
import com.selvero.xyxpos.kds.bean.KdsOrderItemUiState

/**
 * Per-index content for the item list of an order card.
 *
 * Each row is preceded by a divider, except the first one.
 */
internal class KdsOrderItemContent(
    private val items: List<KdsOrderItemUiState>,
    private val completedPage: Boolean,
    private val multiSelectMode: Boolean,
    private val selectedItemIds: Set<Long>,
    private val actionsEnabled: Boolean,
    private val onItemClick: (KdsOrderItemUiState) -> Unit,
    private val card: KdsOrderCardUiState,
    private val onToggleMultiSelect: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must come from a lazy list sized to items; an index outside that range throws.
        val item = items[index]
        val itemId = item.itemId
        Column(
            verticalArrangement = Arrangement.spacedBy(16.sdp()),
            horizontalAlignment = Alignment.Start,
        ) {
            // Dividers only separate rows, so a list with a single item shows none.
            if (index > 0) {
                Spacer(modifier = Modifier
                    .fillMaxWidth()
                    .height(1.sdp())
                    .background(KdsDesignTokens.divider))
            }
            // An item without an id is never checked, whatever the selection holds.
            val isSelected = itemId != null && itemId in selectedItemIds
            // Keyed on the callback and the item, so the row gets the same lambda instance across
            // recompositions until either of them changes.
            val onClick = remember(onItemClick, item) { { onItemClick(item) } }
            KdsOrderItemRow(
                state = item,
                isOrderCompleted = completedPage,
                index = index,
                multiSelectMode = multiSelectMode,
                isChecked = isSelected,
                isEnabled = actionsEnabled,
                onClick = onClick,
                // Long press toggles multi-select only when the card allows item selection.
                onLongClick = if (actionsEnabled &&
                    card.canPerformStageAction &&
                    card.supportsItemSelection
                ) {
                    onToggleMultiSelect
                } else {
                    null
                },
            )
        }
    }
}
