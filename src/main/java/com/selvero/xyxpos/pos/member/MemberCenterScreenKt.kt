package com.selvero.xyxpos.pos.member

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.pos.bean.member.MemberCenterMemberDetailUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterUiState
import com.selvero.xyxpos.pos.bean.member.MemberCreateFormInput
import com.selvero.xyxpos.pos.bean.member.MemberEmailBindDialogUiState
import com.selvero.xyxpos.pos.bean.member.MemberRechargeDialogUiState
import kotlinx.coroutines.Job

/**
 * These accessors only read or write the wrapped value and add no logic.
 */
private fun MutableState<MemberCenterUiState>.readUiState(): MemberCenterUiState {
    return value
}

private var MutableState<Boolean>.readLoadingList: Boolean
    get() = value
    set(v) {
        value = v
    }

private val MutableState<Job?>.readStatusPollingJob: Job?
    get() = value

private val MutableState<String?>.readPendingUpgradeUrl: String?
    get() = value

private var MutableState<Boolean>.readContentReady: Boolean
    get() = value
    set(v) {
        value = v
    }

private var MutableState<Boolean>.readMemberListEndReached: Boolean
    get() = value
    set(v) {
        value = v
    }

private var MutableState<Int>.readCurrentPage: Int
    get() = value
    set(v) {
        value = v
    }

private val MutableState<String>.readCurrentKeyword: String
    get() = value

private var MutableState<Int>.readPreviewRequestId: Int
    get() = value
    set(v) {
        value = v
    }

private var MutableState<Boolean>.readHasMorePendingGroup: Boolean
    get() = value
    set(v) {
        value = v
    }

private val MutableState<String?>.readPaySuccessOrderNo: String?
    get() = value

private val MutableState<Long?>.readPaySuccessOrderId: Long?
    get() = value

private var MutableState<Boolean>.readPrintingFollowUp: Boolean
    get() = value
    set(v) {
        value = v
    }

private val MutableState<MemberCenterMemberDetailUiState?>.readDetail: MemberCenterMemberDetailUiState?
    get() = value

private val MutableState<MemberCreateFormInput?>.readCreateForm: MemberCreateFormInput?
    get() = value

private var MutableState<Boolean>.readCreateLoading: Boolean
    get() = value
    set(v) {
        value = v
    }

private var MutableState<Boolean>.readCreateDiscountExpanded: Boolean
    get() = value
    set(v) {
        value = v
    }

private val MutableState<MemberCenterMemberDetailUiState?>.readEditForm: MemberCenterMemberDetailUiState?
    get() = value

private val MutableState<MemberEmailBindDialogUiState?>.readEmailBindDialog: MemberEmailBindDialogUiState?
    get() = value

private val MutableState<MemberRechargeDialogUiState?>.readRechargeDialog: MemberRechargeDialogUiState?
    get() = value

private val MutableState<String>.readRechargeAmountInput: String
    get() = value

private var MutableState<Boolean>.readRechargeConfirmEnabled: Boolean
    get() = value
    set(v) {
        value = v
    }

private var MutableState<Boolean>.readEditDiscountExpanded: Boolean
    get() = value
    set(v) {
        value = v
    }

// Empties the member search results and resets paging in both the screen state and the session.
private fun clearMemberSearchResults(
    previewRequestId: MutableState<Int>,
    uiState: MutableState<MemberCenterUiState>,
    loadingList: MutableState<Boolean>,
    contentReady: MutableState<Boolean>,
    memberListEndReached: MutableState<Boolean>,
    currentKeyword: MutableState<String>,
    currentPage: MutableState<Int>
) {
    // Bumping the counter makes any request id captured before this call differ from the current
    // one, so a result that arrives late can be recognised as stale.
    previewRequestId.readPreviewRequestId += 1
    uiState.value = uiState.readUiState().copy(searchResults = emptyList())
    // Copied after the state update so the session holds the emptied list; copy keeps every other
    // field of the state.
    MemberCenterScreenSession.uiState = uiState.readUiState()
    // Loading stops and the screen counts as ready even though there are no results.
    loadingList.readLoadingList = false
    contentReady.readContentReady = true
    MemberCenterScreenSession.contentReady = true
    // An empty list is treated as fully loaded, so nothing remains to page through.
    memberListEndReached.readMemberListEndReached = true
    MemberCenterScreenSession.memberListEndReached = true
    // Keyword and page return to their starting values; each screen field is mirrored into the
    // session right after it is set so the two stay equal.
    currentKeyword.value = ""
    MemberCenterScreenSession.currentKeyword = ""
    currentPage.readCurrentPage = 0
    MemberCenterScreenSession.currentPage = 0
}
