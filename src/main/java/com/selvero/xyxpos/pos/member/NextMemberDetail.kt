/*
 * Builds the next member-detail UI state by applying this MemberDetailUpdate to the previous state
 * with applyDetailUpdate.
 */
package com.selvero.xyxpos.pos.member

import com.selvero.xyxpos.core.data.member.MemberDetailUpdate
import com.selvero.xyxpos.pos.bean.member.MemberCenterMemberDetailUiState

internal suspend fun MemberDetailUpdate.nextMemberDetail(
    previous: MemberCenterMemberDetailUiState,
): MemberCenterMemberDetailUiState = previous.applyDetailUpdate(this)
