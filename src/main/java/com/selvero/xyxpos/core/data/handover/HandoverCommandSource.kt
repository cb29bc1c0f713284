/*
 * Immutable value holding sn, deviceId, deviceSn and sessionId for a handover command.
 */
package com.selvero.xyxpos.core.data.handover

data class HandoverCommandSource(
    val sn: String,
    val deviceId: Long,
    val deviceSn: String,
    val sessionId: String,
)
