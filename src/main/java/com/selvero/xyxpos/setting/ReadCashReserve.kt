/*
 * Reads the cash reserve for the current shift on the IO dispatcher, returning null without
 * touching the store when no current shift loads.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.handover.ShiftCashStore
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SettingActivity.readCashReserve(): BigDecimal? {
    val shiftSnapshot = PosShiftSession.loadCurrentShift() ?: return null
    return withContext(Dispatchers.IO) { ShiftCashStore.loadCashReserve(shiftSnapshot.shiftId) }
}
