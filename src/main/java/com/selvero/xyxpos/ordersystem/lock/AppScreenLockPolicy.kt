/*
 * Helpers that choose the unlock mode, find the session's staff account, and check a short
 * password against a stored hash.
 */
package com.selvero.xyxpos.ordersystem.lock

import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.data.staff.PosStaffLoginSession
import com.selvero.xyxpos.core.util.StringUtils

internal fun resolveScreenLockAuthenticationMode(
    isKdsDevice: Boolean,
    loginSession: PosStaffLoginSession?
): AppScreenLockAuthenticationMode {
    // Only TAP_TO_UNLOCK or SHORT_PASSWORD are returned here. KDS devices, or a missing session,
    // get tap unlock.
    return if (isKdsDevice || loginSession == null) {
        AppScreenLockAuthenticationMode.TAP_TO_UNLOCK
    } else {
        AppScreenLockAuthenticationMode.SHORT_PASSWORD
    }
}

internal fun resolveScreenLockStaffAccount(
    loginSession: PosStaffLoginSession,
    accounts: List<PosStaffAccount>
): PosStaffAccount? {
    // Returns null when no account id equals the session's staffId.
    return accounts.firstOrNull { account ->
        account.id == loginSession.staffId
    }
}

internal fun screenLockShortPasswordMatches(input: String, expectedPasswordHash: String): Boolean {
    // "12345" fails on length before any hashing. A six-character input is hashed with MD5 and
    // compared ignoring case.
    return input.length == 6 &&
        expectedPasswordHash.isNotBlank() &&
        StringUtils.getMD5Result(input).equals(expectedPasswordHash, ignoreCase = true)
}
