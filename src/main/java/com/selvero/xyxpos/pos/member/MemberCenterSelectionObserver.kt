/*
 * Watches the selected member id and refresh trigger as one pair; when either changes, the new
 * pair is handed on, which refreshes that member's details unless no member is selected.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import com.selvero.xyxpos.core.coroutine.collectLatestIsolated

private suspend fun observeMemberDetail(
    selectedMemberIdState: MutableState<Long?>,
    memberDetailRefreshTriggerState: MutableState<Long>,
    refreshMemberDetail: suspend (memberId: Long, refreshTrigger: Long) -> Unit
) {
    snapshotFlow {
        selectedMemberIdState.value to memberDetailRefreshTriggerState.value
    }.collectLatestIsolated { pair ->
        onMemberDetailPairChanged(pair, refreshMemberDetail)
    }
}
