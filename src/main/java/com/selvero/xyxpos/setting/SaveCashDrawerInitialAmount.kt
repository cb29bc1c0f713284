/*
 * Writes a new starting cash reserve for the shift held in the target, then reads it back and
 * returns the stored value. The current shift and login session must still match the target, and
 * the shop scope token is checked before the write.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.handover.ShiftCashStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.setting.bean.SettingCashDrawerInitialAmountTarget
import java.math.BigDecimal

internal suspend fun saveCashDrawerInitialAmount(
    target: SettingCashDrawerInitialAmountTarget,
    amount: BigDecimal
): BigDecimal {
    val currentShift = PosShiftSession.loadCurrentShift()
    val currentSession = PosStaffSession.peekCurrentLoginSession()
    val stillCurrent = target.matchesCurrentShift(
        currentShift = currentShift,
        currentLoginSession = currentSession
    )
    // A stale target throws IllegalArgumentException before anything is written.
    require(stillCurrent) { "当前班次已经变化，拒绝保存旧班次钱箱初始金额" }
    ShopDataScope.requireUnchanged(target.shopScope)
    ShiftCashStore.saveCashReserve(target.shiftId, amount)
    // Returns what the store now holds, not the amount passed in.
    return ShopDataScope.withUnchanged(target.shopScope) {
        ShiftCashStore.loadCashReserve(target.shiftId)
    }
}
