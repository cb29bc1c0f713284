/*
 * Builds the member title for an order page and applies it to the UI state only while that state
 * still expects it.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.member.MemUserEntity
import com.selvero.xyxpos.pos.bean.order.OrderPageUiState

internal fun resolveOrderMemberTitle(
    memberId: Long?,
    memberText: String,
    member: MemUserEntity?,
): String {
    if (memberId == null || memberId <= 0L) return ""

    // Existing text always wins over the profile.
    if (memberText.isNotBlank()) return memberText

    val fallback = CoreDatabaseManager.applicationContext.getString(
        R.string.core_common_member_format,
        memberId.toString(),
    )
    // A missing or mismatched profile yields the id-based formatted fallback.
    if (member?.id != memberId) return fallback

    val name = member.name.orEmpty().ifBlank { fallback }
    val mobile = member.mobile.orEmpty()
    // For example, name "Li" with mobile "138" gives "Li / 138", and a blank name gives the
    // fallback followed by " / 138".
    return if (mobile.isBlank()) name else "$name / $mobile"
}

internal fun OrderPageUiState.withResolvedMemberTitle(
    orderId: Long,
    memberId: Long,
    title: String,
): OrderPageUiState {
    // Results for another order or member, or arriving after a refresh, are dropped.
    if (this.orderId != orderId || this.memberId != memberId || !memberTitleNeedsRefresh) return this
    return copy(memberTitle = title, memberTitleNeedsRefresh = false)
}
