/*
 * Stops status polling first; when the connectivity monitor reports disconnected it enters the
 * waiting-for-network stage and clears the dismissed flag, otherwise refreshes activation status.
 */
package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.core.network.CoreConnectivityMonitor

private suspend fun ActivationActivity.checkNetworkThenRefreshActivation() {
    stopActivationStatusPolling()
    if (CoreConnectivityMonitor.state.value.connected == false) {
        entryStage = ActivationEntryStage.WAITING_FOR_NETWORK
        networkDialogDismissed = false
    } else {
        refreshActivationStatus(true)
    }
}
