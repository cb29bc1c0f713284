package com.selvero.xyxpos.selforder.ui

import android.view.KeyEvent
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.order.OrderSubmissionSnapshotException
import com.selvero.xyxpos.core.data.order.toUserText
import com.selvero.xyxpos.core.input.CoreScannerKeyInput
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.base.SelfBaseActivity
import com.selvero.xyxpos.selforder.bean.SelfMemberLoginUiState
import com.selvero.xyxpos.selforder.data.SelfOrderSubmissionException
import com.hjq.toast.Toaster
import java.util.concurrent.CancellationException
import kotlinx.coroutines.isActive

// Member-login scanning flow, member lookup and the order failure messages.
// Members used here but declared elsewhere in the class:
//   val memberRepository: SelfMemberRepository
//   var currentMember: SelfOrderMemberUiState?
//   var showMemberDialog: Boolean
//   private val showMemberRegisterDialog: Boolean
//   private val productOptionDialogState: SelfProductOptionDialogUiState?
//   var memberLoginUiState: SelfMemberLoginUiState
//   private val preparingConfirmation: Boolean
//   private val orderConfirmation: SelfOrderConfirmUiState?
//   private val submitting: Boolean
//   private fun queryMemberByKeyword(keyword: String, visibleInput: String)
//   fun closeMemberLoginVerification()
class SelfOrderActivity : SelfBaseActivity() {
    private val rawScanBuffer = CoreScannerKeyInput()

    private var memberLoginVerificationRevision = 0L

    private var dynamicQrAuthorizedMemberId: Long? = null

    private var rawScanQuerying = false

    companion object {
        /**
         * E.g. productId 42 gives "p:42|simple".
         */
        private fun simpleCartLineId(productId: Long): String = "p:$productId|simple"
    }

    private fun resolveOrderFailureMessage(throwable: Throwable): String {
        return when (throwable) {
            is OrderSubmissionSnapshotException -> throwable.toUserText().resolve(this)
            is SelfOrderSubmissionException.SoldOut -> {
                getString(R.string.self_selected_item_is_sold_out_please_choose_another_item)
            }

            is SelfOrderSubmissionException.ProductUnavailable -> {
                getString(R.string.self_a_selected_item_is_no_longer_available_return_to_the)
            }

            is SelfOrderSubmissionException.InsufficientStock -> {
                getString(R.string.self_insufficient_stock_only_left_format, throwable.availableCount)
            }

            else -> throwable.requestFailureTextOrNull()
                ?.resolve(this)
                ?: getString(R.string.self_order_submission_failed_please_try_again_later)
        }
    }

    private fun memberLookupFailureMessage(failure: Throwable?): String {
        // Only a non-null failure is logged; null falls through to the generic message.
        failure?.let { CoreLogger.e("SelfMember", "会员查询失败", it) }
        return failure.requestFailureTextOrNull()?.resolve(this)
            ?: getString(R.string.self_member_query_failed)
    }

    private fun openMemberDialog() {
        closeMemberLoginVerification()
        // Clears keystrokes buffered before opening, so they don't merge into the dialog's first
        // scan.
        rawScanBuffer.clear()
        memberLoginUiState = SelfMemberLoginUiState()
        showMemberDialog = true
    }

    /**
     * Background scans are taken only when no dialog, confirmation or submission is in progress.
     */
    private fun shouldCaptureRawScan(): Boolean {
        return !showMemberDialog &&
            !showMemberRegisterDialog &&
            productOptionDialogState == null &&
            orderConfirmation == null &&
            !preparingConfirmation &&
            !submitting
    }

    /**
     * Dialog scans apply only while the dialog is open and no member is logged in.
     */
    private fun shouldCaptureMemberDialogScan(): Boolean {
        return showMemberDialog &&
            currentMember == null &&
            !showMemberRegisterDialog &&
            productOptionDialogState == null &&
            orderConfirmation == null &&
            !submitting
    }

    private fun handleMemberDialogScanKeyEvent(event: KeyEvent): Boolean {
        return rawScanBuffer.dispatch(event) { input ->
            queryScannedMember(input, fallbackToKeyword = true)
        }
    }

    private fun handleRawScanKeyEvent(event: KeyEvent): Boolean {
        return rawScanBuffer.dispatch(event) { input ->
            handleRawMemberScan(input)
        }
    }

