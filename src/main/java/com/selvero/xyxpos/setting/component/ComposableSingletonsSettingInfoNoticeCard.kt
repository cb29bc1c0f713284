/*
 * Holds one composable lambda that draws the info notice card from a fixed title and a list of
 * explanatory lines.
 */
package com.selvero.xyxpos.setting.component

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.setting.bean.SettingInfoNoticeUiState

/** Composable content that renders [SettingInfoNoticeCard] with the customer display notice text. */
internal object `ComposableSingletonsSettingInfoNoticeCardKt` {
    /**
     * The three strings are handed over in list order after the title, and no callbacks are passed
     * in.
     */
    internal val settingInfoNoticeCardPreview: @Composable () -> Unit = {
        SettingInfoNoticeCard(
            SettingInfoNoticeUiState(
                "客显屏内容说明",
                listOf<String>(
                    "常规点餐：包含菜品名称、点餐数量、总计金额与应付金额的明细核对信息。",
                    "会员信息：在查阅会员时，客显屏将同步展示脱敏处理后的会员手机号、会员卡号等核心身份。",
                    "扫码支付：当顾客选择扫码支付时，屏幕将自动全屏或居中放大展示付款二维码以提升扫码效率。"
                )
            )
        )
    }
}
