/*
 * Reloads the member list for the keyword already held in currentKeyword, with refresh = false. It
 * forwards the same shared state holders as the other search effects to loadRemoteMembers.
 */
package com.selvero.xyxpos.pos.member

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.pos.bean.member.MemberCenterUiState

internal suspend fun memberCenterSearchCurrentKeywordEffect(
    currentKeyword: MutableState<String>,
    memberListLoading: MutableState<Boolean>,
    memberSearchRequestSerial: MutableState<Int>,
    runtimeUiState: MutableState<MemberCenterUiState>,
    memberListContentReady: MutableState<Boolean>,
    memberListEndReached: MutableState<Boolean>,
    currentPage: MutableState<Int>,
    selectedMemberId: MutableState<Long?>,
    selectedTabName: MutableState<String>,
    benefitsRuleExpanded: MutableState<Boolean>,
    context: Context
) {
    // The keyword is copied into a String once, before the call. loadRemoteMembers therefore gets
    // the value as it stood when this effect ran, even if currentKeyword changes while the load
    // suspends.
    val keyword = currentKeyword.value
    // This passes refresh = false, where the two keyword search effects pass true; how false
    // changes paging or clearing is handled inside loadRemoteMembers.
    loadRemoteMembers(
        isLoading = memberListLoading,
        memberRequestToken = memberSearchRequestSerial,
        uiState = runtimeUiState,
        contentReady = memberListContentReady,
        memberListEndReached = memberListEndReached,
        currentKeyword = currentKeyword,
        currentPage = currentPage,
        selectedMemberId = selectedMemberId,
        selectedTabName = selectedTabName,
        benefitsRuleExpanded = benefitsRuleExpanded,
        context = context,
        keyword = keyword,
        refresh = false
    )
}
