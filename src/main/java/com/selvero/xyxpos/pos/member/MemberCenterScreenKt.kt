/*
 * Runs the member center screen's list and scan logic: members looked up remotely, by keyword page
 * or by scanned dynamic code, are written into Compose MutableState holders, and each write is
 * also copied into MemberCenterScreenSession. loadRemoteMembers and requestMemberScan share one
 * request token state. Each refresh, scan or clear bumps the token, and a response is applied only
 * while its token is still current, so the newest action wins. The saved keyword, page and
 * end-reached flag decide whether the next load appends or starts over. Two DisposableEffect
 * composables tie the scanner listener and the telemetry calls to the lifecycle owner, and
 * disposal cancels the running scan job.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.pos.bean.member.MemberCenterMemberDetailUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterUiState
import com.selvero.xyxpos.pos.bean.member.MemberCreateFormInput
import com.selvero.xyxpos.pos.bean.member.MemberEmailBindDialogUiState
import com.selvero.xyxpos.pos.bean.member.MemberRechargeDialogUiState
import kotlinx.coroutines.Job
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.core.input.CoreScannerInputManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberCenterDetailTab
import com.hjq.toast.Toaster
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * The read* accessors below only forward to the wrapped value. Assigning through the var ones
 * writes MutableState.value, so Compose sees the change exactly as it would see a direct
 * assignment.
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
    // Callers pass the shared member request token here. Bumping it makes any list or scan
    // response still in flight fail its token check, so an old response cannot refill the list
    // after it was cleared.
    previewRequestId.readPreviewRequestId += 1
    uiState.value = uiState.readUiState().copy(members = emptyList())
    MemberCenterScreenSession.uiState = uiState.readUiState()
    loadingList.readLoadingList = false
    contentReady.readContentReady = true
    MemberCenterScreenSession.contentReady = true
    // Marking the end as reached with page 0 stops further appends until a new keyword is loaded.
    memberListEndReached.readMemberListEndReached = true
    MemberCenterScreenSession.memberListEndReached = true
    currentKeyword.value = ""
    MemberCenterScreenSession.currentKeyword = ""
    currentPage.readCurrentPage = 0
    MemberCenterScreenSession.currentPage = 0
}

/**
 * Serves both as the requested page size and as the end-of-list threshold. A page returning fewer
 * than 20 members ends paging.
 */
private const val MemberListPageSize = 20

// Token taken by the most recent list refresh, so a refresh whose token was taken over by a scan
// still ends its own loading state.
private var latestRefreshToken = 0

