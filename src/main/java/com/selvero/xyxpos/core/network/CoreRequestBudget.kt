package com.selvero.xyxpos.core.network

import android.os.SystemClock
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.currentCoroutineContext

/**
 * A time budget for the backend requests made inside a block. A budget from [context] travels in
 * the coroutine context and is bound to the thread while the coroutine runs; [within] binds one to
 * the current thread for a blocking block. Requests made under a budget are bounded by it: their connect, read and write timeouts shrink to what is left, and a
 * request started after the deadline fails as a timeout.
 */
object CoreRequestBudget {
    private val deadlines = ThreadLocal<Long?>()

    private class Budget(val deadlineElapsedMillis: Long) : ThreadContextElement<Long?> {
        override val key: CoroutineContext.Key<*> get() = Key

        override fun updateThreadContext(context: CoroutineContext): Long? {
            val previous = deadlines.get()
            deadlines.set(deadlineElapsedMillis)
            return previous
        }

        override fun restoreThreadContext(context: CoroutineContext, oldState: Long?) {
            deadlines.set(oldState)
        }

        companion object Key : CoroutineContext.Key<Budget>
    }

    /** A context that gives the code run in it [budgetMillis] from now. */
    fun context(budgetMillis: Long): CoroutineContext =
        Budget(SystemClock.elapsedRealtime() + budgetMillis)

    /** The current budget, to hand to work started elsewhere; empty when there is none. */
    suspend fun captureContext(): CoroutineContext =
        currentCoroutineContext()[Budget] ?: EmptyCoroutineContext

    /**
     * Runs the blocking [block] on this thread with [budgetMillis], never longer than a budget
     * already in force here.
     */
    fun <T> within(budgetMillis: Long, block: () -> T): T {
        val outer = deadlines.get()
        val own = SystemClock.elapsedRealtime() + budgetMillis
        deadlines.set(if (outer != null) minOf(outer, own) else own)
        try {
            return block()
        } finally {
            deadlines.set(outer)
        }
    }

    /** Milliseconds left of the budget bound to this thread, or null without a budget. */
    internal fun remainingMillisOnThread(): Long? =
        deadlines.get()?.let { it - SystemClock.elapsedRealtime() }

    /** Milliseconds left of the budget in the coroutine context, or null without a budget. */
    internal suspend fun remainingMillis(): Long? =
        currentCoroutineContext()[Budget]?.let { it.deadlineElapsedMillis - SystemClock.elapsedRealtime() }
}
