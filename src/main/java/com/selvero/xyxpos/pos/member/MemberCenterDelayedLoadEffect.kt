/*
 * Waits 600 ms, then runs a fresh member load (refresh = true) for the keyword. It forwards every
 * list, paging, selection and tab state holder to loadRemoteMembers.
 */
package com.selvero.xyxpos.pos.member

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.pos.bean.member.MemberCenterUiState
import kotlinx.coroutines.delay

internal suspend fun memberCenterDelayedLoadEffect(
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
    // This is a suspending delay, so if the calling coroutine is cancelled during the wait, the
    // load never starts and no state is touched.
    delay(600L)
    // This passes refresh = true, like the immediate keyword search, while the current-keyword
    // effect passes false.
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
