/*
 * Renders a member list row: the indexed item is shown as a member card, highlighted when its id
 * equals the selected id, with the query passed as keyword.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selvero.xyxpos.pos.bean.member.MemberCenterMemberCardUiState

private class MemberCenterListItemContent(
    private val items: List<Any?>,
    private val selectedMemberId: Long?,
    private val onMemberClick: (Long) -> Unit,
    private val query: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Any item that is not a member card makes this cast throw.
        val member = items[index] as MemberCenterMemberCardUiState
        MemberCenterMemberListItem(
            member = member,
            selected = selectedMemberId != null && member.id == selectedMemberId,
            onClick = { onMemberClick(member.id) },
            keyword = query
        )
    }
}
