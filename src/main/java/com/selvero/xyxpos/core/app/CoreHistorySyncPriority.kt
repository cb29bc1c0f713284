package com.selvero.xyxpos.core.app

import java.util.concurrent.atomic.AtomicInteger

/**
 * Priority between realtime business messages and the bulk history sync.
 */
object CoreHistorySyncPriority {
    /** Counts the realtime work running now; history sync yields while it is above zero. */
    class Window internal constructor() {
        @PublishedApi
        internal val activeRealtime = AtomicInteger()

        inline fun <T> realtime(block: () -> T): T {
            activeRealtime.incrementAndGet()
            try {
                return block()
            } finally {
                activeRealtime.decrementAndGet()
            }
        }

        /** True while realtime work runs. */
        val realtimeActive: Boolean
            get() = activeRealtime.get() > 0

        /** Called by the history sync between its steps: blocks while realtime work runs. */
        fun yieldToRealtime() {
            while (realtimeActive) Thread.sleep(YIELD_MILLIS)
        }
    }

    private const val YIELD_MILLIS = 20L

    val window = Window()
}
