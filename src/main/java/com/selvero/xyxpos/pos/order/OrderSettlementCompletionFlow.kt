/*
 * Runs a settlement commit and then its follow-up work, sending each kind of failure to its own
 * callback. onFinished runs on every path, including the early returns. If commit throws or
 * returns false, onCommitFailed is called and afterCommitted is skipped. Errors from
 * afterCommitted or onFinished go to onFollowUpFailed, and CancellationException is always
 * rethrown.
 */
package com.selvero.xyxpos.pos.order

import java.util.concurrent.CancellationException

internal object OrderSettlementCompletionFlow {

    suspend fun run(
        commit: suspend () -> Boolean,
        onCommitFailed: (Throwable?) -> Unit,
        afterCommitted: suspend () -> Unit,
        onFollowUpFailed: (Throwable) -> Unit,
        onFinished: () -> Unit,
    ) {
        try {
            val committed = try {
                commit()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                onCommitFailed(cause)
                return
            }
            if (!committed) {
                // A null cause lets callers tell a rejected commit apart from one that threw.
                onCommitFailed(null)
                return
            }
            try {
                afterCommitted()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                onFollowUpFailed(cause)
            }
        } finally {
            // onFinished always runs; its failures are reported unless the coroutine was cancelled
            try {
                onFinished()
            } catch (finalCause: CancellationException) {
                throw finalCause
            } catch (finalCause: Throwable) {
                onFollowUpFailed(finalCause)
            }
        }
    }
}
