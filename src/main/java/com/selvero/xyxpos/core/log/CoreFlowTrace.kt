package com.selvero.xyxpos.core.log

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

/**
 * One traced user or background flow. The trace of the running code is found with [current]: it is
 * bound to the thread while a coroutine started with [contextElement] runs. Lines of an ordinary
 * trace are written only while tracing [isEnabled]; a diagnostic trace always writes them.
 */
class CoreFlowTrace private constructor(
    val id: String,
    val feature: String,
    private val diagnostic: Boolean,
) {
    /** Start of a composition span, handed back to [endSpan]. */
    class SpanTiming internal constructor(
        internal val name: String,
        internal val startedAtNanos: Long,
    )

    private val startedAt = SystemClock.elapsedRealtime()

    private val writes: Boolean
        get() = diagnostic || isEnabled

    fun event(name: String, detail: String = "") {
        if (writes) write("event", name, detail)
    }

    fun finish(name: String, detail: String = "") {
        if (writes) write("finish", name, "$detail total=${SystemClock.elapsedRealtime() - startedAt}ms")
    }

    fun fail(name: String, detail: String = "") {
        // A failed flow is always written, so a failure is never lost with tracing off.
        write("fail", name, "$detail total=${SystemClock.elapsedRealtime() - startedAt}ms")
    }

    /** Runs a suspending step and records its cost, or its failure before rethrowing it. */
    suspend fun <T> run(name: String, block: suspend () -> T): T {
        val stepStartedAt = SystemClock.elapsedRealtime()
        return try {
            block().also { event(name, "cost=${SystemClock.elapsedRealtime() - stepStartedAt}ms") }
        } catch (error: Throwable) {
            event(name, "failed=${error.javaClass.simpleName} cost=${SystemClock.elapsedRealtime() - stepStartedAt}ms")
            throw error
        }
    }

    /** Runs a blocking step and records its cost. */
    inline fun <T> span(name: String, block: () -> T): T {
        val spanStartedAt = SystemClock.elapsedRealtime()
        try {
            return block()
        } finally {
            event(name, "cost=${SystemClock.elapsedRealtime() - spanStartedAt}ms")
        }
    }

    fun beginSpan(name: String): SpanTiming? =
        if (writes) SpanTiming(name, System.nanoTime()) else null

    fun endSpan(timing: SpanTiming) {
        event(timing.name, "cost=${(System.nanoTime() - timing.startedAtNanos) / 1_000_000.0}ms")
    }

    /** Binds this trace to every thread the coroutine runs on. */
    fun contextElement(): CoroutineContext.Element = TraceElement(this)

    private fun write(kind: String, name: String, detail: String) {
        CoreLogger.perf(TAG, "flow=$id feature=$feature $kind=$name $detail".trimEnd())
    }

    private class TraceElement(
        private val trace: CoreFlowTrace,
    ) : ThreadContextElement<CoreFlowTrace?> {
        override val key: CoroutineContext.Key<*> get() = Key

        override fun updateThreadContext(context: CoroutineContext): CoreFlowTrace? {
            val previous = currentTrace.get()
            currentTrace.set(trace)
            return previous
        }

        override fun restoreThreadContext(context: CoroutineContext, oldState: CoreFlowTrace?) {
            currentTrace.set(oldState)
        }

        companion object Key : CoroutineContext.Key<TraceElement>
    }

    companion object {
        private const val TAG = "FlowTrace"
        private val ids = AtomicLong()
        private val currentTrace = ThreadLocal<CoreFlowTrace?>()

        /** Ordinary traces write nothing unless this is on. */
        const val isEnabled: Boolean = false

        fun current(): CoreFlowTrace? = currentTrace.get()

        fun start(feature: String, detail: String = ""): CoreFlowTrace =
            CoreFlowTrace(nextId(), feature, diagnostic = false).also { it.event("start", detail) }

        fun startDiagnostic(feature: String, detail: String = ""): CoreFlowTrace =
            CoreFlowTrace(nextId(), feature, diagnostic = true).also { it.event("start", detail) }

        /**
         * Runs [block] as a step of the current trace; with no trace the block just runs.
         */
        inline fun <T> sync(name: String, detail: String = "", block: () -> T): T {
            val trace = current() ?: return block()
            val stepStartedAt = SystemClock.elapsedRealtime()
            try {
                return block()
            } finally {
                trace.event(name, "$detail cost=${SystemClock.elapsedRealtime() - stepStartedAt}ms".trim())
            }
        }

        private fun nextId(): String = "F${ids.incrementAndGet()}"
    }
}
