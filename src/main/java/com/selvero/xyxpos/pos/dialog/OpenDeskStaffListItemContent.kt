/*
 * Adapts a staff list to a lazy grid: invoke looks up the entry at the given index and renders an
 * OpenDeskStaffCard for it, with a click handler bound to that entry.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskStaffUiState

// Grid cell for one staff entry; tapping the card reports that staff to onSelectStaff.
class OpenDeskStaffListItemContent(
    private val items: List<OpenDeskStaffUiState>,
    private val onSelectStaff: (OpenDeskStaffUiState) -> Unit
) {

    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws.
        val item = items[index]
        // The handler is remembered per onSelectStaff and item pair, so the card keeps the same
        // lambda across recompositions.
        val onClick = remember(onSelectStaff, item) { { onSelectStaff(item) } }
        OpenDeskStaffCard(
            Modifier.fillMaxWidth(),
            item,
            onClick
        )
    }
}
