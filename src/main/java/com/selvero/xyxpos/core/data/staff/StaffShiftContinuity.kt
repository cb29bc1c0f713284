package com.selvero.xyxpos.core.data.staff

// Earliest started, not handed over shift of the staff member; ties broken by shift id.
internal fun selectActiveStaffShift(
    records: List<PosShiftSessionSnapshot>,
    staffId: Long,
): PosShiftSessionSnapshot? = records
    .filter { it.staffId == staffId && !it.handedOver && it.startAtMillis > 0L }
    .minWithOrNull(
        compareBy<PosShiftSessionSnapshot> { it.startAtMillis }
            .thenBy { it.shiftId },
    )
