/*
 * Calls resume when the screen is waiting for the master, the master connection is not blocked and
 * no import is running. The effect is keyed on those three values, and rememberUpdatedState makes
 * it call the newest resume.
 */
package com.selvero.xyxpos.ordersystem.activation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.device.CoreMasterConnection
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect

@Composable
fun ActivationInitialMasterRecoveryEffect(
    waitingForMaster: Boolean,
    importRunning: Boolean,
    resume: () -> Unit
) {
    val connection by CoreMasterConnection.state.collectAsStateWithLifecycle()
    val latestResume by rememberUpdatedState(resume)
    CoreLaunchedEffect(connection.blocked, waitingForMaster, importRunning) {
        if (waitingForMaster && !connection.blocked && !importRunning) {
            latestResume()
        }
    }
}
