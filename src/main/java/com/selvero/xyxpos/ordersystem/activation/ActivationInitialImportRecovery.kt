/*
 * Lets only one initial import run at a time and reports through the callback whether activation
 * recovery is waiting for the master. run clears the waiting flag before its action starts.
 * awaitDecision sets the flag from the initial decision and again from the final one, and clears
 * it if the wait throws.
 */
package com.selvero.xyxpos.ordersystem.activation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selvero.xyxpos.sync.recovery.BusinessRecoveryAction
import com.selvero.xyxpos.sync.recovery.BusinessRecoveryDecision

class ActivationInitialImportRecovery(
    private val onWaitingForMasterChanged: (Boolean) -> Unit
) {
    var running by mutableStateOf(false)
        private set

    suspend fun run(action: suspend () -> Unit): Boolean {
        // A call made while another import is running returns false and does not invoke the
        // action. running is Compose state, so observers recompose when it changes.
        if (running) {
            return false
        }
        running = true
        return try {
            onWaitingForMasterChanged(false)
            action()
            true
        } finally {
            running = false
        }
    }

    suspend fun awaitDecision(
        initial: BusinessRecoveryDecision,
        timeoutMillis: Long = 30_000L,
        pollMillis: Long = 2_000L,
        refresh: suspend () -> BusinessRecoveryDecision
    ): BusinessRecoveryDecision {
        onWaitingForMasterChanged(initial.action == BusinessRecoveryAction.WAIT_FOR_MASTER)
        return try {
            val decision = awaitActivationRecoveryDecision(
                initial = initial,
                timeoutMillis = timeoutMillis,
                pollMillis = pollMillis,
                refresh = refresh
            )
            onWaitingForMasterChanged(decision.action == BusinessRecoveryAction.WAIT_FOR_MASTER)
            decision
        } catch (e: Throwable) {
            onWaitingForMasterChanged(false)
            throw e
        }
    }
}
