/*
 * Shows a confirmation dialog for force-resetting a desk and runs the reset when it is confirmed.
 * The confirm action passes through authorizedAction, keyed by the desk id. handleConfirm then
 * takes an atomic lock, turns on the loading flag and launches DeskCleaningCommands.forceReset
 * with the target's desk id, record id and token. On success it calls onCompleted. Any other
 * exception is logged and shown as an error notice. Confirm and dismiss share submitLock, so the
 * dialog cannot be dismissed or submitted again while a reset is running.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.DeskCleaningCommands
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.authorization.authorizedAction
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.table.TableForceResetTarget

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

@Composable
fun TableForceResetDialog(
    target: TableForceResetTarget,
    onDismiss: () -> Unit,
    onCompleted: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on target, so a new target starts with a fresh loading flag and lock.
    val isSubmitting = remember(target) { mutableStateOf(false) }
    // Prevents a second submission (and dismissal) while a reset is in flight.
    val submitLock = remember(target) { AtomicBoolean(false) }
    // The keys rebuild the lambda whenever target or a callback changes, so it never captures a
    // stale desk or onCompleted.
    val handleConfirm = remember(target, submitLock, isSubmitting, scope, onCompleted, context) {
        {
            // Only the first of two rapid taps wins the swap from false to true; the second tap
            // finds true and does nothing.
            if (submitLock.compareAndSet(false, true)) {
                isSubmitting.value = true
                scope.launchIsolated {
                    try {
                        DeskCleaningCommands.forceReset(
                            db = CoreDatabaseManager.database,
                            deskId = target.deskId,
                            expectedRecordId = target.recordId,
                            token = target.token,
                        )
                        onCompleted()
                    } catch (cause: CancellationException) {
                        // Rethrown so that cancellation is not logged or shown as a failure.
                        throw cause
                    } catch (cause: Exception) {
                        CoreLogger.e("TableForceReset", "强制复位失败 target=$target", cause)
                        // Uses the failure text resolved against context when there is one, and
                        // otherwise the generic clear-table retry string.
                        val message = cause.requestFailureTextOrNull()
                            ?.resolve(context)
                            ?: context.getString(com.selvero.xyxpos.pos.R.string.pos_failed_to_clear_table_try_again)
                        CoreProminentNoticeManager.showError(message)
                    } finally {
                        // Runs on success, failure and cancellation, so the lock and spinner are
                        // always released.
                        submitLock.set(false)
                        isSubmitting.value = false
                    }
                }.invokeOnCompletion {
                    // Also frees the lock when the job ends, even if it is cancelled before its
                    // body runs.
                    submitLock.set(false)
                }
            }
        }
    }
    val authorizedConfirm = authorizedAction(
        code = "pos_tableOrder_completeOrder",
        operationKey = target.deskId,
        action = handleConfirm,
    )
    val handleDismiss = remember(submitLock, onDismiss) {
        {
            // Dismissal is ignored while a reset holds the lock.
            if (!submitLock.get()) {
                onDismiss()
            }
        }
    }
    TableClearConfirmDialog(
        tableName = target.name,
        loading = isSubmitting.value,
        onDismiss = handleDismiss,
        onConfirm = authorizedConfirm,
        title = stringResource(R.string.core_force_reset_table),
        message = stringResource(R.string.core_force_reset_table_confirm, target.name),
    )
}

@Preview(name = "强制复位确认框", widthDp = 720, heightDp = 520, showBackground = true)
@Composable
private fun ForceResetPreview() {
    OrderSystemTheme {
        TableClearConfirmDialog(
            tableName = "10号台",
            loading = false,
            onDismiss = {},
            onConfirm = {},
            title = "强制复位",
            message = "确定将 10号台 强制复位吗？此操作会删除已有点单，请谨慎操作。",
        )
    }
}
