/*
 * Keeps a single composable lambda that draws one device card from hard-coded sample values, so
 * the card renders without real device data.
 */
package com.selvero.xyxpos.setting.component

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.setting.bean.SettingDeviceCardUiState
import com.selvero.xyxpos.setting.bean.SettingStatusTone

/** Composable content that renders [SettingDeviceCardItem] with a sample enabled device. */
internal object `ComposableSingletonsSettingDeviceCardItemKt` {
    /**
     * Both booleans are true and the tone is SUCCESS, matching the "Enabled" label. The trailing
     * lambda discards any callback from the card.
     */
    internal val settingDeviceCardItemPreview: @Composable () -> Unit = {
        SettingDeviceCardItem(
            SettingDeviceCardUiState(
                1L,
                "Front desk EDC",
                true,
                true,
                "Enabled",
                SettingStatusTone.SUCCESS,
                "API: https://api.payment.local/v1/sync | Terminal: T-839212"
            )
        ) {}
    }
}
