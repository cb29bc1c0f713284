/*
 * Hosts the shift handover pages in one activity: a Compose-observed page mode picks one of four
 * screens and the matching top bar, and back navigation steps up from detail pages to their
 * overview. Choosing a shift card stores its id and handover flag, which the detail screen's
 * submit callback snapshots before it launches the handover. Submission checks the cached runtime
 * scope and sends the handover command. It then confirms the stored shift is handed over, clears
 * the staff login session, removes the sync login session and optionally queues a print. An atomic
 * gate, an in-progress flag and a completion state keep duplicate confirms and back presses out
 * until the activity exits to the login screen.
 */
package com.selvero.xyxpos.pos.handover

import android.content.Intent
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.base.BasePosActivity
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.handover.HandoverBusinessCommands
import com.selvero.xyxpos.core.data.handover.HandoverRecoveryRecord
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreOperationException
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.print.request.HandoverPrintPayload
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.topbar.PosTopBarBackButton
import com.selvero.xyxpos.core.ui.topbar.PosTopBarHomeButton
import com.selvero.xyxpos.corebase.R as CoreBaseR
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverDetailScope
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverPageMode
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.RouterConfig
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.hjq.toast.Toaster
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class ShiftHandoverActivity : BasePosActivity() {

    companion object {
        private const val TAG = "ShiftHandoverActivity"
    }

    override val topBarSearchVisible: Boolean = false
    /**
     * Drives both TopBarLeadingContent and PageContent, so assigning it recomposes the title row
     * and swaps the screen together.
     */
    private var pageMode by mutableStateOf(ShiftHandoverPageMode.OVERVIEW)
    /**
     * Passed as the refresh input to the shift overview and both detail screens.
     */
    private var handoverRefreshSerial by mutableStateOf(0)
    /**
     * Set from the tapped overview card and read when the detail screen submits; null until a card
     * is chosen.
     */
    private var selectedShiftId by mutableStateOf<String?>(null)
    /**
     * Shared by the daily overview and daily detail screens, so the date picked on the overview is
     * the one the detail shows.
     */
    private var selectedDailyBusinessDate by mutableStateOf<String?>(null)
    private var selectedShiftCanHandover by mutableStateOf(false)
    /**
     * Compose-visible mirror of the gate: it blocks back navigation and is handed to the detail
     * screen while a submit runs.
     */
    private var handoverSubmitInProgress by mutableStateOf(false)
    /**
     * Claimed synchronously with compareAndSet in the click handler, so a second confirm is
     * rejected even before the Compose flag recomposes anything.
     */
    private val handoverSubmitGate = AtomicBoolean(false)
    /**
     * Keeps the finished handover's result so later back presses or confirms can retry the exit
     * instead of submitting again.
     */
    private val handoverCompletion = ShiftHandoverCompletionState()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Enabled from the start, so every system back goes through handleBackNavigation rather
        // than finishing the activity directly.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    handleBackNavigation("shift_handover_system_back")
                }
            }
        )
    }

    private fun handleBackNavigation(traceAction: String) {
        // While a submit runs, back is swallowed so the page cannot change under the pending
        // request.
        if (handoverSubmitInProgress) return
        if (handoverCompletion.completed) {
            handoverCompletion.tryExit(
                openLogin = ::returnToLoginScreen,
                finishCurrent = ::finish
            )
            return
        }
        // Steps one level up: shift detail and the daily tab both return to the shift overview,
        // daily detail returns to the daily overview, and only the shift overview leaves the page.
        when (pageMode) {
            ShiftHandoverPageMode.DETAIL,
            ShiftHandoverPageMode.DAILY_OVERVIEW -> {
                CoreLogger.perf("PageTrace", "$traceAction click action=show_handover_overview")
                pageMode = ShiftHandoverPageMode.OVERVIEW
            }

            ShiftHandoverPageMode.DAILY_DETAIL -> {
                pageMode = ShiftHandoverPageMode.DAILY_OVERVIEW
            }

            ShiftHandoverPageMode.OVERVIEW -> finishToPreviousPage(traceAction)
        }
    }

    @Composable
    override fun TopBarLeadingContent() {
        // The two overview modes act as tabs, so they show a home button and clickable tab titles
        // instead of a back button.
        val isOverviewPage = pageMode == ShiftHandoverPageMode.OVERVIEW || pageMode == ShiftHandoverPageMode.DAILY_OVERVIEW

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(22.sdp())
        ) {
            if (!isOverviewPage) {
                PosTopBarBackButton(onClick = { handleBackNavigation("shift_handover_detail_back") })
            }else{
                PosTopBarHomeButton(onClick = { finishToPreviousPage("shift_handover_home") })
            }

            val titleRes = when (pageMode) {
                ShiftHandoverPageMode.DETAIL -> R.string.pos_shift_handover_details
                ShiftHandoverPageMode.DAILY_DETAIL -> R.string.pos_daily_settlement_details
                ShiftHandoverPageMode.OVERVIEW,
                ShiftHandoverPageMode.DAILY_OVERVIEW -> R.string.pos_handover
            }

            // On the daily tab this title is dimmed at 32 and the daily label is bold white at 42;
            // on the shift overview the sizes and colors swap, marking the active tab.
            Text(
                text = stringResource(titleRes),
                color = if (pageMode == ShiftHandoverPageMode.DAILY_OVERVIEW)
                    Color.White.copy(alpha = 0.7f) else Color.White,
                fontSize = if (pageMode == ShiftHandoverPageMode.DAILY_OVERVIEW)
                    32.ssp() else 42.ssp(),
                fontWeight = FontWeight.Bold,
                modifier = if (isOverviewPage) Modifier.clickable {
                    pageMode = ShiftHandoverPageMode.OVERVIEW
                } else Modifier
            )

            if (isOverviewPage) {
                Text(
                    text = stringResource(R.string.pos_daily_settlement),
                    color = if (pageMode == ShiftHandoverPageMode.DAILY_OVERVIEW)
                        Color.White else Color.White.copy(alpha = 0.7f),
                    fontSize = if (pageMode == ShiftHandoverPageMode.DAILY_OVERVIEW)
                        42.ssp() else 32.ssp(),
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.clickable {
                        pageMode = ShiftHandoverPageMode.DAILY_OVERVIEW
                    }
                )
            }

        }
    }

    @Composable
    override fun PageContent() {
        // Tied to this composition, so the submit coroutine is launched from a scope that the
        // composition owns.
        val scope = rememberCoroutineScope()
        when (pageMode) {
            ShiftHandoverPageMode.DETAIL -> ShiftHandoverDetailScreen(
                handoverRefreshSerial = handoverRefreshSerial,
                shiftId = selectedShiftId,
                canHandover = selectedShiftCanHandover,
                submitInProgress = handoverSubmitInProgress,
                onSubmit = { shouldPrintHandover ->
                    if (handoverCompletion.completed) {
                        // A handover already accepted is not sent twice; confirming again only
                        // retries leaving the page.
                        handoverCompletion.tryExit(
                            openLogin = ::returnToLoginScreen,
                            finishCurrent = ::finish
                        )
                    } else {
                        // Values are copied before launching so a later card selection cannot
                        // change what this request submits.
                        val shiftId = selectedShiftId
                        val canHandover = selectedShiftCanHandover
                        // Only the caller that flips false to true proceeds; a repeated confirm
                        // sees true and is just logged.
                        if (!handoverSubmitGate.compareAndSet(false, true)) {
                            CoreLogger.w(TAG, "交班提交已在进行，忽略重复确认")
                        } else {
                            handoverSubmitInProgress = true
                            scope.launchIsolated {
                                // Becomes true only when tryExit reports that the exit happened,
                                // and then the gate is deliberately left closed while the activity
                                // leaves.
                                var submitFinished = false
                                try {
                                    // Cancellation is rethrown here, skipping both callbacks, but
                                    // the finally block still reopens the gate.
                                    runCatchingCancellable {
                                        submitFixedShiftHandover(
                                            requestedShiftId = shiftId,
                                            requestedShiftCanHandover = canHandover,
                                            shouldPrintHandover = shouldPrintHandover
                                        )
                                    }.onSuccess {
                                        Toaster.show(getString(R.string.pos_successful_handover))
                                        // The stored result is the Boolean from
                                        // finalizeAcceptedShiftHandover, true when no login
                                        // session remained active.
                                        handoverCompletion.recordCompletion(it)
                                        submitFinished = handoverCompletion.tryExit(
                                            openLogin = ::returnToLoginScreen,
                                            finishCurrent = ::finish
                                        )
                                    }.onFailure { error ->
                                        CoreLogger.e(TAG, "交班失败", error)
                                        // Prefers the failure text derived from the error, such as
                                        // the shift-missing or shift-changed resource, and falls
                                        // back to the generic retry message.
                                        CoreProminentNoticeManager.showError(
                                            requestFailureTextOrNull(error)
                                                ?.resolve(this@ShiftHandoverActivity)
                                                ?: getString(R.string.pos_shift_handover_failed_please_try_again)
                                        )
                                    }
                                } finally {
                                    // Any failure, cancellation or unsuccessful exit reopens the
                                    // gate and clears the flag so the user can confirm again.
                                    if (!submitFinished) {
                                        handoverSubmitGate.set(false)
                                        handoverSubmitInProgress = false
                                    }
                                }
                            }
                        }
                    }
                }
            )
            // Daily detail is read-only: canHandover is false and no submit callback is given.
            ShiftHandoverPageMode.DAILY_DETAIL -> ShiftHandoverDetailScreen(
                handoverRefreshSerial = handoverRefreshSerial,
                canHandover = false,
                detailScope = ShiftHandoverDetailScope.DAILY,
                dailyBusinessDate = selectedDailyBusinessDate
            )

            ShiftHandoverPageMode.DAILY_OVERVIEW -> DailySettlementOverviewScreen(
                businessDate = selectedDailyBusinessDate,
                onBusinessDateChanged = { selectedDailyBusinessDate = it },
                onDetailRequest = {
                    selectedDailyBusinessDate = it
                    pageMode = ShiftHandoverPageMode.DAILY_DETAIL
                }
            )

            // A card click fixes which shift the detail page shows and whether it may be handed
            // over.
            ShiftHandoverPageMode.OVERVIEW -> ShiftHandoverScreen(
                refreshSignal = handoverRefreshSerial,
                onSessionCardClick = { target ->
                    selectedShiftId = target.shiftId
                    selectedShiftCanHandover = target.canHandover
                    pageMode = ShiftHandoverPageMode.DETAIL
                }
            )
        }
    }

    /**
     * Every validation failure is thrown, so the caller's onFailure path reports it; the handover
     * command is sent only after all checks pass.
     */
    private suspend fun submitFixedShiftHandover(
        requestedShiftId: String?,
        requestedShiftCanHandover: Boolean,
        shouldPrintHandover: Boolean
    ): Boolean {
        val currentScope = ShiftHandoverRuntimeCache.currentRuntimeScope()
            ?: handoverFailure(CoreBaseR.string.core_action_shift_missing)
        // For example, if the card chose shift A but the cached scope now holds shift B, or the
        // card was not handover-capable, the request fails with the shift-changed message.
        if (!requestedShiftCanHandover || requestedShiftId != currentScope.shiftId) {
            handoverFailure(CoreBaseR.string.core_action_shift_changed)
        }
        // If this throws, the handover command below is never sent.
        ensureShiftHandoverRuntimeScopeActive(currentScope)
        val record = HandoverBusinessCommands.submit(
            shiftId = currentScope.shiftId,
            staffId = currentScope.staffId,
            sessionId = currentScope.sessionId
        )
        // After the command succeeds, the stored session must show this exact handover; a missing
        // session or a mismatched handoverId throws and is reported as a failure.
        val session = requireNotNull(PosShiftSession.loadShiftById(currentScope.shiftId))
        check(session.handedOver && session.handoverId == record.handoverId)
        return finalizeAcceptedShiftHandover(
            fixedScope = currentScope,
            record = record,
            shouldPrintHandover = shouldPrintHandover
        )
    }

    /**
     * Returns Nothing, so it can end an elvis expression or a branch without a return value.
     */
    private fun handoverFailure(message: Int): Nothing =
        throw CoreOperationException(CoreText.resource(message))

    private suspend fun finalizeAcceptedShiftHandover(
        fixedScope: ShiftHandoverRuntimeScope,
        record: HandoverRecoveryRecord,
        shouldPrintHandover: Boolean
    ): Boolean {
        // NonCancellable lets cleanup run to the end on the IO dispatcher even if the launching
        // scope is cancelled once the handover was accepted.
        return withContext(NonCancellable + Dispatchers.IO) {
            // A failure to clear the persisted session is logged and counted as false, and cleanup
            // continues.
            val persistedCleared = runCatchingCancellable {
                PosStaffSession.clearCurrentStaffIfMatches(
                    staffId = fixedScope.staffId,
                    expectedSessionId = fixedScope.sessionId
                )
            }.onFailure { error ->
                CoreLogger.e(TAG, "交班后清理员工持久化会话失败", error)
            }.getOrDefault(false)
            // Not wrapped, so an exception here ends finalization and reaches the caller as a
            // failure.
            val memoryCleared = PosStaffSession.clearCurrentLoginSessionMemoryIfMatches(
                staffId = fixedScope.staffId,
                expectedSessionId = fixedScope.sessionId
            )
            // Sync-session removal errors are only logged; they do not block the rest of cleanup.
            runCatchingCancellable {
                OrderSyncTaskService.removeStaffLoginSession(
                    staffId = fixedScope.staffId,
                    sessionId = fixedScope.sessionId,
                    sn = fixedScope.sn,
                    reason = "HANDOVER"
                )
            }.onFailure { error ->
                CoreLogger.e(TAG, "交班后同步删除员工登录会话失败", error)
            }
            // Printing runs before the session check, so the report is queued even when that check
            // later fails.
            if (shouldPrintHandover) {
                submitHandoverPrint(record)
            }
            val activeSession = PosStaffSession.peekCurrentLoginSession()
            // Fails only if the old session is still current; a different, newer session passes
            // this check.
            check(activeSession?.sessionId != fixedScope.sessionId) {
                "交班完成但旧登录会话仍未清理"
            }
            // The runtime cache entry is dropped only after the old session is confirmed gone.
            ShiftHandoverRuntimeCache.clearForSession(fixedScope.sessionKey)
            CoreLogger.i(
                TAG,
                "交班固定会话收尾完成 persistedCleared=$persistedCleared memoryCleared=$memoryCleared newSessionActive=${activeSession != null}"
            )
            // True only when no login session is active at all; a newer session yields false.
            activeSession == null
        }
    }

    /**
     * Clears the task and starts login as a fresh task, returning whether the dispatch-and-finish
     * succeeded.
     */
    private fun returnToLoginScreen(): Boolean {
        return JumpCenter.dispatchAndFinish(
            activity = this,
            uri = RouterConfig.loginActivityUri(),
            flags = *intArrayOf(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
    }

    private suspend fun submitHandoverPrint(record: HandoverRecoveryRecord) {
        withContext(Dispatchers.IO) {
            // A false result from the print store or a payload that fails to decode is logged here
            // and never fails the handover.
            runCatchingCancellable {
                check(
                    CorePrintCoordinatorStore.get().printHandoverReport(
                        handoverId = record.handoverId,
                        payload = requireNotNull(
                            HandoverPrintPayload.decode(record.printPayload)
                        )
                    )
                ) { "交班单打印任务提交失败" }
            }.onFailure { error ->
                CoreLogger.e(
                    TAG,
                    "交班单打印任务提交失败 handoverId=${record.handoverId} payload=${record.printPayload}",
                    error
                )
            }
        }
    }
}

// Like runCatching, but lets coroutine cancellation propagate instead of capturing it.
private inline fun <T> runCatchingCancellable(block: () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (error: Throwable) {
        // On the JVM, kotlinx.coroutines.CancellationException is an alias of this class, so
        // coroutine cancellation is rethrown rather than turned into a failure.
        if (error is CancellationException) throw error
        Result.failure(error)
    }
