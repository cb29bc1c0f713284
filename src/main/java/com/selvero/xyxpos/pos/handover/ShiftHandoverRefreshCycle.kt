/*
 * Allows a remote refresh only when the signal differs from the last one accepted, so the sequence
 * 1, 1, 2 returns true, false, true.
 */
package com.selvero.xyxpos.pos.handover

internal class ShiftHandoverRefreshCycle {
    private var lastRequestedSignal: Int? = null

    fun requestRemote(refreshSignal: Int): Boolean {
        if (lastRequestedSignal != null && lastRequestedSignal == refreshSignal) {
            return false
        }
        lastRequestedSignal = refreshSignal
        return true
    }
}
