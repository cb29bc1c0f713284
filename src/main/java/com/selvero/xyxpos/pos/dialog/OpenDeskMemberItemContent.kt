/*
 * Renders one lazy-list member row as a card whose click hands that member to onSelectMember.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskMemberUiState

@Composable
private fun LazyItemScope.OpenDeskMemberItemContent(
    items: List<OpenDeskMemberUiState>,
    index: Int,
    onSelectMember: (OpenDeskMemberUiState) -> Unit,
) {
    val item = items[index]
    // Rebuilt only when the callback or item changes, so recomposition keeps the same click
    // object.
    val onClick = remember(onSelectMember, item) {
        OpenDeskMemberSelectAction(onSelectMember, item)
    }
    OpenDeskMemberCard(
        member = item,
        onClick = onClick,
    )
}
