/*
 * Drives the email-code part of a member verification screen: it switches between code and
 * password entry, sends a code in a coroutine and then runs a one-second countdown. It reads and
 * writes UI state only through the supplied lambdas. Each send and countdown captures the revision
 * and the member it started for, and currentState drops their writes once reset has bumped the
 * revision or the shown member has changed.
 */
package com.selvero.xyxpos.selforder.ui

import android.content.Context
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.selforder.bean.SelfMemberVerificationUiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

internal class SelfMemberEmailVerificationController(
    private val resourceContext: Context,
    private val scope: CoroutineScope,
    private val readState: () -> SelfMemberVerificationUiState?,
    private val writeState: (SelfMemberVerificationUiState) -> Unit,
    private val failureMessage: () -> String,
    private val sendCode: suspend (String) -> Boolean = { email ->
        val token = ShopDataScope.captureToken()
        MemberRemoteRepository.requestMemberEmailCode(email, "LOGIN").also {
            // A token is captured before the request and checked after it returns, so the shop
            // data scope is verified across the whole call before the result is returned.
            ShopDataScope.requireUnchanged(token)
        }
    },
    private val validateScope: () -> Unit = {},
    private val logContext: () -> String = { "" },
) {
    // Bumped on reset so results of earlier sends and countdowns are ignored.
    private var revision: Long = 0L
    private var sendJob: Job? = null
    private var countdownJob: Job? = null

    // The revision bump covers results that arrive even though cancellation has not yet taken
    // effect. Clearing the references leaves no stale job for startCountdown to cancel later.
    fun reset() {
        revision += 1L
        sendJob?.cancel()
        countdownJob?.cancel()
        sendJob = null
        countdownJob = null
    }

    fun toggleMode() {
        val state = readState() ?: return
        // Switching is refused while a verification or send is running, so their pending writes
        // never meet a different mode.
        if (!state.hasEmail || state.verifying || state.sendingCode) return
        val nextMode = if (state.mode == "email_code") {
            "password"
        } else {
            "email_code"
        }
        // Input and error are cleared because text typed for one mode is meaningless in the other.
        // Entering code mode sends a code right away.
        writeState(state.copy(mode = nextMode, inputText = "", errorMessage = null))
        if (nextMode == "email_code") send()
    }

    fun send() {
        val state = readState() ?: return
        if (state.mode != "email_code" || !state.canSendCode) return
        // These values are a snapshot for the coroutine. For example, if reset runs while the
        // request is in flight, revision becomes 1 against the expected 0, and the result is
        // discarded.
        val expectedRevision = revision
        val failure = failureMessage()
        val logPrefix = logContext()
        // sendingCode is written before launch, so the UI shows sending even before the coroutine
        // starts.
        writeState(state.copy(sendingCode = true, errorMessage = null))
        sendJob = scope.launchIsolated {
            val result = runCatching {
                validateScope()
                val success = sendCode(state.memberEmail)
                requireSuccessfulMemberVerification(
                    successful = success,
                    failureMessage = failure,
                )
                validateScope()
            }.onFailure { if (it is CancellationException) throw it }
            if (result.isSuccess) {
                val current = currentState(expectedRevision, state) ?: return@launchIsolated
                // A success starts a 60-second countdown.
                writeState(current.copy(countdownSeconds = 60, sendingCode = false))
                startCountdown(expectedRevision, state)
                return@launchIsolated
            }
            val error = result.exceptionOrNull() ?: return@launchIsolated
            val current = currentState(expectedRevision, state) ?: return@launchIsolated
            CoreLogger.e("SelfMemberVerification", "会员验证码发送失败 $logPrefix memberId=${state.memberId} email=${state.memberEmail}", error)
            writeState(
                current.copy(
                    sendingCode = false,
                    errorMessage = error.requestFailureTextOrNull()?.resolve(resourceContext) ?: failure,
                ),
            )
        }
    }

    private fun currentState(
        expectedRevision: Long,
        original: SelfMemberVerificationUiState,
    ): SelfMemberVerificationUiState? {
        // A null result tells callers to stop without writing.
        if (expectedRevision != revision) return null
        val state = readState() ?: return null
        return state.takeIf {
            it.memberId == original.memberId && it.memberEmail == original.memberEmail
        }
    }

    private fun startCountdown(expectedRevision: Long, original: SelfMemberVerificationUiState) {
        // The previous countdown is cancelled so that only one ever decrements.
        countdownJob?.cancel()
        countdownJob = scope.launchIsolated {
            while (true) {
                val current = currentState(expectedRevision, original) ?: return@launchIsolated
                if (current.countdownSeconds <= 0) return@launchIsolated
                delay(1_000L)
                // State is re-read after the delay, so a reset or member change during the wait
                // stops the loop with no write. Starting at 60, it writes 59 down to 0 and exits
                // on the next check.
                val latest = currentState(expectedRevision, original) ?: return@launchIsolated
                writeState(
                    latest.copy(
                        countdownSeconds = (latest.countdownSeconds - 1).coerceAtLeast(0),
                    ),
                )
            }
        }
    }
}
