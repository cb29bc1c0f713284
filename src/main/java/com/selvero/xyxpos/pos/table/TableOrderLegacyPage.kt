/*
 * Builds the table page's dialogs and actions around two kinds of state. TableOrderPage keeps the
 * open-desk dialog in local Compose state and sends the open request through the view model.
 * TableOrderPageState bundles the mutable states, a coroutine scope, a repository and an
 * AtomicBoolean guard that confirmTableOpen, TableClearContent and ForceResetContent read and
 * write. confirmTableOpen and the clear action both claim the same guard with compareAndSet, so a
 * table open and a table clear never run at the same time, and each releases the guard when its
 * request ends. A successful clear and a completed force reset both close their dialog and
 * increment forceResetTick.
 */
package com.selvero.xyxpos.pos.table
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.data.desk.DeskQueryResult
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import android.os.SystemClock
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.selvero.xyxpos.core.app.PageContentPriority
import com.selvero.xyxpos.core.base.awaitNextDraw
import com.selvero.xyxpos.core.cache.CoreCacheWarmupCoordinator
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettingsStore
import com.selvero.xyxpos.core.data.order.AutoTableClearCoordinator
import com.selvero.xyxpos.core.data.order.LifecycleAwareOrderSyncObserver
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.adapt.CorePortraitContentScope
import com.selvero.xyxpos.core.ui.authorization.rememberAuthorizedOperation
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.widght.rememberAutoRefreshCurrentTimeState
import com.selvero.xyxpos.core.util.DeskInfoUtil
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskDialogUiState
import com.selvero.xyxpos.pos.bean.opendesk.createOpenDeskRemarkTags
import com.selvero.xyxpos.pos.bean.table.TableStatusFilter
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperation
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperationContent
import com.selvero.xyxpos.core.ui.widght.CoreContentLoadingView
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.collectAsState
import com.selvero.xyxpos.core.ui.authorization.authorizedAction
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskRightPanelMode
import com.selvero.xyxpos.pos.dialog.OpenDeskDialog
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.desk.DeskAreaEntity
import com.selvero.xyxpos.pos.dialog.TableClearConfirmDialog
import com.selvero.xyxpos.pos.dialog.TableForceResetDialog
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.data.desk.DeskModelEntity
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreDropdownSelector

// Earlier version of the table order page, built on a view model, a cashier table repository and
// an ApiResult-style response. The live page is TableOrderPage(result, loadRuntimeData, query,
// bindingGeneration) in TableOrderScreen.kt; this version is kept out of the build.

