package com.selvero.xyxpos.setting.component

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.setting.bean.AutoTableClearSettingUiState

/** Composable content that renders [AutoTableClearSettingCard] with a default state and no-op callbacks. */
internal object `ComposableSingletonsAutoTableClearSettingCardKt` {
    /**
     * Both callbacks are empty, so interacting here changes nothing and the card keeps the default
     * UiState.
     */
    internal val autoTableClearSettingCardPreview: @Composable () -> Unit = {
        AutoTableClearSettingCard(
            AutoTableClearSettingUiState(),
            {},
            {}
        )
    }
}
