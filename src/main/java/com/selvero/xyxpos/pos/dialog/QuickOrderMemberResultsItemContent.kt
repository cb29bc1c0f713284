/*
 * Renders the member result card for one grid index. The card's selected flag comes from whether
 * the member's id equals currentMemberId, not from the stored flag, and a click passes that member
 * to onSelect.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskMemberUiState

private class QuickOrderMemberResultsItemContent(
    private val items: List<OpenDeskMemberUiState>,
    private val currentMemberId: Long?,
    private val onSelect: (OpenDeskMemberUiState) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val member = items[index]
        QuickOrderMemberResultCard(
            member = member.copy(selected = member.id == currentMemberId),
            onClick = remember(onSelect, member) { { onSelect(member) } }
        )
    }
}
