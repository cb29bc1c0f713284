/*
 * Private suspend shortcut that maps a MemUserEntity to the member-center detail UI state through
 * toMemberCenterDetailUiState.
 */
package com.selvero.xyxpos.pos.member

import com.selvero.xyxpos.core.data.member.MemUserEntity
import com.selvero.xyxpos.pos.bean.member.MemberCenterMemberDetailUiState

private suspend fun MemUserEntity.memberDetailFromEntity(): MemberCenterMemberDetailUiState = toMemberCenterDetailUiState()
