package com.selvero.xyxpos.sync.recovery

/**
 * 业务恢复决策输入：按主从 POS 身份、本机数据、在线性和后台台位信息统一计算恢复动作。
 */
data class BusinessRecoveryRequest(
    val shopId: Long,
    val localIsMasterPos: Boolean,
    val localDataAvailable: Boolean,
    val onlineMasterSn: String?,
    val backendDeskRuntimeAvailable: Boolean
)
