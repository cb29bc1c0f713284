/*
 * Builds a confirmation dialog for one pickup action on one order, inside PickupDialogFrame. The
 * title string is picked from the action. The order number is drawn large as the body. Cancel
 * calls onDismiss and Confirm calls onConfirm; the dialog itself keeps no state.
 */
package com.selvero.xyxpos.core.ui.pickup

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.pickup.PickupAction
import com.selvero.xyxpos.core.ui.adapt.ssp

/**
 * Asks before a pickup action (call, collect, undo, ready) on the order showing [displayNumber];
 * [orderIdentity], when given, is shown under the number.
 */
@Composable
fun PickupConfirmDialog(
    displayNumber: String,
    action: PickupAction,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    orderIdentity: String = "",
) {
    // The when is used as an expression, so it must cover every PickupAction, and a new action
    // will not compile until it gets a title here.
    val title = stringResource(
        when (action) {
            PickupAction.CALL -> R.string.pickup_call
            PickupAction.COLLECT -> R.string.pickup_collect
            PickupAction.UNDO_COLLECT -> R.string.pickup_undo_collect
            PickupAction.READY -> R.string.pickup_confirm_ready
        }
    )
    // The identity goes into the description only when it is non-blank and differs from
    // displayNumber. For example, "A12" with number "A12" shows no description, since that would
    // repeat it. busy is always false here, and both buttons share the row width equally through
    // weight 1.
    PickupDialogFrame(
        title = title,
        description = orderIdentity.takeIf { it.isNotBlank() && it != displayNumber }.orEmpty(),
        width = 660f,
        height = 420f,
        busy = false,
        onDismiss = onDismiss,
        actions = {
            PickupButton(
                stringResource(R.string.pickup_cancel),
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
            )
            PickupButton(
                stringResource(R.string.pickup_confirm),
                onClick = onConfirm,
                modifier = Modifier.weight(1f),
                style = PickupButtonStyle.PRIMARY,
            )
        },
    ) {
        // The number fills the width and is centred in PickupNumberFont.
        Text(
            text = displayNumber,
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFF19191C),
            fontSize = 64.ssp(),
            fontWeight = FontWeight.Bold,
            fontFamily = PickupNumberFont,
            textAlign = TextAlign.Center,
        )
    }
}
