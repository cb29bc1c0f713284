/*
 * Runs one recovery loop at a time per database-and-token pair, calling the supplied recover
 * function until it succeeds, the shop binding generation moves off the token, or the retry delays
 * run out. A request for a pair already being worked only sends a wakeup, which cuts a pending
 * delay short or forces one more pass after a success. A shared map, locked on itself, holds the
 * live claim, and every exit removes the entry only if it still holds that same claim, so a newer
 * claim survives.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first

class MutationRecoveryWorker(
    private val scope: CoroutineScope,
    private val retryDelays: List<Long> = listOf(30_000L, 60_000L, 120_000L),
    private val recover: suspend (CoreRoomDatabase, ShopDataScopeToken, () -> Unit) -> Boolean,
    private val failed: (ShopDataScopeToken, Exception) -> Unit,
    private val exhausted: (ShopDataScopeToken) -> Unit,
) {
    private data class Origin(val database: CoreRoomDatabase, val token: ShopDataScopeToken)

    /**
     * The conflated channel keeps at most one pending wakeup, so many requests arriving during one
     * attempt collapse into a single extra pass.
     */
    internal class Claim(val wakeups: Channel<Unit> = Channel(Channel.CONFLATED))

    private val claims = linkedMapOf<Origin, Claim>()

    fun request(database: CoreRoomDatabase, token: ShopDataScopeToken) {
        val origin = Origin(database, token)
        val claim: Claim
        synchronized(claims) {
            ShopDataScope.requirePublishedBinding(token)
            // Once the scope is inactive, nothing is launched and no claim is recorded.
            if (!scope.isActive) return
            val existing = claims[origin]
            if (existing != null) {
                // A worker for this origin is already running: wake it up instead of starting another.
                existing.wakeups.trySend(Unit)
                return
            }
            claim = Claim()
            claims[origin] = claim
        }
        val job = try {
            scope.launchIsolated {
                val context = currentCoroutineContext()
                // Cancels the whole recovery once the shop binding generation moves away from the token.
                val bindingWatcher = this.launch {
                    ShopDataScope.bindingGenerationState.first { it != token.generation }
                    context.cancel(CancellationException("mutation recovery origin expired token=$token"))
                }
                try {
                // The range is inclusive, so the three default delays allow up to four recover
                // calls, with 30s, 60s and 120s waits between failures.
                for (attempt in 0..retryDelays.size) {
                    ensureActive()
                    if (ShopDataScope.captureTokenOrNull() != token) return@launchIsolated
                    val succeeded = try {
                        // The lambda lets recover check mid-work that the coroutine is still
                        // active and the token still published; it throws otherwise.
                        recover(database, token) {
                            context.ensureActive()
                            ShopDataScope.requirePublishedBinding(token)
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        failed(token, error)
                        false
                    }
                    ensureActive()
                    if (ShopDataScope.captureTokenOrNull() != token) return@launchIsolated
                    // Stop only after a success with no wakeup queued in the meantime.
                    val shouldStop = synchronized(claims) {
                        // A success consumes any queued wakeup; if one was pending, the loop runs
                        // again at once without waiting.
                        if (succeeded && claim.wakeups.tryReceive().isFailure) {
                            if (claims[origin] === claim) claims.remove(origin)
                            true
                        } else false
                    }
                    if (shouldStop) return@launchIsolated
                    if (attempt == retryDelays.size) {
                        if (!succeeded) exhausted(token)
                        val hasNewWork = synchronized(claims) {
                            if (claims[origin] === claim) claims.remove(origin)
                            // Reaching here with succeeded true means a wakeup was consumed above,
                            // so a fresh request restarts the full retry schedule.
                            claim.wakeups.tryReceive().isSuccess || succeeded
                        }
                        if (hasNewWork) request(database, token)
                        return@launchIsolated
                    }
                    // Wait for the retry delay, or less if a wakeup arrives.
                    if (!succeeded) withTimeoutOrNull(retryDelays[attempt]) { claim.wakeups.receive() }
                }
                }
                finally {
                    // This runs on return, exception or cancellation, so the watcher never
                    // outlives the loop.
                    bindingWatcher.cancel()
                    synchronized(claims) {
                        if (claims[origin] === claim) claims.remove(origin)
                    }
                    claim.wakeups.close()
                }
            }
        } catch (error: Exception) { synchronized(claims) { if (claims[origin] === claim) claims.remove(origin) }; throw error }
        /**
         * Clears the claim when the job completes by any route; the identity check leaves a claim
         * created by a later request intact.
         */
        job.invokeOnCompletion { synchronized(claims) { if (claims[origin] === claim) claims.remove(origin) }; claim.wakeups.close() }
    }
}
