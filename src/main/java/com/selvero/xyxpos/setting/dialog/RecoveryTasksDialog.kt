/*
 * Shows a dialog listing pending order-report tasks from OrderReportQueue and lets the user retry
 * one, retry all, delete one or clear all of them. RecoveryTasksDialog collects the queue's
 * pendingTasks flow and maps each task to a RecoveryTaskRowUiState off the main thread. It keeps a
 * single nullable runningOperation state that gates every action, so only one operation can be
 * started at a time. That same state holder is passed to the launched work.
 * RecoveryTasksDialogContent and the composables below it hold no state of their own: they size
 * the window, choose between the loading, empty and list views, and disable dismissal and every
 * button while an operation is set.
 */
package com.selvero.xyxpos.setting.dialog

import android.content.Context

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.order.OrderReportPendingTask
import com.selvero.xyxpos.core.data.order.OrderReportQueue
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogContentScope
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreContentLoadingView
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskAction
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskRowUiState
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskRunningOperation

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 恢复中心弹窗。
 * 集中展示待上报订单任务，并提供重试、删除和清除入口。
 */
@Composable
fun RecoveryTasksDialog(onDismiss: () -> Unit) {
    // Context is used both for string lookups in click handlers and as a key of the row-mapping
    // effect, so a configuration change remaps the rows with fresh strings.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The State object is kept as well as the delegated value so onRetryAll can pass the holder
    // itself to retryAllOrderReports, letting that call read the list at run time rather than the
    // snapshot captured when the lambda was built.
    val orderTasksState = OrderReportQueue.pendingTasks.collectAsStateWithLifecycle()
    val orderTasks by orderTasksState
    // Null means idle and any non-null value means busy. It is held as a State object, not only
    // delegated, because the holder is handed to the launched suspend helpers.
    val runningOperationState = remember {
        mutableStateOf<RecoveryTaskRunningOperation?>(null)
    }
    var runningOperation by runningOperationState
    // Starts true when the queue's cache is already ready, so the loading view is skipped;
    // otherwise it turns true once the first load below finishes.
    var contentReady by remember {
        mutableStateOf(OrderReportQueue.isPendingTasksCacheReady())
    }

    // Keyed on Unit, so the load runs once each time the dialog enters composition. Cancellation
    // is rethrown so leaving the dialog stops the work quietly. Any other failure is only logged,
    // and contentReady is still set to true so the UI falls through to the empty or list view
    // instead of spinning forever.
    CoreLaunchedEffect(Unit) {
        runCatching {
            withContext(Dispatchers.IO) { loadPendingRecoveryTasks() }
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            CoreLogger.e(TAG, "恢复任务列表加载失败", throwable)
        }
        contentReady = true
    }

    // Starts empty until the mapping effect below delivers rows; together with contentReady this
    // decides whether the loading view is shown.
    var orderRows by remember {
        mutableStateOf<List<RecoveryTaskRowUiState>>(emptyList<RecoveryTaskRowUiState>())
    }
    // Restarts whenever the task list or context changes. A new emission cancels the mapping still
    // in flight, so an older result cannot overwrite a newer one. Formatting strings for every
    // task runs on Dispatchers.Default.
    CoreLaunchedEffect(orderTasks, context) {
        orderRows = withContext(Dispatchers.Default) {
            orderTasks.map { it.toRecoveryRow(context) }
        }
    }

    // The operation is recorded synchronously before launching, so a second tap in the same frame
    // already sees a non-null value and does nothing.
    val onRetryOrder: (RecoveryTaskRowUiState) -> Unit = { row ->
        // 兜底仍保留最终防抖，避免 UI 状态更新前的极短点击窗口重复调用重试任务。
        val hasActiveOperation = runningOperation
        if (hasActiveOperation == null) {
            runningOperation = RecoveryTaskRunningOperation(RecoveryTaskAction.RETRY_ONE, row.id)
            scope.launchIsolated {
                retryRecoveryRowWithNotice(context, row, runningOperationState)
            }
        }
    }

    // RETRY_ALL carries no task id, so no single row shows the processing label. Only the header
    // Retry All button switches to the processing text.
    val onRetryAll: () -> Unit = hasActiveOperation@{
        val hasActiveOperation = runningOperation
        if (hasActiveOperation == null) {
            runningOperation = RecoveryTaskRunningOperation(RecoveryTaskAction.RETRY_ALL)
            scope.launchIsolated {
                retryAllOrderReports(context, orderTasksState, runningOperationState)
            }
        }
    }

    // The shop token is captured at click time, so the clear is bound to the shop that is current
    // when the user taps, not when the coroutine runs.
    val onClearAll: () -> Unit = hasActiveOperation@{
        val hasActiveOperation = runningOperation
        if (hasActiveOperation == null) {
            // A failure to capture the token is logged and turned into null. The user then gets
            // the clear-failed notice, and runningOperation stays null, so the buttons remain
            // usable.
            val requestShopToken = runCatching {
                ShopDataScope.captureToken()
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                CoreLogger.e(TAG, "捕获清除任务店铺作用域失败", throwable)
            }.getOrNull()
            val shopToken = requestShopToken
            if (shopToken == null) {
                CoreProminentNoticeManager.showInfo(context.getString(R.string.setting_failed_to_clear_pending_tasks))
            } else {
                runningOperation = RecoveryTaskRunningOperation(RecoveryTaskAction.CLEAR_ALL)
                scope.launchIsolated {
                    clearAllPendingTasks(context, shopToken, runningOperationState)
                }
            }
        }
    }

    // Unlike clear-all, a failure to capture the token is not logged here; it only yields null and
    // the delete-failed notice.
    val onDeleteOrder: (RecoveryTaskRowUiState) -> Unit = hasActiveOperation@{ row ->
        val hasActiveOperation = runningOperation
        if (hasActiveOperation == null) {
            // Rows are matched back to tasks through the string form of orderId, the same form
            // that toRecoveryRow uses for the row id. For example, orderId 1024 gives row id
            // "1024". A task already removed from the queue gives null.
            val task = orderTasks.firstOrNull { it.orderId.toString() == row.id }
            val requestShopToken = runCatching {
                ShopDataScope.captureToken()
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
            }.getOrNull()
            val shopToken = requestShopToken
            // The delete only proceeds when the task still exists, a token was captured and the
            // task's shopId equals the token's shopId. Any other case shows the failure notice and
            // leaves the dialog idle.
            if (task == null || shopToken == null || task.shopId != shopToken.shopId) {
                CoreProminentNoticeManager.showInfo(context.getString(R.string.setting_failed_to_delete_pending_task))
            } else {
                runningOperation = RecoveryTaskRunningOperation(RecoveryTaskAction.DELETE_ONE, row.id)
                scope.launchIsolated {
                    deleteRecoveryTask(context, task, shopToken, runningOperationState)
                }
            }
        }
    }

    // All state decisions are made above. The content composable receives plain values and
    // callbacks, which is what lets the preview drive it with fixed data.
    RecoveryTasksDialogContent(
        orderRows = orderRows,
        contentReady = contentReady,
        operation = runningOperation,
        onDismiss = onDismiss,
        onRetryOrder = onRetryOrder,
        onRetryAll = onRetryAll,
        onClearAll = onClearAll,
        onDeleteOrder = onDeleteOrder
    )
}

