/*
 * Pairs a staff account with the requesting device's serial and name; requestId gets a fresh
 * random UUID unless one is given.
 */
package com.selvero.xyxpos.login

import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import java.util.UUID

data class PendingStaffLogin(
    val staff: PosStaffAccount,
    val requestId: String = UUID.randomUUID().toString(),
    val requesterSn: String,
    val requesterDeviceName: String
)
