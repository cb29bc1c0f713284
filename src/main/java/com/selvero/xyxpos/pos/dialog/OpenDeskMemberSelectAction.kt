/*
 * Binds one member to the select callback as a no-argument click action that remember can cache.
 */
package com.selvero.xyxpos.pos.dialog

import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskMemberUiState

internal class OpenDeskMemberSelectAction(
    private val onSelectMember: (OpenDeskMemberUiState) -> Unit,
    private val member: OpenDeskMemberUiState,
) : () -> Unit {
    override fun invoke() {
        onSelectMember(member)
    }
}
