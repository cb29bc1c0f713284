/*
 * Builds the target for editing a shift's cash drawer starting amount, or returns null when the
 * signed-in staff member has no open shift in the scoped shop. The shop scope token is checked
 * first, the shift is then matched, and the login session is asserted. The reserve is read under
 * the same token, and the shift and session identity are packed into the target for a later save
 * to compare.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.handover.ShiftCashStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.staff.PosStaffLoginSession
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.setting.bean.SettingCashDrawerInitialAmountTarget

internal suspend fun loadCashDrawerInitialAmountTarget(
    shopScope: ShopDataScopeToken,
    session: PosStaffLoginSession
): SettingCashDrawerInitialAmountTarget? {
    ShopDataScope.requireUnchanged(shopScope)
    // Null when there is no current shift, or it is already handed over, or it belongs to another
    // shop or staff member.
    val currentShift = PosShiftSession.loadCurrentShift()
        ?.takeIf { shiftSession ->
            shiftSession.handedOver == false &&
                shiftSession.shopId == shopScope.shopId &&
                shiftSession.staffId == session.staffId
        }
        ?: return null
    // Runs after the shift lookup, so a missing shift yields null even when the session is stale;
    // a session mismatch throws IllegalStateException.
    check(session == PosStaffSession.peekCurrentLoginSession())
    val initialAmount = ShopDataScope.withUnchanged(shopScope) {
        ShiftCashStore.loadCashReserve(currentShift.shiftId)
    }
    // The shift and login session ids let saveCashDrawerInitialAmount reject a save once the shift
    // has changed.
    return SettingCashDrawerInitialAmountTarget(
        shopScope = shopScope,
        shiftId = currentShift.shiftId,
        staffId = currentShift.staffId,
        loginSessionId = session.sessionId,
        initialAmount = initialAmount
    )
}
