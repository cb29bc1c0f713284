/*
 * A screen-lock identity is either LoginStaff holding a PosStaffAccount, or the data-free
 * TapToUnlock object.
 */
package com.selvero.xyxpos.ordersystem.lock

import com.selvero.xyxpos.core.data.staff.PosStaffAccount

sealed interface ScreenLockIdentity {
    data class LoginStaff(
        val account: PosStaffAccount,
    ) : ScreenLockIdentity

    data object TapToUnlock : ScreenLockIdentity
}
