/*
 * Reads the stored shifts on the IO dispatcher, and selectActiveStaffShift picks this staff
 * member's active shift or null.
 */
package com.selvero.xyxpos.core.data.staff

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadStaffShift(staff: PosStaffAccount): PosShiftSessionSnapshot? = withContext(Dispatchers.IO) {
    selectActiveStaffShift(
        records = PosShiftSession.loadShiftRecordsSnapshot(),
        staffId = staff.id,
    )
}
