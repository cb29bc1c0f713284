/*
 * Turns a recovery request into one action by checking the shop id, then the POS role, then the
 * data sources, in that order.
 */
package com.selvero.xyxpos.sync.recovery

/**
 * 业务数据恢复策略。
 */
object BusinessRecoveryPolicy {
    fun decide(request: BusinessRecoveryRequest): BusinessRecoveryDecision {
        // A shop id of zero or below blocks recovery before the role is checked.
        if (request.shopId <= 0L) {
            return BusinessRecoveryDecision(BusinessRecoveryAction.BLOCKED)
        }
        if (!request.localIsMasterPos) {
            // A null or blank master serial counts as no online master, so the device waits.
            return request.onlineMasterSn?.takeIf { it.isNotBlank() }?.let {
                BusinessRecoveryDecision(BusinessRecoveryAction.RESTORE_FROM_MASTER, it)
            } ?: BusinessRecoveryDecision(BusinessRecoveryAction.WAIT_FOR_MASTER)
        }
        return when {
            // Local data wins when the backend desk runtime is also available.
            request.localDataAvailable -> BusinessRecoveryDecision(BusinessRecoveryAction.USE_LOCAL_DATA)
            request.backendDeskRuntimeAvailable -> {
                BusinessRecoveryDecision(BusinessRecoveryAction.RESTORE_DESK_RUNTIME_FROM_BACKEND)
            }
            else -> BusinessRecoveryDecision(BusinessRecoveryAction.BLOCKED)
        }
    }
}
