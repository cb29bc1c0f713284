/*
 * Saves a cash reserve only while the caller is still current and the signed-in staff member owns
 * the open shift, checked first in memory and then as persisted. Any failed check throws instead
 * of returning false.
 */
package com.selvero.xyxpos.pos.dialog

import com.selvero.xyxpos.core.data.handover.ShiftCashStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.staff.PosStaffLoginSession

import java.math.BigDecimal

internal suspend fun initializeCashReserveChecked(
    isCurrent: () -> Boolean,
    session: PosStaffLoginSession?,
    shopToken: ShopDataScopeToken?,
    cashReserveAmount: BigDecimal,
): Boolean {
    val currentShift = PosShiftSession.ensureCurrentShift()
    check(isCurrent()
            && !currentShift.handedOver
            && session != null
            && currentShift.staffId == session.staffId
    )

    val persistedShift = PosShiftSession.loadCurrentShift()
    // isCurrent is asked again because the persisted load suspends. A null persisted shift fails
    // the id comparison, so handedOver is read only on a loaded shift.
    check(isCurrent()
            && persistedShift?.shiftId == currentShift.shiftId
            && !persistedShift.handedOver
    )

    requireNotNull(shopToken).also(ShopDataScope::requireUnchanged)
    return ShiftCashStore.initializeCashReserveIfAbsent(
        currentShift.shiftId,
        cashReserveAmount,
    )
}
