/*
 * Stores two composable lambdas that draw the display mode card in contrasting states. One sets
 * the fourth flag and fills the width, and the other relies on defaults.
 */
package com.selvero.xyxpos.setting.component

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.setting.bean.SettingDisplayModeUiState
import com.selvero.xyxpos.setting.bean.SettingScreenConfig

/** Composable content that renders [SettingDisplayModeCardItem] with sample display modes. */
internal object `ComposableSingletonsSettingDisplayModeCardItemKt` {
    /**
     * Passes true for the fourth argument and stretches the card to its parent's width through
     * fillMaxWidth.
     */
    internal val selectedDisplayModeCardItemPreview: @Composable () -> Unit = {
        SettingDisplayModeCardItem(
            SettingDisplayModeUiState(
                SettingScreenConfig.CUSTOMER_DISPLAY_COMBINED_CONTENT,
                "菜品信息 + 点餐内容 (同屏)",
                "适用于大尺寸客显屏",
                true
            ),
            modifier = Modifier.fillMaxWidth()
        )
    }

    /**
     * Omits both the fourth argument and the modifier, so the state's and the card's own defaults
     * decide how it looks.
     */
    internal val defaultDisplayModeCardItemPreview: @Composable () -> Unit = {
        SettingDisplayModeCardItem(
            SettingDisplayModeUiState(
                SettingScreenConfig.CUSTOMER_DISPLAY_ORDER_ONLY,
                "仅点餐内容",
                "适用于小尺寸客显屏"
            )
        )
    }
}
