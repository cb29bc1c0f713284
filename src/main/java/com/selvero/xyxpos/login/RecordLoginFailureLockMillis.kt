/*
 * Records a failed login against the selected staff's id through LoginAttemptLimiter and returns
 * the lock milliseconds it reports.
 */
package com.selvero.xyxpos.login

import android.content.Context

import com.selvero.xyxpos.core.data.staff.PosStaffAccount

fun recordLoginFailureLockMillis(
    context: Context,
    selectedStaff: PosStaffAccount,
): Long {
    return LoginAttemptLimiter.recordFailure(context, selectedStaff.id)
}
