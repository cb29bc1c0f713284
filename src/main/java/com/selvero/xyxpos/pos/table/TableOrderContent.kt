/*
 * Builds the table-ordering page's grid content and its three dialogs (open desk, clear table,
 * force reset) on top of state holders that the page owns. tableOrderContent adds the dialog
 * targets and loading flags it keeps itself, then passes everything to TableOrderPageBody. Each
 * TableOrderTableItem turns a tap or long press into writes to those same holders, and the dialog
 * composables read and clear them. Opening and clearing are each serialized by an AtomicBoolean
 * guard taken with compareAndSet before any coroutine starts. The reload counter
 * runtimeReloadTrigger is bumped directly after a force reset and is handed to the open and clear
 * helpers.
 */
package com.selvero.xyxpos.pos.table

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.shop.ShopNoteEntity
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperation
import com.selvero.xyxpos.core.ui.authorization.authorizedAction
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskDialogUiState
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskRightPanelMode
import com.selvero.xyxpos.pos.bean.table.TableStatusFilter
import com.selvero.xyxpos.pos.bean.table.TableUseStatus
import com.selvero.xyxpos.pos.dialog.OpenDeskDialog
import com.selvero.xyxpos.pos.dialog.TableClearConfirmDialog
import com.selvero.xyxpos.pos.dialog.TableForceResetDialog
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A table picked by the desk-number search whose order route is still being resolved: the desk and
 * the active record it was matched with.
 */
internal data class TableSelectionResolution(
    val desk: DeskInfoEntity,
    val record: DeskRecordEntity?,
)

/**
 * 桌台点餐页内容：区域、桌型与状态筛选，桌台网格，以及开台、清台与强制重置弹窗。筛选与弹窗
 * 状态写回页面持有的状态；开台与清台完成后通过 runtimeReloadTrigger 触发重新加载。
 */
@Composable
internal fun BoxScope.tableOrderContent(
    openPermission: CoreAuthorizedOperation,
    display: TableOrderDisplay?,
    selection: TableOrderSelection,
    selectedAreaId: MutableState<Long>,
    isSearchExpanded: Boolean,
    selectedDeskId: MutableState<Long>,
    tables: List<DeskInfoEntity>,
    checkoutPermission: CoreAuthorizedOperation,
    autoClearExecuteAtByDeskId: State<Map<Long, Long>>,
    tableCardRefreshNowMs: State<Long>,
    context: Context,
    pageScope: CoroutineScope,
    tableCardGuestIcon: Painter,
    tableCardDurationIcon: Painter,
    deskLoadErrorMessage: String?,
    deskContentReady: Boolean,
    pendingTableSelectionResolution: TableSelectionResolution?,
    pendingCheckoutRecord: DeskInfoEntity?,
    pendingOpenDeskRecord: DeskInfoEntity?,
    openDeskDialogState: MutableState<OpenDeskDialogUiState?>,
    statusFilter: MutableState<TableStatusFilter>,
    openingOrderGuard: AtomicBoolean,
    shopNotes: List<ShopNoteEntity>,
    openingOrderPage: MutableState<Boolean>,
    runtimeReloadTrigger: MutableIntState,
    checkoutGuard: AtomicBoolean,
    closeOpenDeskAfterLogin: Boolean,
) {
    /**
     * rememberUpdatedState keeps one State object across recompositions while its value follows
     * the latest argument, so the body always reads the current error and ready flag through the
     * same holder.
     */
    val loadError = rememberUpdatedState(deskLoadErrorMessage)
    val loaded = rememberUpdatedState(deskContentReady)
    /**
     * These holders are remembered here, so they survive recomposition but are reset when this
     * content leaves the composition; the model picker starts collapsed and no dialog target is
     * set.
     */
    val modelPickerExpanded = remember { mutableStateOf(false) }
    val forceResetTarget = remember { mutableStateOf<TableForceResetTarget?>(null) }
    /**
     * A non-null clearTarget is the table whose clear confirmation is pending; the body receives
     * it as detailTargetState.
     */
    val clearTarget = remember { mutableStateOf<DeskInfoEntity?>(null) }
    // Holds the customer display token of the open-desk flow; the dialog shows while it is set.
    val openDeskDisplayToken = remember { mutableStateOf<Long?>(null) }
    /**
     * Loading flag for a running clear, set just before the clear coroutine starts; unlike the
     * open-page flag it is local to this content.
     */
    val clearLoading = remember { mutableStateOf(false) }
    // Opening the order page ends with the page guard released for the next open.
    val openDeskCallback = rememberUpdatedState<() -> Unit> { openingOrderGuard.set(false) }
    /**
     * Several holders go in under other parameter names: the display token as openDeskAreaIdState,
     * the checkout permission as tableOperation and the selected desk ID as modelIdState.
     */
    TableOrderPageBody(
        openDeskOperation = openPermission,
        display = display,
        selection = selection,
        areaIdState = selectedAreaId,
        modelPickerExpanded = modelPickerExpanded,
        modelIdState = selectedDeskId,
        tables = tables,
        tableOperation = checkoutPermission,
        tableExtrasState = autoClearExecuteAtByDeskId,
        tableStatusState = tableCardRefreshNowMs,
        context = context,
        coroutineScope = pageScope,
        primaryPainter = tableCardGuestIcon,
        secondaryPainter = tableCardDurationIcon,
        loadError = loadError,
        loaded = loaded,
        forceResetTargetState = forceResetTarget,
        detailTargetState = clearTarget,
        openDeskAreaIdState = openDeskDisplayToken,
        openDeskDialogState = openDeskDialogState,
        statusFilter = statusFilter,
        openDeskGuard = openingOrderGuard,
        openDeskCallback = openDeskCallback,
        openDeskLoading = openingOrderPage,
        refreshTrigger = runtimeReloadTrigger,
        detailCloseGuard = checkoutGuard,
        detailCloseLoading = clearLoading,
    )
}

