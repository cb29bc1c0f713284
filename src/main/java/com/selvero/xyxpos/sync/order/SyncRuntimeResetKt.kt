/*
 * Resets the sync runtime by handing four named steps (assignment, discovery, manager and
 * recoveryState) to runIndependentSyncSteps along with the failure callback.
 */
@file:JvmName("SyncRuntimeResetKt")

package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.sync.runIndependentSyncSteps

internal fun resetSyncRuntime(
    clearAssignment: () -> Boolean,
    closeDiscovery: () -> Unit,
    releaseManager: () -> Unit,
    clearRecoveryState: () -> Unit,
    failed: (String, Exception) -> Unit,
) {
    runIndependentSyncSteps(
        listOf(
            "assignment" to {
                // A false result from clearAssignment becomes an IllegalStateException, so it is
                // reported as a failed assignment step.
                check(clearAssignment()) { "同步配置清除未提交" }
            },
            "discovery" to closeDiscovery,
            "manager" to releaseManager,
            "recoveryState" to clearRecoveryState,
        ),
        failed,
    )
}
