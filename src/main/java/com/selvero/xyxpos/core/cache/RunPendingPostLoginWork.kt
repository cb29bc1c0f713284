/*
 * Runs queued post-login work once page transitions are idle: an optional LAN state prefetch, then
 * persisting the login session, then optional shift creation.
 */
package com.selvero.xyxpos.core.cache

import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.data.handover.HandoverShiftOpenCoordinator
import com.selvero.xyxpos.core.data.staff.PosShiftSession

private suspend fun CoreCacheWarmupCoordinator.runPendingPostLoginWork(
    pendingWork: CoreCacheWarmupCoordinator.PendingPostLoginWork
) {

    CorePageTransitionGate.awaitTransitionIdle()


    if (pendingWork.prefetchLanOperationalState) {
        prefetchLatestLanOperationalState()
    }
    val logged = persistLoginSessionWithRetry(pendingWork)
    // If persisting fails, shift creation is skipped and the pending work is not cleared.
    if (!logged) return
    if (pendingWork.createShiftAfterLogin) {
        warmTask("post_login_shift") {
            val snapshot = PosShiftSession.ensureCurrentShift(pendingWork.staff)
            HandoverShiftOpenCoordinator.afterLogin(snapshot)
        }
    }
    synchronized(scheduleLock) {
        // Clears the slot only if it still equals this work, so work queued in the meantime is
        // kept.
        if (pendingPostLoginWork == pendingWork) {
            pendingPostLoginWork = null
        }
    }
}
