/*
 * Monotonic time source returning SystemClock.elapsedRealtime(), which is unaffected by wall-clock
 * changes.
 */
package com.selvero.xyxpos.sync

import android.os.SystemClock

private object ElapsedRealtimeClock : () -> Long {
    override fun invoke(): Long {
        return SystemClock.elapsedRealtime()
    }
}
