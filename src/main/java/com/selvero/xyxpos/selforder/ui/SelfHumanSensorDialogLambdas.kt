/*
 * Wraps the human sensor dialog in a composable lambda with fixed arguments.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable

internal val selfHumanSensorDialogLambda: @Composable () -> Unit = {
    SelfHumanSensorDialog(
        enabled = true,
        onConfirm = {},
        onDismiss = {}
    )
}
