/*
 * Value record of a staff forced logout in a shop, timestamped in millis.
 */
package com.selvero.xyxpos.core.data.staff

data class StaffForcedLogoutNotice(
    val shopId: Long,
    val staffId: Long,
    val staffName: String,
    val loginDeviceName: String,
    val createdAtMillis: Long,
)
