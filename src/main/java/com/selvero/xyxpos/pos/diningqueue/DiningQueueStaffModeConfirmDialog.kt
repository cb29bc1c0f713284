package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.pos.R

@Composable
fun DiningQueueStaffModeConfirmDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    busy: Boolean = false,
) {
    // The second positional argument is null, and the confirmation text goes in through the named
    // note parameter.
    DiningQueueConfirmDialog(
        stringResource(R.string.queue_return),
        null,
        onConfirm,
        onDismiss,
        busy,
        note = stringResource(R.string.queue_return_confirm),
    )
}
