/*
 * Runs the shift handover overview's refresh work as a loop over a channel of (refreshSignal,
 * remoteVersion) requests. On first use it resolves a runtime scope and shows any cached state,
 * then rebuilds the UI state locally and, only after a local success, may fetch remote snapshots.
 * State moves through a MutableState that the screen supplies, and Ref holders record the resolved
 * scope and whether success or error content-ready has been reported.
 * collectShiftHandoverRefreshRequests wraps the screen's getter and callback as State objects and
 * starts the loop with fresh Refs.
 */
package com.selvero.xyxpos.pos.handover

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref

/**
 * Suspends until the channel is closed or the coroutine is cancelled, and handles requests one at
 * a time in arrival order.
 */
internal suspend fun CoroutineScope.runShiftHandoverRefreshLoop(
    refreshRequests: Channel<Pair<Int, Int>>,
    runtimeScope: Ref.ObjectRef<ShiftHandoverRuntimeScope?>,
    context: Context,
    errorContentReadyReported: Ref.BooleanRef,
    screenTraceStart: Long,
    successContentReadyReported: Ref.BooleanRef,
    latestRefreshRequest: State<Pair<Int, Int>>,
    loadedRuntimeUiState: MutableState<ShiftHandoverUiState>,
) {
    // Created once per call, so whatever it tracks between requests lasts for one loop run only.
    val cycle = ShiftHandoverRefreshCycle()
    // Seeds the channel with the current request so the first pass runs without waiting for a new
    // signal; if the channel cannot take it, trySend returns a failure result and nothing is sent.
    refreshRequests.trySend(latestRefreshRequest.value)
    for ((refreshSignal, remoteVersion) in refreshRequests) {
        // The scope is resolved lazily and kept for later requests; after a failed resolution it
        // stays null, so the next request tries again.
        if (runtimeScope.element == null) {
            val scopeStart = SystemClock.elapsedRealtime()
            val scopeResult = runCatching { resolveShiftHandoverRuntimeScope() }
                .onFailure { if (it is CancellationException) throw it }
            scopeResult.exceptionOrNull()?.let { scopeError ->
                CoreLogger.e("ShiftHandover", "交班运行时作用域解析失败", scopeError)
            }
            val resolvedScope = scopeResult.getOrNull()
            // A thrown error and a null result both end up here.
            if (resolvedScope == null) {
                // Keeps the earlier content but marks it ready with a generic error so the screen
                // leaves its loading state.
                loadedRuntimeUiState.value = loadedRuntimeUiState.value.copy(
                    contentReady = true,
                    refreshing = false,
                    loadErrorMessage = context.getString(R.string.core_common_failed_to_load_data),
                )
                CoreLogger.perf("RefreshTrace", "shift_handover_scope finish result=error cost=${SystemClock.elapsedRealtime() - scopeStart}ms")
                // The error content-ready event is reported at most once per loop run.
                if (!errorContentReadyReported.element) {
                    // Wait for the next frame so the error state is drawn before reporting.
                    withFrameNanos { }
                    errorContentReadyReported.element = true
                    CoreLogger.perf(
                        "PageTrace",
                        "shift_handover_content_ready result=error source=scope sessions=0 cost=${SystemClock.elapsedRealtime() - screenTraceStart}ms",
                    )
                }
                // Skips the local build and the remote fetch because no scope is available.
                continue
            }
            ShiftHandoverRuntimeCache.activateSession(resolvedScope)
            runtimeScope.element = resolvedScope
            // A cached state for this session is shown at once, before the local rebuild; this
            // also counts as the success report, so a later local success is not reported again.
            ShiftHandoverRuntimeCache.peek(resolvedScope.sessionKey)?.let { cached ->
                loadedRuntimeUiState.value = cached
                withFrameNanos { }
                successContentReadyReported.element = true
                CoreLogger.perf(
                    "PageTrace",
                    "shift_handover_content_ready result=success source=cache sessions=${cached.sessionCards.size} cost=${SystemClock.elapsedRealtime() - screenTraceStart}ms",
                )
            }
            CoreLogger.perf("RefreshTrace", "shift_handover_scope finish result=success shiftId=${resolvedScope.shiftId} cost=${SystemClock.elapsedRealtime() - scopeStart}ms")
        }

        // Cannot fail: the null branch above always continues.
        val currentRuntimeScope = checkNotNull(runtimeScope.element)
        // Only when content is already on screen does the loop wait for a frame and for any page
        // transition to go idle; a first load with nothing shown goes on at once.
        if (loadedRuntimeUiState.value.contentReady) {
            withFrameNanos { }
            CorePageTransitionGate.awaitTransitionIdle()
        }
        val refreshStart = SystemClock.elapsedRealtime()
        CoreLogger.perf(
            "RefreshTrace",
            "shift_handover_refresh start refreshSignal=$refreshSignal remoteVersion=$remoteVersion runtime=true",
        )
        // Raises the refreshing flag and clears the old error but keeps the current content
        // visible.
        loadedRuntimeUiState.value = loadedRuntimeUiState.value.copy(
            refreshing = true,
            loadErrorMessage = null,
        )

        // An exception from either the build or the activity check marks the whole result as a
        // failure, so a built state is discarded if the check throws.
        val localResult = runCatching {
            val builtState = buildRuntimeShiftHandoverUiState(currentRuntimeScope)
            ensureShiftHandoverRuntimeScopeActive(currentRuntimeScope)
            builtState
        }.onFailure { if (it is CancellationException) throw it }
        localResult.exceptionOrNull()?.let { localError ->
            CoreLogger.e("ShiftHandover", "交班总览加载失败", localError)
        }
        // On failure the previous content is kept, and the message comes from
        // requestFailureTextOrNull, falling back to the generic load error when that gives null.
        val localState = localResult.fold(
            onSuccess = {
                it.copy(
                    contentReady = true,
                    refreshing = false,
                    loadErrorMessage = null,
                )
            },
            onFailure = {
                loadedRuntimeUiState.value.copy(
                    contentReady = true,
                    refreshing = false,
                    loadErrorMessage = requestFailureTextOrNull(it)?.resolve(context)
                        ?: context.getString(R.string.core_common_failed_to_load_data),
                )
            },
        )
        val localSucceeded = localResult.isSuccess
        loadedRuntimeUiState.value = localState
        if (localSucceeded) {
            // Only successful states go into the cache, so a failure never replaces cached
            // content.
            ShiftHandoverRuntimeCache.update(currentRuntimeScope.sessionKey, localState)
        }
        CoreLogger.perf(
            "RefreshTrace",
            "shift_handover_refresh finish result=${if (localSucceeded) "success" else "error"} sessions=${localState.sessionCards.size} metrics=${localState.summaryMetrics.size} cost=${SystemClock.elapsedRealtime() - refreshStart}ms",
        )
        // Success and error are each reported at most once, so a run can report both, for example
        // an error first and a later success.
        if (!successContentReadyReported.element && localSucceeded) {
            withFrameNanos { }
            successContentReadyReported.element = true
            CoreLogger.perf(
                "PageTrace",
                "shift_handover_content_ready result=success source=local sessions=${localState.sessionCards.size} cost=${SystemClock.elapsedRealtime() - screenTraceStart}ms",
            )
        } else if (!errorContentReadyReported.element && !localSucceeded) {
            withFrameNanos { }
            errorContentReadyReported.element = true
            CoreLogger.perf(
                "PageTrace",
                "shift_handover_content_ready result=error source=local sessions=${localState.sessionCards.size} cost=${SystemClock.elapsedRealtime() - screenTraceStart}ms",
            )
        }
        // After a local failure the loop goes to the next request without a remote fetch.
        if (!localSucceeded) continue

        withFrameNanos { }
        CorePageTransitionGate.awaitTransitionIdle()
        val remoteStart = SystemClock.elapsedRealtime()
        // Whether a remote fetch happens for this signal is decided by the cycle; when it returns
        // false, the skip is logged.
        if (cycle.requestRemote(refreshSignal)) {
            try {
                CoreLogger.perf("RefreshTrace", "shift_handover_remote_refresh start")
                requestRuntimeShiftHandoverRemoteSnapshots(currentRuntimeScope)
                CoreLogger.perf("RefreshTrace", "shift_handover_remote_refresh finish result=success cost=${SystemClock.elapsedRealtime() - remoteStart}ms")
            } catch (cancellation: CancellationException) {
                CoreLogger.perf(
                    "RefreshTrace",
                    "shift_handover_remote_refresh finish result=cancelled cost=${SystemClock.elapsedRealtime() - remoteStart}ms",
                )
                // The cancellation is logged and then rethrown, which ends the loop.
                throw cancellation
            } catch (remoteError: Throwable) {
                CoreLogger.w("ShiftHandover", "交班远端班次补拉失败: ${remoteError.message.orEmpty()}")
                CoreLogger.perf("RefreshTrace", "shift_handover_remote_refresh finish result=error cost=${SystemClock.elapsedRealtime() - remoteStart}ms")
            }
        } else {
            CoreLogger.perf("RefreshTrace", "shift_handover_remote_refresh finish result=skipped reason=local_data_update")
        }
    }
}

