/*
 * Holds two fixed composable lambdas for the timeout settings dialog. One draws the dialog title
 * as black semibold text at ssp(30), using a string resource. The other renders the dialog with
 * default settings so it can be previewed.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.kds.KdsTimeoutSettings
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.setting.R

/**
 * Each val is set once, when the object is first used, so every caller gets the same lambda
 * instance and not a new one per access.
 */
internal object `ComposableSingletonsKdsTimeoutSettingDialogKt` {
    // Title text of the timeout settings dialog
    val timeoutSettingsTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.setting_timeout_settings),
            color = Color.Black,
            fontSize = ssp(30),
            fontWeight = FontWeight.SemiBold
        )
    }

    // Preview content: the dialog with default settings and no-op callbacks
    val kdsTimeoutSettingDialogPreview: @Composable () -> Unit = {
        KdsTimeoutSettingDialog(
            KdsTimeoutSettings(),
            {},
            {}
        )
    }
}
