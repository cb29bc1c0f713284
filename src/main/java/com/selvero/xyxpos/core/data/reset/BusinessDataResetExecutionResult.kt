/*
 * Local cleanup counts plus notified and pending device counts.
 */
package com.selvero.xyxpos.core.data.reset

data class BusinessDataResetExecutionResult(
    val databaseResult: BusinessDataResetDatabaseResult,
    /** 已通知的设备数量。 */
    val notifiedDeviceCount: Int,
    val pendingDeviceCount: Int
)
