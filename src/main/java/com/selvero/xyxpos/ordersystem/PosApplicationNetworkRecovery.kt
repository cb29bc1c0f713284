/*
 * Builds the network recovery sequence of local upload, master data refresh, host report and
 * real-data reconciliation, and hands it to runNetworkRecoveryActions. A failing step is logged
 * with its step name and the reason that triggered recovery.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.realdata.runNetworkRecoveryActions

internal suspend fun PosApplication.handleNetworkRecovery(reason: String) {
    // Each entry pairs a label with a suspend lambda, so no step runs until the runner invokes it.
    val actions = buildList {
        add("deviceUpload" to suspend {
            RecoveryScheduleLocalUpload(this@handleNetworkRecovery).execute()
        })
        add("masterData" to suspend {
            RecoveryMasterDataAction(this@handleNetworkRecovery, reason).execute()
        })
        add("hostReport" to suspend {
            RecoveryBackendHostReport(this@handleNetworkRecovery).execute()
        })
        add("mqtt" to suspend {
            RecoveryRealDataReconcile(this@handleNetworkRecovery).execute()
        })
    }
    runNetworkRecoveryActions(actions) { phase, error ->
        CoreLogger.e("AppStartupTrace", "network recovery failed step=$phase reason=$reason", error)
    }
}
