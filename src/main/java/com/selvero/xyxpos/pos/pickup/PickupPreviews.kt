/*
 * Shows four pickup dialogs as Compose previews, each fed fixed sample data and callbacks that do
 * nothing, so they can be viewed in the editor without running the app.
 */
package com.selvero.xyxpos.pos.pickup

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.pickup.PickupAction
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.ui.pickup.PickupConfirmDialog
import com.selvero.xyxpos.core.ui.pickup.PickupScreenSettingsDialog
import com.selvero.xyxpos.core.ui.pickup.PickupVoiceDialog

/* ---------------- previews ---------------- */

@Preview
@Composable
private fun PickupScreenSettingsPreview() {
    // Only sn and name are set; every other field keeps its constructor default.
    val config = PickupScreenConfig(
        sn = "preview",
        name = "CDS 1"
    )
    PickupScreenSettingsDialog(
        initial = listOf(config),
        onSaved = {},
        onDismiss = {}
    )
}

@Preview
@Composable
private fun PickupVoicePreview() {
    // A config built with all default values.
    val config = PickupScreenConfig()
    PickupVoiceDialog(
        initial = config,
        onSaved = {},
        onDismiss = {},
        save = {}
    )
}

@Preview
@Composable
private fun PickupConfirmPreview() {
    // Previews the confirm dialog for the COLLECT action with a sample display number.
    PickupConfirmDialog(
        displayNumber = "C0019",
        action = PickupAction.COLLECT,
        onDismiss = {},
        onConfirm = {}
    )
}

@Preview
@Composable
private fun PickupScanPreview() {
    // Previews the scan dialog with no rows and empty input; the two-argument action callback
    // ignores both values.
    PickupScanDialog(
        rows = emptyList(),
        input = "",
        onInput = {},
        onAction = { _, _ -> },
        onDismiss = {},
        onRefresh = {}
    )
}
