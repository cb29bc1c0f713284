/*
 * Holds one staff login: shop, staff, session and device ids, and start time.
 */
package com.selvero.xyxpos.core.data.staff

data class PosStaffLoginSession(
    val shopId: Long,
    val staffId: Long,
    val staffName: String,
    val sessionId: String,
    val sn: String,
    val deviceName: String,
    val startedAtMillis: Long
)