/**
 * 一个桌台格子：点击按桌台状态进入点单或开台（待清台的桌台进入清台），长按请求强制重置。
 */
@Composable
internal fun LazyGridItemScope.TableOrderTableItem(
    table: DeskInfoEntity,
    display: TableOrderDisplay,
    tableOperation: CoreAuthorizedOperation,
    tableStatusState: State<Long>,
    context: Context,
    openDeskOperation: CoreAuthorizedOperation,
    coroutineScope: CoroutineScope,
    primaryPainter: Painter,
    secondaryPainter: Painter,
    forceResetTargetState: MutableState<TableForceResetTarget?>,
    tableExtrasState: State<Map<Long, Long>>,
    detailTargetState: MutableState<DeskInfoEntity?>,
    openDeskAreaIdState: MutableState<Long?>,
    openDeskDialogState: MutableState<OpenDeskDialogUiState?>,
) {
    // Active record for this table, looked up by table ID; it is null when the table has none.
    val record = display.presentation.activeRecords[table.id]
    // The listed keys rebuild the route action when the table, its record, the permissions or the
    // scope change; the state holders are not keys, so the action keeps the holders it was built
    // with.
    val onClick: () -> Unit = remember(table, display, record, tableOperation, context, openDeskOperation, coroutineScope) {
        TableOrderRouteAction(
            table,
            display,
            record,
            tableOperation,
            context,
            openDeskOperation,
            detailTargetState,
            coroutineScope,
            openDeskAreaIdState,
            openDeskDialogState,
        )
    }
    // An empty table has nothing to reset.
    val onLongClick: (() -> Unit)? = if (table.useStatusEnum() == TableUseStatus.EMPTY) {
        null
    } else {
        // Keyed on table, record and permission, so a changed record yields a reset request for
        // the new record.
        remember(table, record, tableOperation) {
            TableForceResetRequest(table, record, tableOperation, forceResetTargetState)
        }
    }
    // The auto-clear time is looked up by record ID, not table ID: with record 42 and map {42 to
    // 90000} the card gets 90000, and with no record or no map entry it gets null.
    TableCard(
        table = table,
        record = record,
        currentTimeMillisState = tableStatusState,
        autoClearMillis = record?.id?.let { tableExtrasState.value[it] },
        onClick = onClick,
        onLongClick = onLongClick,
        guestIcon = primaryPainter,
        durationIcon = secondaryPainter,
    )
}

/**
 * 开台弹窗：编辑人数、会员、服务员与备注，确认后开台并进入点单页。提交中忽略关闭与重复确认。
 */
