package com.selvero.xyxpos.core.ui.device

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.R

/**
 * 单例 Lambda 容器（Compose 专用）
 * 作用：
 * 把设备类型切换弹窗内容的 lambda 作为单例复用
 */
object `ComposableSingletonsCoreDeviceTypeSwitchDialogKt` {
    /**
     * Builds the dialog content from the title string, the first option's backend code and a UI
     * state made from the last option, so the two can refer to different options. first() and
     * last() throw on an empty list, and all three callbacks do nothing.
     */
    internal val deviceTypeSwitchDialogPreview: @Composable () -> Unit = {
        CoreDeviceTypeSwitchDialogContent(
            stringResource(R.string.main_sync_device_type_title),
            coreDeviceTypeSwitchOptions.first().backendCode,
            CoreDeviceTypeSwitchDialogUiState(coreDeviceTypeSwitchOptions.last()),
            {},
            {},
            {},
        )
    }
}