// Loads a page of members for the keyword. A refresh starts a new request token and always loads page 1;
// results that arrive for an outdated token are dropped.
internal suspend fun loadRemoteMembers(
    isLoading: MutableState<Boolean>,
    memberRequestToken: MutableState<Int>,
    uiState: MutableState<MemberCenterUiState>,
    contentReady: MutableState<Boolean>,
    memberListEndReached: MutableState<Boolean>,
    currentKeyword: MutableState<String>,
    currentPage: MutableState<Int>,
    selectedMemberId: MutableState<Long?>,
    selectedTabName: MutableState<String>,
    benefitsRuleExpanded: MutableState<Boolean>,
    context: Context,
    keyword: String,
    refresh: Boolean
) {
    // An append that arrives while a load is running is ignored. A refresh goes ahead even while
    // loading and takes over with a newer token.
    if (isLoading.value && !refresh) {
        return
    }
    val normalizedKeyword = keyword.trim()
    // A blank or whitespace-only keyword never reaches the server, even on refresh. It clears the
    // results, which also invalidates pending responses.
    if (normalizedKeyword.isBlank()) {
        clearMemberSearchResults(
            memberRequestToken,
            uiState,
            isLoading,
            contentReady,
            memberListEndReached,
            currentKeyword,
            currentPage
        )
        return
    }

    if (refresh) {
        memberRequestToken.value = memberRequestToken.value + 1
        // latestRefreshToken is a top-level variable, so it is shared by every call in the
        // process, not by one screen.
        latestRefreshToken = memberRequestToken.value
    }
    // An append does not bump the token. It reuses the token of the last refresh, so a later
    // refresh, scan or clear makes its result stale.
    val requestToken = memberRequestToken.value
    // The next page is used only for an append on the keyword already loaded. For example, an
    // append for keyword "ab" after page 2 of "ab" requests page 3, but an append for "abc" starts
    // again at page 1.
    val requestPage = if (!refresh && normalizedKeyword == currentKeyword.value) currentPage.value + 1 else 1
    isLoading.value = true
    val result = try {
        Result.success(
            MemberRemoteRepository.fetchMemberList(requestPage, MemberListPageSize, normalizedKeyword)
        )
    } catch (throwable: Throwable) {
        // Cancellation is rethrown so the coroutine still stops when cancelled. Every other
        // throwable becomes a failed Result and is handled below.
        if (throwable is CancellationException) {
            throw throwable
        }
        Result.failure(throwable)
    }
    // A success whose token has changed since the request started is dropped without touching any
    // state.
    if (result.isSuccess && requestToken == memberRequestToken.value) {
        val rawMembers = result.getOrThrow()
        // The mapping runs on Dispatchers.Default. The state writes after it run back on the
        // caller's context.
        val nextMembers = withContext(Dispatchers.Default) {
            rawMembers.toMemberCenterDetailUiStates()
        }
        val mergedMembers =
            if (requestPage == 1) nextMembers else (uiState.value.members + nextMembers).distinctBy { it.id }
        uiState.value = uiState.value.copy(members = mergedMembers)
        MemberCenterScreenSession.uiState = uiState.value
        contentReady.value = true
        MemberCenterScreenSession.contentReady = true
        MemberCenterScreenSession.currentKeyword = normalizedKeyword.also { currentKeyword.value = it }
        currentPage.value = requestPage
        MemberCenterScreenSession.currentPage = requestPage
        // With a page size of 20, a page of 7 members ends paging, while a full page of 20 allows
        // another append.
        MemberCenterScreenSession.memberListEndReached =
            (nextMembers.isEmpty() || nextMembers.size < MemberListPageSize).also { memberListEndReached.value = it }
        // If the selected member is no longer in the merged list, the selection is dropped and the
        // tab and the benefits rule panel go back to their defaults, in both the state and the
        // session.
        if (selectedMemberId.value != null && mergedMembers.none { it.id == selectedMemberId.value }) {
            selectedMemberId.value = null
            selectedTabName.value = MemberCenterDetailTab.defaultVisibleTab.name
            benefitsRuleExpanded.value = false
            MemberCenterScreenSession.selectedMemberId = null
            MemberCenterScreenSession.selectedTabName = MemberCenterDetailTab.defaultVisibleTab.name
            MemberCenterScreenSession.benefitsRuleExpanded = false
        }
    }
    result.exceptionOrNull()?.let { throwable ->
        if (requestToken == memberRequestToken.value) {
            CoreLogger.e(
                "mMember",
                "会员中心加载会员列表失败 keyword=$normalizedKeyword current=$requestPage",
                throwable
            )
            // The server's failure text is preferred when it has one. Otherwise the generic
            // list-loading message is shown.
            Toaster.show(
                throwable.requestFailureTextOrNull()?.resolve(context)
                    ?: context.getString(R.string.pos_member_list_loading_failed)
            )
            contentReady.value = true
            MemberCenterScreenSession.contentReady = true
        }
    }
    // Appends always clear the flag. A refresh clears it unless a newer refresh has started, so a
    // newer refresh keeps its own loading state.
    if (!refresh || requestToken == memberRequestToken.value || requestToken == latestRefreshToken) {
        isLoading.value = false
    }
}