@Composable
fun TableOrderPage(
    vm: TableOrderViewModel,
) {
    // Used only at the end of a successful open, to finish the hosting activity when it is a
    // TableOrderActivity.
    val context = LocalContext.current
    // Tied to this composition, so an open request still running is cancelled when the page leaves
    // composition.
    val scope = rememberCoroutineScope()
    // The dialog is drawn only while both this state and pendingOpenDeskId are non-null.
    // Dismissing it or a successful open clears both.
    var openDeskDialogState by remember { mutableStateOf<OpenDeskDialogUiState?>(null) }
    var pendingOpenDeskId by remember { mutableStateOf<Long?>(null) }
    // Kept apart from the dialog's guestCount text. Zero means no count, and it is sent as null.
    var openDeskGuestCount by remember { mutableIntStateOf(0) }
    // Shop notes feed the remark tags that are generated when the remark editor is first opened.
    val shopNotes by vm.shopNotes.collectAsState()

    // True while an open request runs. It blocks a second confirm and is read by onDismiss so the
    // dialog cannot close mid-request.
    var confirmShown by remember { mutableStateOf(false) }
    // Set and cleared together with confirmShown, and checked first in onDismiss.
    val dismissGuard = remember { AtomicBoolean(false) }

    // Copied into locals because delegated state properties cannot be smart-cast. The null check
    // below then holds for every lambda that captures them.
    val currentDialogUiState = openDeskDialogState
    val currentDeskId = pendingOpenDeskId
    if (currentDialogUiState != null && currentDeskId != null) {
        // 开台对话框固定使用顶部桌位 ID，不在弹窗内二次选桌。
        OpenDeskDialog(
            state = currentDialogUiState,
            deskId = currentDeskId,
            onDismiss = {
                if (dismissGuard.get() || confirmShown) return@OpenDeskDialog
                openDeskDialogState = null
                pendingOpenDeskId = null
            },
            onConfirm = authorizedAction("pos_tableOrder_openDesk", currentDialogUiState.tableId) {
                // The dialog state and guest count are captured when the confirm is tapped, so the
                // request sends those values even if the dialog state changes while it runs.
                val requestUiState = currentDialogUiState
                val currentOpenDeskGuestCount = openDeskGuestCount
                scope.launch {
                    // A confirm that arrives while a request is running ends here without sending
                    // anything.
                    if (confirmShown) return@launch
                    confirmShown = true
                    dismissGuard.set(true)
                    // A guest count of 0 or less becomes null, so "no count" and 0 are sent the
                    // same way.
                    val result = vm.openDeskForSelectedCustomer(
                        guestCount = currentOpenDeskGuestCount.takeIf { it > 0 },
                        remark = requestUiState.remark
                    )
                    // Both guards are released before the result is checked, so after a failure
                    // the dialog can be dismissed or confirmed again.
                    dismissGuard.set(false)
                    confirmShown = false
                    // A failed result shows its error message, or the fallback text when it has
                    // none, and the dialog stays open.
                    if (!result.isSuccess) {
                        ToastUtil.error(result.error?.message ?: "开台失败，请重试")
                        return@launch
                    }
                    // A success without data is treated as a failure and keeps the dialog open.
                    if (result.data == null) {
                        ToastUtil.error("开台失败，请重试")
                        return@launch
                    }
                    // Only a successful open with data closes the dialog and finishes the
                    // activity. When the context is not a TableOrderActivity, nothing is finished.
                    openDeskDialogState = null
                    pendingOpenDeskId = null
                    (context as? TableOrderActivity)?.finishIfAllowed()
                }
            },
            onOpenGuestCountKeyboard = {
                openDeskDialogState = currentDialogUiState.copy(rightPanelMode = OpenDeskRightPanelMode.GuestCountKeyboard)
            },
            onOpenMemberScanHint = {
                openDeskDialogState = currentDialogUiState.copy(rightPanelMode = OpenDeskRightPanelMode.MemberScanHint)
            },
            onGuestCountKey = onGuestCountKey@{ action ->
                val nextDialogUiState = currentDialogUiState.handleGuestCountAction(action)
                // The new state is stored first, and the numeric count is then parsed from its
                // guestCount text.
                openDeskDialogState = nextDialogUiState
                // Text that is empty or not a number gives 0. For example, "12" gives 12, while ""
                // gives 0, which the confirm sends as null.
                openDeskGuestCount = nextDialogUiState.guestCount.toIntOrNull() ?: 0
            },
            onBackFromGuestCount = {
                openDeskDialogState = currentDialogUiState.copy(
                    selectedMemberId = null,
                    selectedMemberLabel = "",
                    rightPanelMode = OpenDeskRightPanelMode.MemberScanHint
                )
            },
            onOpenStaffList = {
                openDeskDialogState = currentDialogUiState.copy(rightPanelMode = OpenDeskRightPanelMode.StaffList)
            },
            onOpenRemarkEditor = {
                // 尚未选择过备注且没有已选标签和自定义备注时，按门店备注生成标签
                val activatedRemarkTags = when {
                    // Existing tags are kept once the remark selection has been activated, or when
                    // any tag is already selected. Fresh tags come from the shop notes only when
                    // neither holds and the custom remark is blank. The selected labels then join
                    // with "、", so selected tags A and C give "A、C".
                    currentDialogUiState.remarkSelectionActivated -> currentDialogUiState.remarkTags
                    currentDialogUiState.remarkTags.any { it.selected } -> currentDialogUiState.remarkTags
                    currentDialogUiState.customRemark.isBlank() -> createOpenDeskRemarkTags(shopNotes = shopNotes, activated = true)
                    else -> currentDialogUiState.remarkTags
                }
                val remark = activatedRemarkTags
                    .filter { it.selected }
                    .joinToString("、") { it.label }
                openDeskDialogState = currentDialogUiState.copy(
                    rightPanelMode = OpenDeskRightPanelMode.RemarkEditor,
                    remarkTags = activatedRemarkTags,
                    remark = remark,
                    remarkSelectionActivated = true
                )
            },
            onMemberSelectionChange = { member ->
                openDeskDialogState = currentDialogUiState.copy(
                    rightPanelMode = OpenDeskRightPanelMode.MemberList,
                    selectedMemberId = member.id,
                    selectedMemberLabel = "${member.name} / ${member.phoneValue}",
                    members = currentDialogUiState.members.map { item ->
                        item.copy(selected = item.codeValue == member.codeValue)
                    }
                )
            },
            onStaffSelectionChange = { staff ->
                openDeskDialogState = currentDialogUiState.copy(
                    rightPanelMode = OpenDeskRightPanelMode.StaffList,
                    selectedStaffName = staff.name,
                    staffs = currentDialogUiState.staffs.map { item ->
                        item.copy(selected = item.name == staff.name)
                    }
                )
            },
            onRemarkTagToggle = { tag ->
                val nextTags = currentDialogUiState.remarkTags.map { item ->
                    if (item.label == tag.label) item.copy(selected = !item.selected) else item
                }
                val joinedRemark = nextTags
                    .filter { it.selected }
                    .joinToString("、") { it.label }
                openDeskDialogState = currentDialogUiState.copy(
                    rightPanelMode = OpenDeskRightPanelMode.RemarkEditor,
                    remarkTags = nextTags,
                    remark = joinedRemark.ifBlank { "" },
                    remarkSelectionActivated = true,
                    remarkCustomModeEnabled = true
                )
            },
            onRemarkTextChange = {
                openDeskDialogState = currentDialogUiState.copy(
                    rightPanelMode = OpenDeskRightPanelMode.RemarkEditor,
                    customRemark = it,
                    remarkSelectionActivated = true,
                    remarkCustomModeEnabled = true
                )
            }
        )
    }
}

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

