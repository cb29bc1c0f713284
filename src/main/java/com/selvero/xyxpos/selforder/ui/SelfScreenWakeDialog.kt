/*
 * Wraps SelfDeviceSwitchDialog with the self_screen_wake string as its first argument, so callers
 * supply only visibility and the two callbacks, and onConfirm receives the dialog's Boolean
 * unchanged. A preview shows it open inside the app theme.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.selforder.R

@Composable
fun SelfScreenWakeDialog(
    visible: Boolean,
    onConfirm: (Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    SelfDeviceSwitchDialog(
        stringResource(R.string.self_screen_wake),
        visible,
        onConfirm = onConfirm,
        onDismiss = onDismiss
    )
}

@Preview
@Composable
private fun SelfScreenWakeDialogPreview() {
    OrderSystemTheme(designWidthDp = 430f) {
        SelfScreenWakeDialog(
            visible = true,
            onConfirm = {},
            onDismiss = {}
        )
    }
}
