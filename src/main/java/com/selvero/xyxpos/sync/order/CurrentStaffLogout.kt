/*
 * Logs out the staff member of the current login session, returning true only if the local session
 * was cleared; only then is the order sync service told to drop that session, with the given
 * reason.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.staff.PosStaffSession

internal class CurrentStaffLogout(private val reason: String) : suspend () -> Boolean {
    override suspend operator fun invoke(): Boolean {
        // With no loaded session there is nothing to clear, so the result is false.
        val session = PosStaffSession.loadCurrentLoginSession() ?: return false
        val removed = PosStaffSession.clearCurrentStaffIfMatches(session.staffId, session.sessionId)
        if (removed) {
            OrderSyncTaskService.removeStaffLoginSession(
                staffId = session.staffId,
                sessionId = session.sessionId,
                sn = session.sn,
                reason = reason
            )
        }
        return removed
    }
}
