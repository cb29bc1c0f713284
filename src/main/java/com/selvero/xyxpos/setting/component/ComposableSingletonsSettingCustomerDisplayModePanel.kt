/*
 * Holds one stored composable lambda that draws the customer display mode panel from a fixed list
 * of three sample modes. A no-op callback is passed, so interacting with the rendered panel
 * changes no state.
 */
package com.selvero.xyxpos.setting.component

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.setting.bean.SettingDisplayModeUiState
import com.selvero.xyxpos.setting.bean.SettingScreenConfig

/** Composable content that renders [SettingCustomerDisplayModePanel] with the three sample display modes. */
internal object `ComposableSingletonsSettingCustomerDisplayModePanelKt` {
    /**
     * Only the first entry passes true as its fourth argument; the other two omit it and take the
     * state's default. The trailing {} ignores whatever the panel reports back.
     */
    internal val customerDisplayModePanelPreview: @Composable () -> Unit = {
        SettingCustomerDisplayModePanel(
            listOf<SettingDisplayModeUiState>(
                SettingDisplayModeUiState(
                    SettingScreenConfig.CUSTOMER_DISPLAY_COMBINED_CONTENT,
                    "菜品信息 + 点餐内容 (同屏)",
                    "适用于大尺寸客显屏",
                    true
                ),
                SettingDisplayModeUiState(
                    SettingScreenConfig.CUSTOMER_DISPLAY_AD_ONLY,
                    "仅广告",
                    "副屏空闲时展示欢迎页或广告。"
                ),
                SettingDisplayModeUiState(
                    SettingScreenConfig.CUSTOMER_DISPLAY_ORDER_ONLY,
                    "仅点餐内容",
                    "适用于小尺寸客显屏"
                )
            ),
            {}
        )
    }
}
