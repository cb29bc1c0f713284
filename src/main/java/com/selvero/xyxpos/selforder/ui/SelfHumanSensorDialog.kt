/*
 * Presents the human body induction setting through the generic device switch dialog, passing the
 * current enabled flag in as its checked state and forwarding confirm and dismiss unchanged.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.selforder.R

@Composable
fun SelfHumanSensorDialog(
    enabled: Boolean,
    onConfirm: (Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    SelfDeviceSwitchDialog(
        title = stringResource(R.string.self_human_body_induction),
        checked = enabled,
        onConfirm = onConfirm,
        onDismiss = onDismiss
    )
}

/**
 * Previews the unchecked state at a fixed small screen size.
 */
@Preview(device = "spec:width=372.8dp,height=260dp,dpi=160.8")
@Composable
private fun SelfHumanSensorDialogPreview() {
    OrderSystemTheme(430f) {
        SelfHumanSensorDialog(
            enabled = false,
            onConfirm = {},
            onDismiss = {}
        )
    }
}