/**
 * 恢复中心弹窗内容。
 */
@Composable
fun RecoveryTasksDialogContent(
    orderRows: List<RecoveryTaskRowUiState>,
    contentReady: Boolean,
    operation: RecoveryTaskRunningOperation?,
    onDismiss: () -> Unit,
    onRetryOrder: (RecoveryTaskRowUiState) -> Unit,
    onRetryAll: () -> Unit,
    onClearAll: () -> Unit,
    onDeleteOrder: (RecoveryTaskRowUiState) -> Unit,
    @StringRes titleRes: Int = R.string.setting_recovery,
    subtitle: String = "",
    showHeaderButtons: Boolean = true
) {
    // Portrait uses 760 and landscape 1040. The same pair is applied again, scaled with sdp, to
    // the Surface width in the window content, so change both together.
    val windowMetrics = LocalComposeWindowMetrics.current
    val dialogWidth = if (windowMetrics.isPortrait) 760f else 1040f

    CoreDialogContentScope(
        widthDp = dialogWidth
    ) {
        RecoveryTasksDialogContentWindowContent(
            orderRows = orderRows,
            contentReady = contentReady,
            operation = operation,
            onDismiss = onDismiss,
            onRetryOrder = onRetryOrder,
            onRetryAll = onRetryAll,
            onClearAll = onClearAll,
            onDeleteOrder = onDeleteOrder,
            titleRes = titleRes,
            subtitle = subtitle,
            showHeaderButtons = showHeaderButtons
        )
    }
}

