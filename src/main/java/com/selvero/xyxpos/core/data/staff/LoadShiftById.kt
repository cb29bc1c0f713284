/*
 * Finds a stored shift snapshot by shiftId on the IO dispatcher.
 */
package com.selvero.xyxpos.core.data.staff

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadShiftById(
    shiftId: String,
): PosShiftSessionSnapshot? = withContext(Dispatchers.IO) {
    // Yields null when nothing matches; if ids repeat, the first one wins.
    PosShiftSession.loadShiftRecordsSnapshot().firstOrNull { it.shiftId == shiftId }
}