@Composable
internal fun TableOpenDeskDialogContent(
    dialogState: OpenDeskDialogUiState,
    openDeskDisplayToken: Long,
    openDeskGuard: AtomicBoolean,
    coroutineScope: CoroutineScope,
    context: Context,
    openDeskCallback: State<() -> Unit>,
    openDeskLoading: MutableState<Boolean>,
    openDeskDialogState: MutableState<OpenDeskDialogUiState?>,
    openDeskAreaIdState: MutableState<Long?>,
    refreshTrigger: MutableIntState,
) {
    // update reads the holder at call time, so consecutive edits build on each other rather than
    // on the dialogState captured in this composition; once the holder is null the change is
    // dropped.
    val update: ((OpenDeskDialogUiState) -> OpenDeskDialogUiState) -> Unit = { change ->
        openDeskDialogState.value?.let { current -> openDeskDialogState.value = change(current) }
    }
    OpenDeskDialog(
        state = dialogState,
        deskId = dialogState.tableId,
        onDismiss = {
            if (!dialogState.isSubmitting) {
                // The member flow tied to this token is cleared first, then the token and the
                // dialog state are reset.
                CustomerDisplayManager.clearMemberFlowIfVisible(openDeskDisplayToken)
                openDeskAreaIdState.value = null
                openDeskDialogState.value = null
            }
        },
        onConfirm = {
            // Only one open request runs at a time.
            if (!dialogState.isSubmitting && openDeskGuard.compareAndSet(false, true)) {
                // Writing the submitting copy before launching means the isSubmitting flag that
                // the onDismiss and onConfirm checks test is set for the whole request.
                val submitting = dialogState.copy(isSubmitting = true)
                openDeskDialogState.value = submitting
                coroutineScope.launchIsolated {
                    try {
                        // The start time is taken when the coroutine body runs, and submitting
                        // carries the dialog values as they were at the tap.
                        openDeskAndNavigate(
                            context = context,
                            submittingState = submitting,
                            openStarted = SystemClock.elapsedRealtime(),
                            openDeskDialogState = openDeskDialogState,
                            openingOrderPage = openDeskLoading,
                            openDeskCustomerDisplayToken = openDeskAreaIdState,
                            runtimeReloadTrigger = refreshTrigger,
                        )
                    } finally {
                        // Runs whether the open succeeds, fails or is cancelled; reading .value
                        // here calls the latest callback, which releases openDeskGuard for the
                        // next confirm.
                        openDeskCallback.value()
                    }
                }
            }
        },
        onRemarkTextChange = { text ->
            update { it.copy(customRemark = text, remarkSelectionActivated = true, remarkSelectionEdited = true) }
        },
        onGuestCountInput = { key -> update { it.handleGuestCountAction(key) } },
        onMemberSelectionChange = { member ->
            update {
                // Only the member whose ID matches is marked selected, and its name becomes the
                // login value.
                it.copy(
                    memberId = member.id,
                    memberLoginValue = member.name,
                    members = it.members.map { item -> item.copy(selected = item.id == member.id) },
                )
            }
        },
        onMemberClearClick = {
            update {
                // Clearing the member also unselects every entry and switches the right panel back
                // to the member scan hint.
                it.copy(
                    memberId = null,
                    memberLoginValue = "",
                    rightPanelMode = OpenDeskRightPanelMode.MemberScanHint,
                    members = it.members.map { item -> item.copy(selected = false) },
                )
            }
        },
        onStaffSelectionChange = { staff ->
            update {
                // Staff are matched by name, so entries sharing a name are all selected together.
                it.copy(
                    serviceStaffValue = staff.name,
                    staffs = it.staffs.map { item -> item.copy(selected = item.name == staff.name) },
                )
            }
        },
        onRemarkTagSelectionChange = { tag ->
            update {
                // The tapped tag is toggled by label; every other tag keeps its state.
                val tags = it.remarkTags.map { item ->
                    if (item.label == tag.label) item.copy(selected = !item.selected) else item
                }
                // The summary joins selected labels in list order: with "A" and "B" selected it is
                // "A、B", and with none selected it is an empty string.
                it.copy(
                    remarkTags = tags,
                    selectedRemarkSummary = tags.filter { item -> item.selected }.joinToString("、") { item -> item.label },
                    remarkSelectionActivated = true,
                    remarkSelectionEdited = true,
                )
            }
        },
    )
}

/**
 * 清台确认弹窗：确认后清台；清台中不能关闭，也不能重复提交。
 */
@Composable
internal fun TableDetailDialogContent(
    table: DeskInfoEntity,
    detailCloseGuard: AtomicBoolean,
    coroutineScope: CoroutineScope,
    context: Context,
    detailCloseLoading: MutableState<Boolean>,
    detailTargetState: MutableState<DeskInfoEntity?>,
    refreshTrigger: MutableIntState,
) {
    // A null or blank name falls back to the generic current-table text.
    val tableName = table.name.orEmpty().ifBlank { stringResource(R.string.pos_current_table) }
    val clearAction: () -> Unit = {
        if (detailCloseGuard.compareAndSet(false, true)) {
            // Loading is set before the coroutine starts, so the dialog shows progress at once.
            detailCloseLoading.value = true
            coroutineScope.launchIsolated {
                // The guard goes to clearDeskTable as its submission gate; this function does not
                // release it itself.
                clearDeskTable(
                    table = table,
                    context = context,
                    clearTableSubmissionGate = detailCloseGuard,
                    pendingClearTable = detailTargetState,
                    runtimeReloadTrigger = refreshTrigger,
                    clearTableSubmitting = detailCloseLoading,
                )
            }
        }
    }
    // Dismissing is ignored while the guard is held, so the dialog stays until the clear ends; the
    // confirm callback is built by authorizedAction from the completeOrder key, the table ID and
    // clearAction.
    TableClearConfirmDialog(
        tableName = tableName,
        loading = detailCloseLoading.value,
        onDismiss = {
            if (!detailCloseGuard.get()) detailTargetState.value = null
        },
        onConfirm = authorizedAction("pos_tableOrder_completeOrder", table.id, clearAction),
    )
}

/**
 * 强制重置弹窗：完成后关闭并触发桌台重新加载。
 */
@Composable
internal fun TableForceResetDialogContent(
    target: TableForceResetTarget,
    forceResetTargetState: MutableState<TableForceResetTarget?>,
    refreshTrigger: MutableIntState,
) {
    // Dismissing only clears the target; completing also adds one to the reload counter, so
    // anything reading it sees a new value.
    TableForceResetDialog(
        target = target,
        onDismiss = { forceResetTargetState.value = null },
        onCompleted = {
            forceResetTargetState.value = null
            refreshTrigger.intValue += 1
        },
    )
}
