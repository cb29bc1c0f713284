/*
 * Runs an immediate member load for the given keyword with refresh = true. It forwards every list,
 * paging, selection and tab state holder to loadRemoteMembers.
 */
package com.selvero.xyxpos.pos.member

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.pos.bean.member.MemberCenterUiState

/**
 * This makes the same call as the delayed-load effect, only without the 600 ms wait. The keyword
 * comes from the caller, not from currentKeyword, which is still passed along.
 */
internal suspend fun memberCenterSearchWithKeywordEffect(
    keyword: String,
    memberListLoading: MutableState<Boolean>,
    memberSearchRequestSerial: MutableState<Int>,
    runtimeUiState: MutableState<MemberCenterUiState>,
    memberListContentReady: MutableState<Boolean>,
    memberListEndReached: MutableState<Boolean>,
    currentKeyword: MutableState<String>,
    currentPage: MutableState<Int>,
    selectedMemberId: MutableState<Long?>,
    selectedTabName: MutableState<String>,
    benefitsRuleExpanded: MutableState<Boolean>,
    context: Context
) {
    // memberSearchRequestSerial goes in as memberRequestToken, the same holder all three search
    // effects pass, so their loads share one request counter.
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
        refresh = true
    )
}