/**
 * Runs the refresh loop for one RESUMED period of the overview screen. The runtime scope and the
 * content-ready reports start afresh for each period; loaded states are read from and written back
 * to the screen through [currentRuntimeUiState] and [onRuntimeUiStateLoaded].
 */
internal suspend fun CoroutineScope.collectShiftHandoverRefreshRequests(
    refreshRequests: Channel<Pair<Int, Int>>,
    context: Context,
    firstEntryTime: Long,
    latestRefreshToken: () -> Pair<Int, Int>,
    currentRuntimeUiState: () -> ShiftHandoverUiState = { emptyShiftHandoverUiState },
    onRuntimeUiStateLoaded: (ShiftHandoverUiState) -> Unit,
) {
    // Reads the token through the lambda on each access, so the initial send picks up the latest
    // value at that moment.
    val latestRefreshRequest = object : State<Pair<Int, Int>> {
        override val value: Pair<Int, Int>
            get() = latestRefreshToken()
    }
    // Each read asks the screen for its current state and each write goes to the callback, so
    // copy() in the loop builds on whatever the screen holds, which is the empty state when the
    // default getter is used.
    val loadedRuntimeUiState = object : MutableState<ShiftHandoverUiState> {
        override var value: ShiftHandoverUiState
            get() = currentRuntimeUiState()
            set(next) = onRuntimeUiStateLoaded(next)

        override fun component1(): ShiftHandoverUiState = value

        // Destructuring gives a setter that routes through the same callback.
        override fun component2(): (ShiftHandoverUiState) -> Unit = { value = it }
    }
    // Fresh Refs mean the scope is resolved again and both content-ready reports are allowed once
    // more for each call.
    runShiftHandoverRefreshLoop(
        refreshRequests = refreshRequests,
        runtimeScope = Ref.ObjectRef(),
        context = context,
        errorContentReadyReported = Ref.BooleanRef(),
        screenTraceStart = firstEntryTime,
        successContentReadyReported = Ref.BooleanRef(),
        latestRefreshRequest = latestRefreshRequest,
        loadedRuntimeUiState = loadedRuntimeUiState,
    )
}
