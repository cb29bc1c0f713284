package com.selvero.xyxpos.core.app

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay

/**
 * Gives page transitions and the page's first content the main thread: background work asks
 * [isTransitionBusy] or waits in [awaitTransitionIdle] while one is under way.
 *
 * A transition ends when the opened page draws its first frame, when it is cancelled, or at the
 * latest [MAX_HOLD_MILLIS] after it started; the same bound applies to user operations and to
 * page content still waiting for its first draw, so nothing holds background work for long.
 */
object CorePageTransitionGate {
    private const val MAX_HOLD_MILLIS = 1_500L
    private const val IDLE_POLL_MILLIS = 50L

    private val ids = AtomicLong()

    /** Id to the elapsedRealtime at which the hold ends by itself. */
    private val holds = HashMap<Long, Long>()

    /** Starts a page transition; its id identifies it to [cancelTransition] and [markTransitionFinished]. */
    fun markTransitionStarted(): Long = hold()

    fun cancelTransition(transitionId: Long) {
        release(transitionId)
    }

    fun markBusinessOperationStarted(): Long = hold()

    /** Ends the operation; further calls for the same id do nothing. */
    fun markBusinessOperationFinished(operationId: Long) {
        release(operationId)
    }

    fun isTransitionBusy(): Boolean = synchronized(this) {
        val now = SystemClock.elapsedRealtime()
        holds.values.removeAll { it <= now }
        holds.isNotEmpty()
    }

    suspend fun awaitTransitionIdle() {
        while (isTransitionBusy()) delay(IDLE_POLL_MILLIS)
    }

    /** The page opened by the transition has drawn its first frame. */
    fun markTransitionFinished(transitionId: Long) {
        release(transitionId)
    }

    internal fun holdForPageContent(): Long = hold()

    internal fun releasePageContent(holdId: Long) {
        release(holdId)
    }

    private fun hold(): Long {
        val id = ids.incrementAndGet()
        synchronized(this) { holds[id] = SystemClock.elapsedRealtime() + MAX_HOLD_MILLIS }
        return id
    }

    private fun release(id: Long) {
        synchronized(this) { holds.remove(id) }
    }
}
