package com.selvero.xyxpos.sync.recovery

/**
 * 业务恢复决策结果。
 */
data class BusinessRecoveryDecision(
    val action: BusinessRecoveryAction,
    val masterSn: String? = null
)
