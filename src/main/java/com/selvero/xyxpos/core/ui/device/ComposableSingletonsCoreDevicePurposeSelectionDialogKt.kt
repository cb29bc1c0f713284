package com.selvero.xyxpos.core.ui.device

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.R

/**
 * 单例 Lambda 容器
 *
 * 作用：
 * 把设备用途选择弹窗的 lambda 作为单例复用，避免重复创建函数对象
 */
object `ComposableSingletonsCoreDevicePurposeSelectionDialogKt` {

    /**
     * 第一个 lambda：选中第一个设备用途选项
     */
    internal val firstPurposeSelectionDialogPreview: @Composable () -> Unit = {
        CoreDevicePurposeSelectionDialog(
            stringResource(R.string.device_purpose_title),
            coreDevicePurposeOptions.first(),
            stringResource(R.string.device_purpose_confirm),
            true,
            onSelect = {},
            onConfirm = {},
        )
    }


    /**
     * 第二个 lambda：选中最后一个设备用途选项
     */
    internal val lastPurposeSelectionDialogPreview: @Composable () -> Unit = {
        CoreDevicePurposeSelectionDialog(
            stringResource(R.string.device_purpose_title),
            coreDevicePurposeOptions.last(),
            stringResource(R.string.device_purpose_confirm),
            true,
            onSelect = {},
            onConfirm = {},
        )
    }
}
