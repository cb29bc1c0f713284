/*
 * Value data class for a staff force-logout, with structural equality over all six fields.
 */
package com.selvero.xyxpos.core.data.staff

data class StaffForceLogoutPayload(
    val staffId: Long,
    val staffName: String,
    val expectedSessionId: String,
    val loginSessionId: String,
    val loginSn: String,
    val loginDeviceName: String,
)
