/*
 * Shows the pending print tasks of the currently bound shop in a dialog and lets the user requeue
 * or delete each task. A first effect waits one frame, captures a shop-scope token and loads all
 * tasks under it. A second effect filters the store's task flow by that token's shop and turns the
 * tasks into rows. Row buttons go through authorizedCallback into operateTask, which allows one
 * operation at a time through runningOperation and runs it under the same token. Success or
 * failure is reported with prominent notices.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.print.persistence.PendingPrintTaskStore
import com.selvero.xyxpos.core.ui.authorization.authorizedCallback
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskAction
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskRowUiState
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskRunningOperation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import com.selvero.xyxpos.corebase.R as CoreR

/**
 * 待补打打印记录列表，可逐条重新入队或删除。
 */

@Composable
fun PendingPrintTasksDialog(
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val pendingTasks by PendingPrintTaskStore.pendingTasks.collectAsStateWithLifecycle()
    val boundGeneration by ShopDataScope.bindingGenerationState.collectAsStateWithLifecycle()
    // Holds the token captured by the last successful load and stays null until then; its
    // generation is compared with boundGeneration to detect a shop switch.
    val tokenState = remember { mutableStateOf<ShopDataScopeToken?>(null) }
    // Set to true after the first load attempt whether it succeeded or failed, so the content
    // stops waiting even on error.
    val shopTasksReady = remember { mutableStateOf(false) }
    val rows = remember { mutableStateOf<List<RecoveryTaskRowUiState>>(emptyList()) }
    // A non-null value marks an action in flight and is the one lock checked by operateTask and by
    // outside dismissal.
    val runningOperation = remember { mutableStateOf<RecoveryTaskRunningOperation?>(null) }
    // Reruns whenever the binding generation changes. Example: a token captured at generation 3
    // meets a binding now at generation 4, the generations differ, and the dialog closes instead
    // of loading another shop's tasks.
    CoreLaunchedEffect(boundGeneration) {
        // 等待下一帧后再加载
        withFrameNanos { }
        // 已加载过的门店绑定发生变化时直接关闭
        if (tokenState.value != null && tokenState.value?.generation != boundGeneration) {
            onDismiss()
            return@CoreLaunchedEffect
        }
        try {
            // loadAll runs inside withUnchanged on the token captured just before it, and the
            // token is stored only if that block returns without throwing.
            tokenState.value = withContext(Dispatchers.IO) {
                val loadedToken = ShopDataScope.captureToken()
                ShopDataScope.withUnchanged(loadedToken) {
                    PendingPrintTaskStore.loadAll()
                }
                loadedToken
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so a cancelled effect is not logged or shown as a load
            // failure.
            throw error
        } catch (error: Exception) {
            CoreLogger.e("PendingPrintTasksDialog", "读取待补打记录失败", error)
            // Falls back to the generic load message when the error carries no request-failure
            // text.
            CoreProminentNoticeManager.showError(
                error.requestFailureTextOrNull()?.resolve(context)
                    ?: context.getString(CoreR.string.core_action_print_load),
            )
        } finally {
            shopTasksReady.value = true
        }
    }
    // Keyed on the task list, the token and the context, so rows rebuild when the store emits or
    // the first token arrives; nothing happens while the token is null.
    CoreLaunchedEffect(pendingTasks, tokenState.value, context) {
        val expected = tokenState.value ?: return@CoreLaunchedEffect
        // Copies the current list so the background mapping works on one consistent value.
        val snapshot = pendingTasks
        val nextRows = withContext(Dispatchers.Default) {
            // Keeps only the token's shop; the label uses sourceId when present, otherwise
            // requestId, plus deviceId, and taskId fills both the id and the third field.
            snapshot
                .filter { it.shopId == expected.shopId }
                .map { task ->
                    RecoveryTaskRowUiState(
                        task.taskId,
                        context.getString(
                            R.string.setting_print_task_format,
                            task.request.sourceId?.toString() ?: task.request.requestId,
                            task.deviceId.toString(),
                        ),
                        task.taskId,
                        task.lastError,
                    )
                }
        }
        // 仅在门店绑定未变化时更新列表
        if (expected.generation == boundGeneration) {
            // Mapped rows are dropped when the token's generation no longer matches the bound one.
            rows.value = nextRows
        }
    }
    // Does nothing while another operation runs or before a token exists.
    fun operateTask(task: RecoveryTaskRowUiState, retry: Boolean) {
        if (runningOperation.value != null) return
        val currentToken = tokenState.value ?: return
        // Looks up the live task again by id and shop because the row may be stale; if it is
        // missing, an error is shown and no operation starts.
        val target = pendingTasks.firstOrNull {
            it.taskId == task.id && it.shopId == currentToken.shopId
        } ?: run {
            CoreProminentNoticeManager.showError(
                context.getString(CoreR.string.core_action_print_missing),
            )
            return
        }
        // Set before launching, so a second tap arriving before the coroutine starts is rejected
        // by the running check.
        runningOperation.value = RecoveryTaskRunningOperation(
            action = if (retry) RecoveryTaskAction.RETRY_ONE else RecoveryTaskAction.DELETE_ONE,
            taskId = task.id,
        )
        coroutineScope.launchIsolated {
            try {
                val success = withContext(Dispatchers.IO) {
                    // Both actions run under currentToken and yield a success flag; a false result
                    // shows the queue message for retry and the missing message for delete.
                    ShopDataScope.withUnchanged(currentToken) {
                        if (retry) {
                            CorePrintCoordinatorStore.get().retryPendingPrintTask(target.taskId)
                        } else {
                            PendingPrintTaskStore.discard(target.taskId, currentToken)
                        }
                    }
                }
                if (success) {
                    CoreProminentNoticeManager.showSuccess(
                        context.getString(
                            if (retry) {
                                R.string.setting_print_task_queued
                            } else {
                                R.string.setting_pending_task_deleted
                            },
                        ),
                    )
                } else {
                    CoreProminentNoticeManager.showError(
                        context.getString(
                            if (retry) CoreR.string.core_action_print_queue else CoreR.string.core_action_print_missing,
                        ),
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                CoreLogger.e("PendingPrintTasksDialog", "处理待补打记录失败 retry=$retry task=$target", error)
                CoreProminentNoticeManager.showError(
                    error.requestFailureTextOrNull()?.resolve(context)
                        ?: context.getString(
                            if (retry) CoreR.string.core_action_print_queue else CoreR.string.core_action_print_delete,
                        ),
                )
            } finally {
                // Cleared in finally, so the dialog unlocks after success, failure or
                // cancellation.
                runningOperation.value = null
            }
        }
    }

    // Outside dismissal is ignored while an operation runs, but the content's own onDismiss is
    // passed through unchecked.
    AutoSizeDialog(
        onDismiss = { if (runningOperation.value == null) onDismiss() },
    ) {
        // Both handlers are built with the same permission key and the current token, and forward
        // the row to operateTask with retry true or false.
        val onDuplicateClick = authorizedCallback(
            "pos_settings_printer",
            tokenState.value,
        ) { row: RecoveryTaskRowUiState -> operateTask(row, retry = true) }
        val onDeleteClick = authorizedCallback(
            "pos_settings_printer",
            tokenState.value,
        ) { row: RecoveryTaskRowUiState -> operateTask(row, retry = false) }
        // The bulk actions are empty lambdas and the header buttons are hidden, so only per-row
        // retry and delete act.
        RecoveryTasksDialogContent(
            orderRows = rows.value,
            contentReady = shopTasksReady.value,
            operation = runningOperation.value,
            onDismiss = onDismiss,
            onRetryOrder = onDuplicateClick,
            onRetryAll = {},
            onClearAll = {},
            onDeleteOrder = onDeleteClick,
            titleRes = R.string.setting_pending_prints,
            subtitle = stringResource(R.string.setting_pending_print_hint),
            showHeaderButtons = false,
        )
    }

}
