/*
 * Runs master data recovery on network for the application, passing along the recovery reason
 * supplied by the caller.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.ordersystem.realdata.MasterDataRecoveryCoordinator

/**
 * 主数据恢复动作。
 */
internal class RecoveryMasterDataAction(
    private val application: PosApplication,
    private val recoveryReason: String
) {
    suspend fun execute() {
        MasterDataRecoveryCoordinator.recoverOnNetwork(application, recoveryReason)
    }
}
