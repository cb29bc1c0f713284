package com.selvero.xyxpos.pos.member

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.data.shop.ShopDataScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshMemberAfterOrderChange(
    orderIds: Set<Long>?,
    memberId: Long,
    selectedMemberId: MutableState<Long?>,
    memberDetailRefreshTrigger: MutableState<Long>,
) {
    // Captured before the IO check, so a shop data scope change during the check can be caught
    // afterwards.
    val requestToken = ShopDataScope.captureToken()
    // A null orderIds always refreshes without the lookup; otherwise memberCenterAffectedOrderCheck decides off the
    // main thread.
    val shouldRefresh = orderIds == null ||
        withContext(Dispatchers.IO) {
            memberCenterAffectedOrderCheck(
                orderIds = orderIds,
                token = requestToken,
                memberId = memberId,
            )
        }
    // Skip the refresh if the shop data scope changed while the check was running.
    if (!shouldRefresh || ShopDataScope.captureTokenOrNull() != requestToken) return

    requestMemberDetailRefresh(
        selectedMemberId = selectedMemberId,
        memberDetailRefreshTrigger = memberDetailRefreshTrigger,
        memberId = memberId,
    )
}