// Handles a scanned code: cancels the running scan, takes a new request token and looks the member up.
private fun requestMemberScan(
    scope: CoroutineScope,
    scanJob: MutableState<Job?>,
    memberRequestToken: MutableState<Int>,
    scannedCode: MutableState<String?>,
    scanLoading: MutableState<Boolean>,
    context: Context,
    uiState: MutableState<MemberCenterUiState>,
    contentReady: MutableState<Boolean>,
    currentKeyword: MutableState<String>,
    selectedMemberId: MutableState<Long?>,
    selectedTabName: MutableState<String>,
    benefitsRuleExpanded: MutableState<Boolean>,
    memberListEndReached: MutableState<Boolean>,
    currentPage: MutableState<Int>,
    rawCode: String
) {
    val normalizedCode = rawCode.trim()
    if (normalizedCode.isNotBlank()) {
        // A new scan always replaces the previous one. The old job is cancelled, and the token
        // bump also invalidates any list load that is still running.
        scanJob.value?.cancel()
        memberRequestToken.value = memberRequestToken.value + 1
        val requestToken = memberRequestToken.value
        scannedCode.value = null
        // The job is stored in scanJob so that the next scan or the disposal of the scanner effect
        // can cancel it.
        scanJob.value = scope.launchIsolated {
            scanLoading.value = true
            val result = try {
                Result.success(
                    MemberRemoteRepository.fetchMemberByDynamicCode(normalizedCode)
                )
            } catch (throwable: Throwable) {
                if (throwable is CancellationException) {
                    throw throwable
                }
                Result.failure(throwable)
            }
            // A stale scan response only turns off the scan spinner. It does not change the list,
            // the selection or show a toast.
            if (requestToken != memberRequestToken.value) {
                CoreLogger.w("mMember", "忽略过期会员扫码响应")
                scanLoading.value = false
            } else {
                result.onSuccess { detail ->
                    if (detail == null) {
                        CoreLogger.w("mMember", "会员中心扫码未找到会员")
                        Toaster.show(context.getString(R.string.pos_member_scan_not_found))
                    } else {
                        val mappedMember = detail.toMemberCenterDetailUiState()
                        // The scanned member is appended to the current list. If a member with the
                        // same id is already there, distinctBy keeps the existing entry, and only
                        // the selection moves to it.
                        val nextMembers =
                            (uiState.value.members + mappedMember).distinctBy { it.id }
                        uiState.value = uiState.value.copy(members = nextMembers)
                        MemberCenterScreenSession.uiState = uiState.value
                        contentReady.value = true
                        MemberCenterScreenSession.contentReady = true
                        currentKeyword.value = normalizedCode
                        MemberCenterScreenSession.currentKeyword = normalizedCode
                        currentPage.value = 1
                        MemberCenterScreenSession.currentPage = 1
                        // Setting the keyword to the scanned code and marking the end as reached
                        // stops a later append from paging through results for that code.
                        memberListEndReached.value = true
                        MemberCenterScreenSession.memberListEndReached = true
                        MemberCenterScreenSession.selectedMemberId = mappedMember.id
                        selectedMemberId.value = mappedMember.id
                        MemberCenterScreenSession.selectedTabName = MemberCenterDetailTab.defaultVisibleTab.name
                        selectedTabName.value = MemberCenterDetailTab.defaultVisibleTab.name
                        MemberCenterScreenSession.benefitsRuleExpanded = false
                        benefitsRuleExpanded.value = false
                        CoreLogger.i(
                            "mMember",
                            "会员中心扫码搜索成功 memberId=${mappedMember.id}"
                        )
                    }
                }.onFailure { throwable ->
                    CoreLogger.e(
                        "mMember",
                        "会员中心扫码搜索异常 codeLength=${normalizedCode.length}",
                        throwable
                    )
                    Toaster.show(
                        throwable.requestFailureTextOrNull()?.resolve(context)
                            ?: context.getString(R.string.pos_member_action_load_failed)
                    )
                }
                // On the current-token path, the spinner is cleared only after the success or
                // failure handling has finished.
                scanLoading.value = false
            }
        }
    }
}

// Keeps the scanner listener registered only while the screen is at least resumed.
@Composable
private fun MemberScannerInputEffect(
    lifecycleOwner: LifecycleOwner,
    onScanSubmitted: State<(String) -> Unit>,
    scanJob: MutableState<Job?>
) {
    DisposableEffect(lifecycleOwner) {
        // The listener reads onScanSubmitted.value each time a code arrives, so it always calls
        // the latest callback without registering again.
        val listener = CoreScannerInputManager.Listener { code ->
            CoreLogger.i("mMember", "收到会员中心扫码结果 length=${code.length}")
            onScanSubmitted.value.invoke(code)
        }

        fun updateScannerRegistration() {
            // This runs on every lifecycle event. The listener is added only in RESUMED and
            // removed in any lower state, so scans are ignored while the screen is paused or in
            // the background.
            if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                CoreScannerInputManager.addListener(listener)
            } else {
                CoreScannerInputManager.removeListener(listener)
            }
        }

        val observer = LifecycleEventObserver { _, _ ->
            updateScannerRegistration()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Sets the registration for the lifecycle state the owner is already in.
        updateScannerRegistration()
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            CoreScannerInputManager.removeListener(listener)
            // Cancelling the scan job on dispose stops a pending scan from writing state or
            // showing toasts after the effect leaves composition.
            scanJob.value?.cancel()
        }
    }
}

/**
 * Reports telemetry on lifecycle events. On resume it marks the open frame as ready, measured from
 * openStartedAtMillis. On pause it reports the memory state together with the member selected at
 * that moment, read from the State when the event fires. The effect is re-created when the
 * lifecycle owner changes, and disposal removes the observer so no reports follow.
 */
@Composable
private fun MemberLifecycleEffect(
    lifecycleOwner: LifecycleOwner,
    context: Context,
    openStartedAtMillis: Long,
    selectedMemberId: State<Long?>
) {
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> MemberCenterTelemetry.markOpenFrameReady(context, openStartedAtMillis)
                Lifecycle.Event.ON_PAUSE -> MemberCenterTelemetry.reportMemoryState(context, selectedMemberId.value)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
}