/**
 * Sends the table-open request from the dialog state, tracing its timing. It returns at once while
 * a save is in progress or while another open or clear holds the shared guard.
 */
private fun confirmTableOpen(
    state: TableOrderPageState,
    currentDialogState: OpenDeskDialogUiState,
) {
    if (state.isSaving.value || !state.confirmClearGuard.compareAndSet(false, true)) {
        return
    }
    /**
     * Elapsed realtime is read here and again when the result arrives, giving the request time for
     * the trace log.
     */
    val submitUptimeMs = SystemClock.elapsedRealtime()
    CoreLogger.i(
        "DeskOpenTrace",
        "stage=confirm deskId=${currentDialogState.tableId} uptimeMs=$submitUptimeMs",
    )
    /**
     * The dialog shows its saving state while the request runs, and this copy also supplies every
     * request field and the state restored on failure.
     */
    val savingDialogState = currentDialogState.copy(isSaving = true)
    state.dialogUiState.value = savingDialogState
    state.coroutineScope.launchIsolated {
        // The repository call runs on the IO dispatcher, and the state updates below run back on
        // the scope's dispatcher.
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
        // Measured from the confirm, so a submit at 10,000 ms with a result at 10,350 ms logs
        // elapsedMs=350.
        val elapsedTraceMs = SystemClock.elapsedRealtime() - submitUptimeMs
        when (result) {
            is ApiResult.Success -> {
                // Logged before the reset below, so the table id still comes from the dialog state
                // that was submitted.
                CoreLogger.i(
                    "DeskOpenTrace",
                    "stage=open_success deskId=${state.dialogUiState.value.tableId} uptimeMs=${SystemClock.elapsedRealtime()} elapsedMs=$elapsedTraceMs",
                )
                // Success resets the dialog to its default state, drops any pending table clear
                // and clears isSaving.
                state.dialogUiState.value = OpenDeskDialogUiState()
                state.pendingTableClear.value = null
                state.isSaving.value = false
            }

            is ApiResult.Failure -> {
                CoreLogger.i(
                    "DeskOpenTrace",
                    "stage=open_failed deskId=${savingDialogState.tableId} uptimeMs=${SystemClock.elapsedRealtime()} elapsedMs=$elapsedTraceMs",
                )
                // On failure, the fields the user entered are kept, the saving state is cleared
                // and the error message is added, so the user can confirm again.
                state.dialogUiState.value = savingDialogState.copy(
                    isSaving = false,
                    errorMessage = result.message,
                )
            }
        }
    }.invokeOnCompletion {
        // The guard is released when the launched work completes, whether it ends with a result,
        // an exception or cancellation.
        state.confirmClearGuard.set(false)
    }
}

