/*
 * Loads every stored shift snapshot on the IO dispatcher and keeps those that intersect the given
 * window.
 */
package com.selvero.xyxpos.core.data.staff

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 读取与给定时间窗口重叠的班次记录，同级时按开始时间倒序排列。 */
suspend fun loadIntersectingShifts(
    beginAtMillis: Long,
    endAtMillis: Long,
): List<PosShiftSessionSnapshot> = withContext(Dispatchers.IO) {
    // One clock reading is shared by every intersects check, so all shifts are judged against the
    // same moment.
    val nowMillis = System.currentTimeMillis()
    PosShiftSession.loadShiftRecordsSnapshot()
        .filter { shift ->
            with(PosShiftSession) {
                shift.intersects(
                    beginAtMillis = beginAtMillis,
                    endAtMillis = endAtMillis,
                    nowAtMillis = nowMillis,
                )
            }
        }
        .sortedWith(
            intersectingShiftOrder
                .thenByDescending(PosShiftSessionSnapshot::startAtMillis),
        )
}
