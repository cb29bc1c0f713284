package com.selvero.xyxpos.pos.member

import androidx.compose.runtime.withFrameNanos

internal suspend fun onMemberDetailPairChanged(
    pair: Pair<Long?, Long>,
    refreshMemberDetail: suspend (memberId: Long, refreshTrigger: Long) -> Unit
) {
    val (memberId, refreshTrigger) = pair
    // A null member id means no selection, so nothing is refreshed.
    if (memberId == null) return

    // Wait for the next frame before reloading the details.
    withFrameNanos { }
    refreshMemberDetail(memberId, refreshTrigger)
}
