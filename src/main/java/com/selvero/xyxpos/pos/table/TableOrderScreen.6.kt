package com.selvero.xyxpos.pos.table

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.desk.DeskAreaEntity
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.authorization.authorizedAction
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskDialogUiState
import com.selvero.xyxpos.pos.dialog.TableClearConfirmDialog
import com.selvero.xyxpos.pos.dialog.TableForceResetDialog
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Page state shared by the dialog content and actions below.
private data class TableOrderPageState(
    val confirmClearGuard: AtomicBoolean,
    val coroutineScope: CoroutineScope,
    val dialogUiState: MutableState<OpenDeskDialogUiState>,
    val forceResetTarget: MutableState<TableForceResetTarget?>,
    val forceResetTick: MutableIntState,
    val isClearingTable: MutableState<Boolean>,
    val isSaving: MutableState<Boolean>,
    val pendingTableClear: MutableState<DeskInfoEntity?>,
    val repository: CashierTableRepository,
)

private fun confirmTableOpen(
    state: TableOrderPageState,
    currentDialogState: OpenDeskDialogUiState,
) {
    /**
     * A second tap is dropped while a save is flagged or while the guard is held, and the
     * clear-table flow uses the same guard, so an open and a clear never run together.
     */
    if (state.isSaving.value || !state.confirmClearGuard.compareAndSet(false, true)) {
        return
    }
    val submitUptimeMs = SystemClock.elapsedRealtime()
    CoreLogger.i(
        "DeskOpenTrace",
        "stage=confirm deskId=${currentDialogState.tableId} uptimeMs=$submitUptimeMs",
    )
    /**
     * The request and the failure restore both use this snapshot, so edits made while the call
     * runs never reach the server or survive an error.
     */
    val savingDialogState = currentDialogState.copy(isSaving = true)
    state.dialogUiState.value = savingDialogState
    state.coroutineScope.launchIsolated {
        val result = withContext(Dispatchers.IO) {
            state.repository.openTable(
                deskId = savingDialogState.tableId,
                memberAmount = savingDialogState.memberAmount,
                memberMethodId = savingDialogState.memberPaymentMethodId,
                personCount = savingDialogState.personCount,
                markTime = savingDialogState.markTime,
                remark = savingDialogState.remark,
            )
        }
        // The time is measured from the confirm tap, so it includes the switch to the IO
        // dispatcher as well as the request.
        val elapsedTraceMs = SystemClock.elapsedRealtime() - submitUptimeMs
        when (result) {
            is ApiResult.Success -> {
                CoreLogger.i(
                    "DeskOpenTrace",
                    "stage=open_success deskId=${state.dialogUiState.value.tableId} uptimeMs=${SystemClock.elapsedRealtime()} elapsedMs=$elapsedTraceMs",
                )
                state.dialogUiState.value = OpenDeskDialogUiState()
                state.pendingTableClear.value = null
                state.isSaving.value = false
            }

            is ApiResult.Failure -> {
                CoreLogger.i(
                    "DeskOpenTrace",
                    "stage=open_failed deskId=${savingDialogState.tableId} uptimeMs=${SystemClock.elapsedRealtime()} elapsedMs=$elapsedTraceMs",
                )
                // On failure the dialog keeps the user's entries, leaves the saving state and
                // shows the server message so the user can retry.
                state.dialogUiState.value = savingDialogState.copy(
                    isSaving = false,
                    errorMessage = result.message,
                )
            }
        }
    }.invokeOnCompletion {
        // This runs on success, failure or cancellation, so the guard is always released and a new
        // confirm is possible.
        state.confirmClearGuard.set(false)
    }
}

@Composable
private fun TableClearContent(
    table: DeskInfoEntity,
    state: TableOrderPageState,
    context: Context,
) {
    // A null or blank name falls back to the generic table label.
    val clearTableName = table.name.orEmpty().ifBlank {
        stringResource(R.string.pos_current_table)
    }
    val clearingTable = state.isClearingTable.value
    val onClose: () -> Unit = remember(state.confirmClearGuard) {
        {
            // Closing is ignored while the guard is held, so the dialog stays open until the
            // running request finishes.
            if (!state.confirmClearGuard.get()) {
                state.pendingTableClear.value = null
            }
        }
    }
    val clearAction: () -> Unit = remember(state.confirmClearGuard, state.coroutineScope, table, context) {
        {
            // If a double tap reaches this point, only the first tap wins the guard and sends a
            // clear request.
            if (state.confirmClearGuard.compareAndSet(false, true)) {
                state.isClearingTable.value = true
                state.coroutineScope.launchIsolated {
                    when (val result = withContext(Dispatchers.IO) { state.repository.clearOpenTable(table.id) }) {
                        is ApiResult.Success -> {
                            state.isClearingTable.value = false
                            state.confirmClearGuard.set(false)
                            state.pendingTableClear.value = null
                            // Only a successful clear bumps the tick, as a force reset does; a
                            // failed clear leaves it unchanged.
                            state.forceResetTick.intValue += 1
                        }

                        is ApiResult.Failure -> {
                            // A failure still closes the dialog and releases the guard, with the
                            // error shown only as a toast.
                            SmartToast.error(context, result.message)
                            state.isClearingTable.value = false
                            state.confirmClearGuard.set(false)
                            state.pendingTableClear.value = null
                        }
                    }
                }
            }
        }
    }
    val onConfirm = authorizedAction("pos_tableOrder_completeOrder", table.id, clearAction)
    TableClearConfirmDialog(
        tableName = clearTableName,
        isOperating = clearingTable,
        onClose = onClose,
        onConfirm = onConfirm,
    )
}

@Composable
private fun ForceResetContent(
    target: TableForceResetTarget,
    state: TableOrderPageState,
) {
    val onClose = remember {
        {
            state.forceResetTarget.value = null
        }
    }
    val onForceReset = remember {
        {
            state.forceResetTarget.value = null
            state.forceResetTick.intValue += 1
        }
    }
    TableForceResetDialog(
        target = target,
        onClose = onClose,
        onForceReset = onForceReset,
    )
}

@Composable
private fun RowScope.AreaTabRow(
    options: List<DeskAreaEntity>,
    selectedAreaId: Long?,
    onSelectArea: (DeskAreaEntity) -> Unit,
) {
    FlowRow(
        modifier = Modifier.weight(1f),
        horizontalArrangement = Arrangement.spacedBy(10.sdp()),
        verticalArrangement = Arrangement.spacedBy(10.sdp()),
    ) {
        options.forEach { item ->
            val isSelected = selectedAreaId != null && item.id == selectedAreaId
            // The lambda is keyed on the item and the callback, so each chip keeps the same click
            // handler across recompositions.
            val selectAreaAction = remember(onSelectArea, item) {
                {
                    onSelectArea(item)
                }
            }
            TableAreaChip(
                // Id -1 marks the "all areas" entry
                label = if (item.id == -1L) {
                    stringResource(com.selvero.xyxpos.core.R.string.core_common_all_areas)
                } else {
                    item.name.orEmpty()
                },
                selected = isSelected,
                onClick = selectAreaAction,
            )
        }
    }
}
