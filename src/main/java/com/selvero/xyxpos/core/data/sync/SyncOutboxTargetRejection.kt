package com.selvero.xyxpos.core.data.sync

/** 单台目标设备的终态失败审计事实。 */
data class SyncOutboxTargetRejection(
    val targetSn: String,
    val errorCode: String,
    val message: String,
    val rejectedAtMillis: Long,
)
