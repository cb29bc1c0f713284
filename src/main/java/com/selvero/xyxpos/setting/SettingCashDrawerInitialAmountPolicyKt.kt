/*
 * Checks used when the initial cash drawer amount for a shift is set.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot
import com.selvero.xyxpos.core.data.staff.PosStaffLoginSession
import com.selvero.xyxpos.setting.bean.SettingCashDrawerInitialAmountTarget
import java.math.BigDecimal

internal fun SettingCashDrawerInitialAmountTarget.matchesCurrentShift(
    currentShift: PosShiftSessionSnapshot?,
    currentLoginSession: PosStaffLoginSession?
): Boolean {
    // The target matches only when both a login session and a shift exist, share the target's shop
    // and staff, carry its session and shift ids, and the shift is not handed over. A null for
    // either argument gives false.
    return currentLoginSession != null &&
        currentLoginSession.shopId == shopScope.shopId &&
        currentLoginSession.staffId == staffId &&
        currentLoginSession.sessionId == loginSessionId &&
        currentShift != null &&
        !currentShift.handedOver &&
        currentShift.shopId == shopScope.shopId &&
        currentShift.shiftId == shiftId &&
        currentShift.staffId == staffId
}

/**
 * Zero is allowed and negatives are rejected. The comparison goes through compareTo, so 0.00
 * passes like 0.
 */
internal fun isValidCashDrawerInitialAmount(amount: BigDecimal): Boolean {
    return amount >= BigDecimal.ZERO
}
