/*
 * Holds a preview lambda that draws the first device purpose option's card as selected, with an
 * empty callback.
 */
package com.selvero.xyxpos.core.ui.device

import androidx.compose.runtime.Composable

/**
 * 单例 Lambda 容器：展示第一个设备用途选项（选中状态）的卡片。
 */
object `ComposableSingletonsCoreDevicePurposeOptionCardKt` {
    /**
     * first() throws if the option list is empty.
     */
    internal val selectedPurposeOptionCardPreview: @Composable () -> Unit = {
        CoreDevicePurposeOptionCard(
            coreDevicePurposeOptions.first(),
            true,
            {},
        )
    }
}
