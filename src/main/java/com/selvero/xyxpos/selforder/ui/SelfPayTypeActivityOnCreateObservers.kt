/*
 * Starts two child coroutines that can finish a deferred safe order exit, then collects QRIS
 * payment results on the calling coroutine. One watches master communication and retries the exit
 * on reconnect. The other treats each order revision as a cue to ask the repository whether the
 * exit is confirmed. Both wait for any running safeExitJob and recheck that pendingOrderExit still
 * holds the same intent, so a replaced or cleared exit is not performed. The final collect
 * suspends, so this function returns only when that flow completes.
 */
package com.selvero.xyxpos.selforder.ui

import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.payment.QrisPaymentResultBridge
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull

internal suspend fun CoroutineScope.observeSelfPayTypeEvents(activity: SelfPayTypeActivity) {
        launchIsolated {
            collectIsolated(OrderSyncBridge.masterCommunicationConnectedState) { connected ->
                if (connected != true) {
                    return@collectIsolated
                }
                val intent = activity.pendingOrderExit ?: return@collectIsolated
                CoreLogger.i(
                    "OfflineRecovery",
                    "operation=selfExit stage=reconnect_wait orderId=${activity.orderId} token=${intent.shopToken} running=${activity.safeExitInProgress} reason=${intent.reason}"
                )
                // The state may change during this wait, which is why it is read again below.
                activity.safeExitJob?.join()
                // Connection may have dropped during the join.
                if (OrderSyncBridge.masterCommunicationConnectedState.value == true &&
                    activity.pendingOrderExit == intent
                ) {
                    activity.performSafeOrderExit(intent, "reconnect")
                } else {
                    CoreLogger.i(
                        "OfflineRecovery",
                        "operation=selfExit stage=reconnect_not_resumed orderId=${activity.orderId} token=${intent.shopToken} connected=${OrderSyncBridge.masterCommunicationConnectedState.value} sameIntent=${activity.pendingOrderExit == intent}"
                    )
                }
            }
        }
        launchIsolated {
            // The revision value itself is unused; each emission triggers a recheck.
            collectIsolated(OrderSyncBridge.orderRevisionState) {
                val intent = activity.pendingOrderExit ?: return@collectIsolated
                if (activity.repository.isOrderExitConfirmed(
                        intent.orderId,
                        intent.shopToken
                    )
                ) {
                    activity.safeExitJob?.join()
                    if (activity.pendingOrderExit == intent) {
                        activity.performSafeOrderExit(intent, "order_terminal")
                    }
                }
            }
        }
        // Null results are dropped before they reach the handler.
        QrisPaymentResultBridge.resultEvent.filterNotNull().collect { event ->
            activity.handleQrisPaymentResultEvent(event)
        }
}
