package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.realdata.runNetworkRecoveryActions

internal suspend fun PosApplication.handleNetworkRecovery(reason: String) {
    val actions = buildList {
        add("deviceUpload" to suspend {
            deviceUploadRecoveryService().onNetworkRecovery()
        })
        add("masterData" to suspend {
            masterDataSyncRepository().onNetworkRecovery(reason)
            // Marketing sync shares the masterData step, so it runs only after master data sync
            // returns without throwing.
            marketingSyncRepository().onNetworkRecovery(reason)
        })
        add("hostReport" to suspend {
            hostReportSyncRepository().onNetworkRecovery()
        })
        add("mqtt" to suspend {
            mqttProbeService().onNetworkRecovery()
        })
    }
    // Failures are logged with the step name and the recovery reason.
    actions.runNetworkRecoveryActions { phase, error ->
        CoreLogger.e("AppStartupTrace", "network recovery failed step=$phase reason=$reason", error)
    }
}
