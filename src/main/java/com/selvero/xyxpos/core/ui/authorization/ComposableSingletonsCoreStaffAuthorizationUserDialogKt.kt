/*
 * Exposes a composable lambda that renders the staff authorization user dialog with two sample
 * staff entries and a sample no-permission message. Because the lambda is a val on an object, it
 * is created once and every read returns that same instance.
 */
package com.selvero.xyxpos.core.ui.authorization

import androidx.compose.runtime.Composable

internal object ComposableSingletonsCoreStaffAuthorizationUserDialogKt {
    // Preview content: the user dialog with sample staff entries and no-op callbacks.
    val userDialogPreview: @Composable () -> Unit = {
        CoreStaffAuthorizationUserDialog(
            "0",
            listOf(
                CoreStaffAuthorizationUserUiState(
                    1L,
                    "张三",
                    "0001",
                    "13800000000",
                ),
                CoreStaffAuthorizationUserUiState(
                    2L,
                    "李四",
                    "0002",
                    "13800000001",
                ),
            ),
            "当前账号无权限进行此操作！",
            { },
            { },
            { },
        )
    }
}
