/*
 * Binds one staff member to the select callback, giving a no-argument click action for that row.
 */
package com.selvero.xyxpos.pos.dialog

import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskStaffUiState

private class OpenDeskStaffSelectAction(
    private val onSelectStaff: (OpenDeskStaffUiState) -> Unit,
    private val staff: OpenDeskStaffUiState,
) : () -> Unit {
    override fun invoke() {
        onSelectStaff(staff)
    }
}
