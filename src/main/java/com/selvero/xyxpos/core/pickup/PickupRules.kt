/*
 * Per-department pickup settings with defaults: a 3-hour display range, a 60-minute order timeout
 * and two voice calls.
 */
package com.selvero.xyxpos.core.pickup

data class PickupRules(
    val deptId: Long = 0,
    val supportedOrderTypes: List<String> = emptyList(),
    val displayTimeRangeHours: Int = 3,
    val autoCallRule: String = "NO_CALL",
    val orderTimeoutMinutes: Int = 60,
    val voiceCallTimes: Int = 2,
)
