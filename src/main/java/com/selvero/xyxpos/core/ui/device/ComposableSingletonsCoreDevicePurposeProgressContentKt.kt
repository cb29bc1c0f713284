/*
 * Holds a reusable composable lambda that draws the device purpose progress content with its
 * default arguments.
 */
package com.selvero.xyxpos.core.ui.device

import androidx.compose.runtime.Composable

/**
 * 单例 Lambda 容器：展示设备用途进度内容。
 */
object `ComposableSingletonsCoreDevicePurposeProgressContentKt` {
    internal val devicePurposeProgressContentPreview: @Composable () -> Unit = {
        CoreDevicePurposeProgressContent()
    }
}
