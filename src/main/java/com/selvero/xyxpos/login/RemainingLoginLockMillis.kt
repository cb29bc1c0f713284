/*
 * Asks LoginAttemptLimiter how many lock milliseconds remain for the selected staff's id, the same
 * key that failures are recorded under.
 */
package com.selvero.xyxpos.login

import android.content.Context

import com.selvero.xyxpos.core.data.staff.PosStaffAccount

internal fun remainingLoginLockMillis(
    context: Context,
    selectedStaff: PosStaffAccount,
): Long {
    return LoginAttemptLimiter.remainingLockMillis(context, selectedStaff.id)
}
