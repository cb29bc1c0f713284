/*
 * Picks the master-connection screen from the connection state, whether the device is a POS, and
 * whether a master must be chosen. A required app update always wins. Next comes the selection
 * panel, but only for a POS that is not version-blocked. Otherwise a progress panel is shown, and
 * its title, hint, detail and action label all switch on versionBlocked. Only POS devices get
 * recovery actions.
 */
package com.selvero.xyxpos.ordersystem.device

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.device.CoreMasterConnectionState
import com.selvero.xyxpos.core.ui.device.CoreConnectionProgressPanel
import com.selvero.xyxpos.core.ui.device.CoreMandatoryUpdatePanel
import com.selvero.xyxpos.core.ui.device.CoreMasterRecoveryButton
import com.selvero.xyxpos.corebase.R

internal fun masterConnectionTitle(
    state: CoreMasterConnectionState,
    isPos: Boolean,
    selectionRequired: Boolean,
): Int = when {
    // Version blocking is checked before selection, so a blocked POS that still needs a selection
    // gets the mismatch title.
    state.versionBlocked -> R.string.core_master_version_mismatch
    isPos && selectionRequired -> R.string.core_master_select_title
    else -> R.string.core_master_connecting
}

@Composable
internal fun MasterConnectionPanel(
    state: CoreMasterConnectionState,
    isPos: Boolean,
    selectionRequired: Boolean,
    onSetNew: () -> Unit,
    onConfirmLocalMaster: () -> Unit,
) {
    if (state.requiresAppUpdate) {
        // Non-POS devices pass null, so the update panel gets no set-new callback.
        CoreMandatoryUpdatePanel(state, if (isPos) onSetNew else null)
    } else if (isPos && !state.versionBlocked && selectionRequired) {
        MasterSelectionPanel(onConfirmLocalMaster)
    } else {
        val title = stringResource(masterConnectionTitle(state, isPos, selectionRequired))
        // Blocked devices are told to update, while all others get the network hint.
        val message = stringResource(
            if (state.versionBlocked) R.string.core_master_version_update_hint else R.string.core_master_network_hint,
        )
        val detail = if (state.versionBlocked) {
            stringResource(
                R.string.core_master_versions_format,
                state.localVersion.ifBlank { "--" },
                state.masterVersion.orEmpty().ifBlank { "--" },
            )
        } else {
            stringResource(R.string.core_master_source_hint)
        }
        CoreConnectionProgressPanel(
            title = title,
            message = message,
            detail = detail,
            progressEnabled = !state.versionBlocked,
            actions = if (isPos) {
                {
                    // Both labels call onSetNew. Only the text changes, to the versions action
                    // when blocked.
                    CoreMasterRecoveryButton(
                        onSetNew,
                        if (state.versionBlocked) R.string.core_device_versions_action else R.string.core_master_set_new,
                    )
                }
            } else {
                null
            },
        )
    }
}
