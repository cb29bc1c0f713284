/*
 * Holds a composable lambda that renders the recovery tasks dialog content with two fixed order
 * rows, each carrying an id, title, subtitle and error text, plus remembered callbacks that do
 * nothing on dismiss, retry, clear or delete.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskRowUiState

internal val recoveryTasksDialogLambda = @Composable {
    val tasks = listOf(
        RecoveryTaskRowUiState(
            id = "10001",
            title = "订单 #10001",
            subtitle = "重试 3 次 · 07-12 14:20",
            errorText = "服务端数据冲突",
        ),
        RecoveryTaskRowUiState(
            id = "10002",
            title = "订单 #10002",
            subtitle = "重试 1 次 · 07-12 14:28",
            errorText = "请求超时",
        ),
    )

    // Each callback is wrapped in remember so recomposition passes the same instance, and the
    // per-row callbacks ignore the row they receive.
    val onClose = remember { { } }
    val onRetry = remember { { _: RecoveryTaskRowUiState -> } }
    val onRetryAll = remember { { } }
    val onDeleteAll = remember { { } }
    val onDeleteOne = remember { { _: RecoveryTaskRowUiState -> } }

    // The content is ready while rows are present and no operation is set, so both states are
    // passed together.
    RecoveryTasksDialogContent(
        orderRows = tasks,
        contentReady = true,
        operation = null,
        onDismiss = onClose,
        onRetryOrder = onRetry,
        onRetryAll = onRetryAll,
        onClearAll = onDeleteAll,
        onDeleteOrder = onDeleteOne,
    )
}