    private fun handleRawMemberScan(raw: String) {
        if (currentMember != null) {
            Toaster.show(getString(R.string.self_already_logged_in_as_a_member_please_switch_or_log))
            return
        }
        // Only one raw scan lookup runs at a time; further scans are ignored until the flag
        // resets.
        if (rawScanQuerying) return

        // The dynamic-QR authorization is cleared on every new attempt and set only when a
        // dynamic-code lookup returns a member.
        dynamicQrAuthorizedMemberId = null
        rawScanQuerying = true
        val revision = memberLoginVerificationRevision
        lifecycleScope.launchIsolated {
            try {
                // A failure and a not-found member are both treated here as not found.
                val member = runCatching {
                    memberRepository.queryMemberByDynamicCode(raw)
                }.getOrNull()

                // A result is dropped if the login-verification revision changed while the query
                // was running.
                if (!isActive || revision != memberLoginVerificationRevision) return@launchIsolated

                if (member != null) {
                    currentMember = member
                    dynamicQrAuthorizedMemberId = member.memberId
                } else {
                    Toaster.show(R.string.self_member_not_found_please_confirm_member_number_or_mobile_phone)
                }
            } finally {
                // Resets even on cancellation or early return, or later raw scans would stay
                // blocked.
                rawScanQuerying = false
            }
        }
    }

    private fun onMemberInputChange(input: String) {
        dynamicQrAuthorizedMemberId = null
        // A trailing newline or carriage return marks a finished scanner entry, e.g. "12345\n" is
        // queried as "12345".
        if (input.endsWith("\n") || input.endsWith("\r")) {
            queryScannedMember(input, fallbackToKeyword = true)
        } else {
            memberLoginUiState = memberLoginUiState.copy(
                inputText = input,
                error = null
            )
        }
    }

    private fun queryMember() {
        queryScannedMember(memberLoginUiState.inputText, fallbackToKeyword = true)
    }

    private fun queryScannedMember(
        raw: String,
        fallbackToKeyword: Boolean = false
    ) {
        val normalizedCode = raw.trim()
        // Blank input, or a lookup already loading, is ignored.
        if (normalizedCode.isBlank() || memberLoginUiState.loading) return

        closeMemberLoginVerification()
        dynamicQrAuthorizedMemberId = null

        val loadingState = memberLoginUiState.copy(
            inputText = SelfMemberScanInputPolicy.visibleInputAfterScan(),
            loading = true,
            error = null
        )
        memberLoginUiState = loadingState

        lifecycleScope.launchIsolated {
            try {
                // Cancellation is rethrown; any other failure is kept as a failed result
                val dynamicMemberResult = try {
                    Result.success(memberRepository.queryMemberByDynamicCode(normalizedCode))
                } catch (e: Throwable) {
                    // Cancellation must propagate; counting it as a lookup failure would show an
                    // error for a dismissed query.
                    if (e is CancellationException) throw e
                    Result.failure(e)
                }
                // Drop the result if the coroutine was cancelled, the dialog closed, or anything
                // replaced the loading state since launch (typing, another query), so a stale
                // lookup never overwrites newer input.
                if (!isActive || !showMemberDialog || memberLoginUiState !== loadingState) {
                    return@launchIsolated
                }

                val dynamicMember = dynamicMemberResult.getOrNull()
                // Keyword fallback covers both a failed and an empty dynamic-code lookup; loading
                // is cleared first, so this finally block no longer matches loadingState.
                if (dynamicMember == null && fallbackToKeyword) {
                    memberLoginUiState = memberLoginUiState.copy(loading = false)
                    queryMemberByKeyword(normalizedCode, visibleInput = normalizedCode)
                    return@launchIsolated
                }
                dynamicMemberResult.exceptionOrNull()?.let { failure ->
                    memberLoginUiState = memberLoginUiState.copy(
                        loading = false,
                        error = memberLookupFailureMessage(failure)
                    )
                    return@launchIsolated
                }

                if (dynamicMember == null) {
                    memberLoginUiState = memberLoginUiState.copy(
                        loading = false,
                        error = getString(R.string.self_member_not_found_please_confirm_member_number_or_mobile_phone)
                    )
                    return@launchIsolated
                }

                currentMember = dynamicMember
                dynamicQrAuthorizedMemberId = dynamicMember.memberId
                memberLoginUiState = memberLoginUiState.copy(loading = false, error = null)
                showMemberDialog = false
            } finally {
                // Clears loading only if nothing replaced loadingState, e.g. after cancellation or
                // the dialog-closed return; a state set by another path is left alone.
                if (memberLoginUiState === loadingState) {
                    memberLoginUiState = loadingState.copy(loading = false)
                }
            }
        }
    }
}
