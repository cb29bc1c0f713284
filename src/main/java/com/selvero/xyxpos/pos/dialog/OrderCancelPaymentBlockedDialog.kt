/*
 * Shows the cancel-order dialog whose only action is a full-width primary button that calls
 * onHandlePayment. onDismiss goes both to the surrounding panel and to the scaffold's close
 * control. The body slot is empty, so only the title and the button appear.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R

@Composable
fun OrderCancelPaymentBlockedDialog(
    onDismiss: () -> Unit,
    onHandlePayment: () -> Unit
) {
    OrderActionPanel(onDismiss) {
        CoreDialogScaffold(
            title = stringResource(R.string.pos_ui_cancel_order),
            onClose = onDismiss,
            actions = {
                DialogButton(
                    text = stringResource(R.string.pos_action_handle_payment),
                    primary = true,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onHandlePayment
                )
            }
        ) {}
    }
}

@Preview
@Composable
private fun OrderCancelPaymentBlockedPreview() {
    // The app theme and no-op callbacks let the dialog render in the IDE preview.
    OrderSystemTheme {
        OrderCancelPaymentBlockedDialog(
            onDismiss = {},
            onHandlePayment = {}
        )
    }
}