/**
 * Renders the scrim, the white panel, the title row, the optional header buttons, an optional
 * subtitle and one of three bodies. isProcessing, derived from operation, drives every enabled
 * flag.
 */
@Composable
private fun RecoveryTasksDialogContentWindowContent(
    orderRows: List<RecoveryTaskRowUiState>,
    contentReady: Boolean,
    operation: RecoveryTaskRunningOperation?,
    onDismiss: () -> Unit,
    onRetryOrder: (RecoveryTaskRowUiState) -> Unit,
    onRetryAll: () -> Unit,
    onClearAll: () -> Unit,
    onDeleteOrder: (RecoveryTaskRowUiState) -> Unit,
    @StringRes titleRes: Int,
    subtitle: String,
    showHeaderButtons: Boolean
) {
    val isProcessing = operation != null
    val windowMetrics = LocalComposeWindowMetrics.current
    // Asks the window metrics for a height from a preferred 1000 (portrait) or 740 (landscape)
    // scaled value and a minimum margin of 64.
    val dialogHeight = windowMetrics.fitHeight(
        preferredDp = (if (windowMetrics.isPortrait) 1000 else 740).sdp(),
        minimumMarginDp = 64.sdp()
    )

    // Tapping the dimmed backdrop dismisses the dialog only while no operation is running. The
    // Surface consumes its own clicks, so taps inside the panel do not reach this handler.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x80221D1F))
            .clickable(
                enabled = !isProcessing,
                onClick = onDismiss
            ),
        contentAlignment = Alignment.Center
    ) {
        Surface(
            modifier = Modifier
                .width((if (windowMetrics.isPortrait) 760 else 1040).sdp())
                .height(dialogHeight)
                .consumeDialogContentClicks(),
            shape = RoundedCornerShape(8.sdp()),
            color = Color.White
        ) {
            Column(modifier = Modifier.padding(32.sdp())) {
                // The close control is disabled during an operation, matching the backdrop, so the
                // dialog cannot be dismissed mid-operation.
                CoreDialogTitleRow(
                    closeEnabled = !isProcessing,
                    onClose = onDismiss,
                    title = {
                        Text(
                            text = stringResource(titleRes),
                            color = Color(0xFF19191C),
                            fontSize = 30.ssp(),
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                )
                if (showHeaderButtons) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 16.sdp()),
                        horizontalArrangement = Arrangement.spacedBy(12.sdp()),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The label switches to the processing text only when the running action
                        // is CLEAR_ALL. Both header buttons are disabled when the list is empty or
                        // when any operation is running.
                        RecoveryHeaderButton(
                            label = stringResource(
                                if (operation?.action == RecoveryTaskAction.CLEAR_ALL) {
                                    CoreR.string.core_common_processing
                                } else {
                                    R.string.setting_clear
                                }
                            ),
                            enabled = orderRows.isNotEmpty() && !isProcessing,
                            isDanger = true,
                            onClick = onClearAll,
                            modifier = Modifier.weight(1f)
                        )
                        // Weight 1f on both header buttons splits the row width evenly between
                        // them.
                        RecoveryHeaderButton(
                            label = stringResource(
                                if (operation?.action == RecoveryTaskAction.RETRY_ALL) {
                                    CoreR.string.core_common_processing
                                } else {
                                    R.string.setting_retry_all
                                }
                            ),
                            enabled = orderRows.isNotEmpty() && !isProcessing,
                            isDanger = false,
                            onClick = onRetryAll,
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
                Spacer(modifier = Modifier.height(20.sdp()))
                // A blank subtitle, such as the default "", leaves out both the text and its
                // spacer.
                if (subtitle.isNotBlank()) {
                    Text(
                        text = subtitle,
                        color = Color(0xFF71747A),
                        fontSize = 16.ssp()
                    )
                    Spacer(modifier = Modifier.height(12.sdp()))
                }
                when {
                    // Branch order matters. The loading view appears only when the load has not
                    // finished and there are no rows. Rows already available from the cache are
                    // shown even before the load completes. A finished load with no rows shows the
                    // empty message.
                    !contentReady && orderRows.isEmpty() -> {
                        CoreContentLoadingView(
                            modifier = Modifier.fillMaxSize(),
                            backgroundColor = Color.White
                        )
                    }
                    orderRows.isEmpty() -> {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = stringResource(R.string.setting_no_pending_tasks_2),
                                color = Color(0xFF8A8D93),
                                fontSize = 22.ssp()
                            )
                        }
                    }
                    else -> {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(10.sdp())
                        ) {
                            // row.id is the item key, which keeps row identity across list
                            // updates. The keys must be unique, because LazyColumn rejects a key
                            // that is used twice.
                            items(orderRows, key = { row -> row.id }) { row ->
                                RecoveryTaskRow(
                                    row = row,
                                    isRetrying = operation?.action == RecoveryTaskAction.RETRY_ONE &&
                                        operation?.taskId == row.id,
                                    isDeleting = operation?.action == RecoveryTaskAction.DELETE_ONE &&
                                        operation?.taskId == row.id,
                                    enabled = !isProcessing,
                                    onDelete = { onDeleteOrder(row) },
                                    onRetry = { onRetryOrder(row) }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The text column takes all width left over after the two buttons. The error line appears only
 * when errorText is not blank and is capped at two lines.
 */
@Composable
/** 渲染恢复列表的单行内容，保留删除与重试按钮。 */
internal fun RecoveryTaskRow(
    row: RecoveryTaskRowUiState,
    isRetrying: Boolean,
    isDeleting: Boolean,
    enabled: Boolean,
    onDelete: () -> Unit,
    onRetry: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF7F7F8), RoundedCornerShape(6.sdp()))
            .padding(horizontal = 18.sdp(), vertical = 14.sdp()),
        horizontalArrangement = Arrangement.spacedBy(14.sdp()),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.sdp())
        ) {
            Text(
                text = row.title,
                color = Color(0xFF232428),
                fontSize = 20.ssp(),
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = row.subtitle,
                color = Color(0xFF71747A),
                fontSize = 16.ssp()
            )
            if (row.errorText.isNotBlank()) {
                Text(
                    text = row.errorText,
                    color = Color(0xFFC24132),
                    fontSize = 16.ssp(),
                    maxLines = 2
                )
            }
        }
        // Delete comes before Retry in the row. Each button shows the processing text only for its
        // own action on this row.
        RecoveryTaskActionButton(
            label = stringResource(
                if (isDeleting) {
                    CoreR.string.core_common_processing
                } else {
                    R.string.setting_delete
                }
            ),
            enabled = enabled,
            isDanger = true,
            onClick = onDelete
        )
        RecoveryTaskActionButton(
            label = stringResource(
                if (isRetrying) {
                    CoreR.string.core_common_processing
                } else {
                    R.string.setting_retry
                }
            ),
            enabled = enabled,
            isDanger = false,
            onClick = onRetry
        )
    }
}

/**
 * The disabled grey takes priority over the danger red, so a disabled delete button looks the same
 * as a disabled retry button. The width stays between 112 and 148 scaled units. The label is
 * always white.
 */
@Composable
private fun RecoveryTaskActionButton(
    label: String,
    enabled: Boolean,
    isDanger: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val dangerContainer = Color(0xFFD92D20)
    val dangerContent = Color.White
    val containerColor = when {
        !enabled -> Color(0xFFB8BBC0)
        isDanger -> dangerContainer
        else -> Color(0xFFFF5C00)
    }
    // The height comes from 54.sdpAtLeast(44f), and widthIn keeps labels inside the 112–148 band.
    val buttonHeight = 54.sdpAtLeast(44f)
    val buttonMinWidth = 112.sdp()
    val buttonMaxWidth = 148.sdp()
    Box(
        modifier = Modifier
            .widthIn(min = buttonMinWidth, max = buttonMaxWidth)
            .heightIn(min = buttonHeight)
            .background(containerColor, RoundedCornerShape(6.sdp()))
            .clickable(enabled = enabled) { onClick() }
            .padding(horizontal = 12.sdp(), vertical = 8.sdp()),
        contentAlignment = Alignment.Center
    ) {
        CoreActionButtonText(
            text = label,
            color = dangerContent,
            fontSize = 20.ssp(),
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Unlike the row button, this button applies the caller's modifier, which is how the two header
 * buttons receive their equal weights.
 */
@Composable
/**
 * 通用头部按钮。
 */
private fun RecoveryHeaderButton(
    label: String,
    enabled: Boolean,
    isDanger: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val dangerEnabledContainer = Color(0xFFFFE9E7)
    val dangerEnabledContent = Color(0xFFD92D20)
    val disabledContainer = Color(0xFFF1F2F4)
    val disabledContent = Color(0xFF9A9DA3)
    val enabledContainer = Color(0xFFFFEEE5)
    val enabledContent = Color(0xFFFF5C00)
    // Both colours are chosen by the same precedence: disabled first, then danger, then the normal
    // orange style.
    val containerColor = when {
        !enabled -> disabledContainer
        isDanger -> dangerEnabledContainer
        else -> enabledContainer
    }
    val textColor = when {
        !enabled -> disabledContent
        isDanger -> dangerEnabledContent
        else -> enabledContent
    }
    Box(
        modifier = modifier
            .heightIn(min = 60.sdpAtLeast(44f))
            .background(containerColor, RoundedCornerShape(6.sdp()))
            .clickable(enabled = enabled) { onClick() }
            .padding(horizontal = 10.sdp(), vertical = 8.sdp()),
        contentAlignment = Alignment.Center
    ) {
        CoreActionButtonText(
            text = label,
            color = textColor,
            fontSize = 20.ssp(),
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * 把待上报订单映射成恢复中心统一行模型。
 */
internal fun OrderReportPendingTask.toRecoveryRow(context: Context): RecoveryTaskRowUiState {
    // The id must stay the string form of orderId, because onDeleteOrder finds the task by
    // comparing orderId.toString() with row.id. The subtitle combines retryCount with the
    // formatted creation time, and lastError becomes the row's error line.
    return RecoveryTaskRowUiState(
        id = orderId.toString(),
        title = context.getString(R.string.setting_order_format, orderId),
        subtitle = context.getString(
            R.string.setting_retries_format,
            retryCount,
            formatRecoveryTime(createdAtMillis)
        ),
        errorText = lastError
    )
}

/**
 * A non-positive timestamp renders as "--". For example, 0 gives "--", while a positive
 * millisecond value is formatted in shop time with the pattern MM-dd HH:mm.
 */
private fun formatRecoveryTime(timeMillis: Long): String {
    if (timeMillis <= 0L) return "--"
    return CoreTimeManager.formatShopDateTime(timeMillis, pattern = "MM-dd HH:mm")
}

/**
 * Landscape 1280 by 800 preview with one sample row and no running operation, so the full list
 * view with enabled buttons is rendered.
 */
@Preview(widthDp = 1280, heightDp = 800)
@Composable
private fun RecoveryTasksDialogPreview() {
    OrderSystemTheme {
        RecoveryTasksDialogContent(
            orderRows = listOf(
                RecoveryTaskRowUiState(
                    id = "order-1",
                    title = "订单：A001",
                    subtitle = "重试次数：1 | 创建时间：03-15 13:40",
                    errorText = "网络异常"
                )
            ),
            contentReady = true,
            operation = null,
            onDismiss = {},
            onRetryOrder = {},
            onRetryAll = {},
            onClearAll = {},
            onDeleteOrder = {}
        )
    }
}

/**
 * Log tag for the load and token-capture failures recorded above.
 */
private const val TAG = "RecoveryTasksDialog"
