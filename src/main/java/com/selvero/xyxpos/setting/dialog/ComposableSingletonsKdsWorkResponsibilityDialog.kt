/*
 * Holds two fixed composable lambdas for the local working status dialog. One draws the dialog
 * title from a string resource. The other shows the dialog with the default set of
 * responsibilities, taken from the companion's defaultSet(), so it can be previewed.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.kds.KdsWorkResponsibility
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.setting.R

/**
 * The title styling (black, ssp(30), semibold) is the same as in the timeout dialog's title
 * lambda. Changing it here alone leaves the two dialog titles out of step.
 */
internal object `ComposableSingletonsKdsWorkResponsibilityDialogKt` {
    // Title text of the local working status dialog
    val localWorkingStatusTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.setting_kds_local_working_status),
            color = Color.Black,
            fontSize = ssp(30),
            fontWeight = FontWeight.SemiBold
        )
    }

    // Preview content: the dialog with the default responsibilities and no-op callbacks
    val kdsWorkResponsibilityDialogPreview: @Composable () -> Unit = {
        KdsWorkResponsibilityDialog(
            KdsWorkResponsibility.Companion.defaultSet(),
            {},
            {}
        )
    }
}
