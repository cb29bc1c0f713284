/*
 * Orders staff login sessions by start time ascending; equal times return 0, so a wrapping
 * comparator can break the tie.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.staff.PosStaffLoginSession

class StartedAtMillisComparator : Comparator<PosStaffLoginSession> {
    override fun compare(first: PosStaffLoginSession, second: PosStaffLoginSession): Int {
        return compareValues(first.startedAtMillis, second.startedAtMillis)
    }
}
