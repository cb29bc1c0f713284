package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.pos.R

@Composable
fun DiningQueueStaffModeConfirmDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    isEnabled: Boolean = false,
) {
    // The second positional argument is null, and the confirmation text goes in through the named
    // message parameter.
    DiningQueueConfirmDialog(
        stringResource(R.string.queue_return),
        null,
        onConfirm,
        onDismiss,
        isEnabled,
        message = stringResource(R.string.queue_return_confirm),
    )
}
