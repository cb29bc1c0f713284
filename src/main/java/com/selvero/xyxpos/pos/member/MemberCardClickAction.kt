/*
 * Binds one member card to a click callback; invoking it passes that card's id.
 */
package com.selvero.xyxpos.pos.member

import com.selvero.xyxpos.pos.bean.member.MemberCenterMemberCardUiState

private class MemberCardClickAction(
    private val onMemberClick: (Long) -> Unit,
    private val member: MemberCenterMemberCardUiState
) : () -> Unit {
    override fun invoke() {
        onMemberClick(member.id)
    }
}
