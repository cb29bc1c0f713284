/*
 * Looks up a member by a raw scanned dynamic code and applies the result to the activity. After
 * the repository query, it drops the result if the activity's verification revision has changed.
 * Otherwise it shows an error, shows a not-found toast, or logs the member in. Each path that
 * returns normally clears `rawScanQuerying`.
 */
package com.selvero.xyxpos.selforder.ui

import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.selforder.R
import com.hjq.toast.Toaster
import java.util.concurrent.CancellationException

private class HandleRawMemberScanLambda(
    private val expectedRevision: Long,
    private val activity: SelfOrderActivity,
    private val raw: String,
) : suspend () -> Unit {
	override suspend fun invoke() { execute() }
    private suspend fun execute() {
        // Failures are kept in the Result so they can be reported below, but cancellation is
        // rethrown so the coroutine still stops.
        val result = runCatching { activity.memberRepository.queryMemberByDynamicCode(raw) }
            .onFailure { if (it is CancellationException) throw it }

        // A different revision means verification moved on during the query, so the result is
        // ignored silently.
        if (expectedRevision != activity.memberLoginVerificationRevision) {
            activity.rawScanQuerying = false
            return
        }

        val member = result.getOrNull()
        if (result.isFailure) {
            CoreProminentNoticeManager.showError(
                activity.memberLookupFailureMessage(result.exceptionOrNull()),
            )
        } else if (member == null) {
            Toaster.show(activity.getString(R.string.self_no_member_found))
        } else {
            activity.currentMember = member
            // Records which member was authorized through the dynamic code.
            activity.dynamicQrAuthorizedMemberId = member.memberId
            activity.memberLoginUiState = activity.memberLoginUiState.copy(
                inputText = SelfMemberScanInputPolicy.visibleInputAfterScan(),
                errorMessage = null,
            )
            Toaster.show(activity.getString(R.string.self_member_login_successful))
        }
        activity.rawScanQuerying = false
    }
}