/**
 * Confirmation dialog for clearing an open table. The clear runs only after the authorization
 * check and only while no open or clear holds the shared guard.
 */
@Composable
private fun TableClearContent(
    table: DeskInfoEntity,
    state: TableOrderPageState,
    context: Context,
) {
    // A null or blank table name falls back to the current-table string.
    val clearTableName = table.name.orEmpty().ifBlank {
        stringResource(R.string.pos_current_table)
    }
    val clearingTable = state.isClearingTable.value
    // Closing is ignored while the guard is held, so the dialog stays up while a clear or an open
    // is running.
    val onClose: () -> Unit = remember(state.confirmClearGuard) {
        {
            if (!state.confirmClearGuard.get()) {
                state.pendingTableClear.value = null
            }
        }
    }
    // Rebuilt when the guard, scope, table or context changes. compareAndSet makes a second tap,
    // or a tap during a table open, do nothing.
    val clearAction: () -> Unit = remember(state.confirmClearGuard, state.coroutineScope, table, context) {
        {
            if (state.confirmClearGuard.compareAndSet(false, true)) {
                state.isClearingTable.value = true
                state.coroutineScope.launchIsolated {
                    // The clear request runs on the IO dispatcher, and its result is handled back
                    // on the scope's dispatcher.
                    when (val result = withContext(Dispatchers.IO) { state.repository.clearOpenTable(table.id) }) {
                        is ApiResult.Success -> {
                            // Success releases the guard, closes the dialog and increments
                            // forceResetTick.
                            state.isClearingTable.value = false
                            state.confirmClearGuard.set(false)
                            state.pendingTableClear.value = null
                            state.forceResetTick.intValue += 1
                        }

                        is ApiResult.Failure -> {
                            // Failure shows the message, releases the guard and also closes the
                            // dialog, but it leaves forceResetTick unchanged.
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
    // The clear action runs only through authorizedAction, for this operation code and table id.
    val onConfirm = authorizedAction("pos_tableOrder_completeOrder", table.id, clearAction)
    TableClearConfirmDialog(
        tableName = clearTableName,
        loading = clearingTable,
        onDismiss = onClose,
        onConfirm = onConfirm,
    )
}

@Composable
private fun ForceResetContent(
    target: TableForceResetTarget,
    state: TableOrderPageState,
) {
    // Remembered without keys, so the lambda keeps the page state from the first composition.
    // Closing only clears the force-reset target.
    val onClose = remember {
        {
            state.forceResetTarget.value = null
        }
    }
    // A completed force reset closes the dialog and increments forceResetTick, as a successful
    // clear does.
    val onForceReset = remember {
        {
            state.forceResetTarget.value = null
            state.forceResetTick.intValue += 1
        }
    }
    TableForceResetDialog(
        target = target,
        onDismiss = onClose,
        onCompleted = onForceReset,
    )
}

