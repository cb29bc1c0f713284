/*
 * Orders staff login sessions by the wrapped comparator first, using session id only when that
 * comparator reports a tie.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.staff.PosStaffLoginSession

class SessionIdThenComparator(
    private val comparator: Comparator<PosStaffLoginSession>
) : Comparator<PosStaffLoginSession> {
    override fun compare(first: PosStaffLoginSession, second: PosStaffLoginSession): Int {
        val compared = comparator.compare(first, second)
        if (compared != 0) {
            return compared
        }
        // Returns 0 only when both keys are equal.
        return compareValues(first.sessionId, second.sessionId)
    }
}
