/*
 * Shows a blocking "processing" dialog only after an order submission has run for a second, so
 * quick submissions never show it. A flag remembered per `submitting` value starts false, a keyed
 * effect sets it after the delay, and the dialog draws only while both are true.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.ui.dialog.CoreBlockingLoadingDialog
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

import kotlinx.coroutines.delay

@Composable
fun OrderSubmissionProgress(
    submitting: Boolean,
) {
    // Keyed on `submitting`, so every start or end of a submission recreates the flag as false and
    // the next submission waits a full second again.
    var delayElapsed by remember(submitting) { mutableStateOf(false) }

    // Only show the blocking dialog once submission has lasted longer than a second.
    CoreLaunchedEffect(submitting) {
        if (!submitting) return@CoreLaunchedEffect
        delay(1_000)
        delayElapsed = true
    }

    if (submitting && delayElapsed) {
        CoreBlockingLoadingDialog(
            stringResource(CoreR.string.core_common_processing),
        )
    }
}

@Preview(showBackground = true, name = "OrderSubmitProgressIcon")
@Composable
private fun OrderSubmissionProgressPreview() {
    OrderSystemTheme {}
}
