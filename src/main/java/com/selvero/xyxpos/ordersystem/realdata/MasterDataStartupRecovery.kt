/*
 * Runs app-start master-data recovery after origin.validate() passes: a host enqueues an
 * empty-task job through RealDataSyncService, and any other device calls
 * MasterDataRecoveryCoordinator.requestCapturedLatest, both with reason "app_start". Errors are
 * logged, not thrown; only cancellation escapes.
 */
package com.selvero.xyxpos.ordersystem.realdata

import android.content.Context
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

/**
 * True only for these three exact strings; any other reason, including a case variant, gives
 * false.
 */
internal fun isStartupMasterDataRecovery(reason: String): Boolean {
    return reason in setOf(
        "app_start",
        "initial_network_connected",
        "device_assignment_completed",
    )
}

internal suspend fun recoverStartupMasterData(
    context: Context,
    origin: MasterDataRefreshOrigin,
) {
    try {
        origin.validate()
        if (origin.isHost) {
            // A false return makes check throw IllegalStateException, which the catch below logs.
            check(
                RealDataSyncService.enqueueCaptured(
                    context = context,
                    tasks = emptyList(),
                    trigger = "app_start",
                    origin = origin,
                )
            ) {
                "启动主数据任务未被系统接收 token=${origin.request.token}"
            }
        } else {
            MasterDataRecoveryCoordinator.requestCapturedLatest(
                context = context,
                reason = "app_start",
                origin = origin,
            )
        }
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation still propagates instead of being logged as a
        // failure.
        throw error
    } catch (error: Exception) {
        CoreLogger.e(
            "MasterDataRecovery",
            "启动主数据恢复失败 reason=app_start token=${origin.request.token} " +
                "sn=${origin.role.localProfile.sn} isHost=${origin.isHost} " +
                "master=${origin.role.selectedMasterPeer?.profile?.sn}",
            error,
        )
    }
}
