package com.selvero.xyxpos.setting.component

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.setting.bean.SettingOptionKey
import com.selvero.xyxpos.setting.bean.SettingOptionUiState

/** Composable content that renders a selected [SettingChipItem] with sample data. */
internal object `ComposableSingletonsSettingChipItemKt` {
    /**
     * The third argument is true, so the chip renders selected with the FONT_SIZE_DEFAULT key; the
     * trailing callback is empty.
     */
    internal val settingChipItemPreview: @Composable () -> Unit = {
        SettingChipItem(
            SettingOptionUiState(SettingOptionKey.FONT_SIZE_DEFAULT, "默认", true)
        ) {}
    }
}
