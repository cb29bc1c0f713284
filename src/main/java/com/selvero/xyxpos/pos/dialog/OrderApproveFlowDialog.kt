/*
 * Drives the pending-order review dialog. It loads the queue, shows either the list or one order's
 * detail, and runs approve and reject through permission-checked callbacks. All UI state lives in
 * remembered variables. A set of effects keeps that state consistent whenever the queue, inventory
 * cache or order revisions change: they reload the list, fix a selection that has gone stale,
 * close a reject dialog whose order has left, and dismiss the dialog once nothing is left. Writes
 * go through resolve, which holds the processing flag as a lock during the write and the reload
 * that follows. While the flag is set, back, dismiss, new actions and most effects do nothing.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperationContent
import com.selvero.xyxpos.core.ui.authorization.authorizedCallback
import com.selvero.xyxpos.core.ui.authorization.authorizedOperationCallback
import com.selvero.xyxpos.core.ui.authorization.rememberAuthorizedOperation
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderApprovalOfflineRefundUiState
import com.selvero.xyxpos.pos.bean.order.OrderApprovalRejectProgress
import com.selvero.xyxpos.pos.bean.order.OrderApproveDishUiState
import com.selvero.xyxpos.pos.bean.order.OrderApproveInventoryStatus
import com.selvero.xyxpos.pos.bean.order.OrderApproveItemUiState
import com.selvero.xyxpos.pos.order.OrderApprovalInventoryBlockedException
import com.selvero.xyxpos.pos.order.OrderApprovalPaymentRequiredException
import com.selvero.xyxpos.pos.order.OrderApprovalRefundRequiredException
import com.selvero.xyxpos.pos.order.OrderApproveRuntimeRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

/**
 * 订单审核流程弹窗。
 *
 * 弹窗负责列表/详单切换、拒绝确认以及接口失败提示。
 */
@Composable
fun OrderApproveFlowDialog(
    initialDetailId: Long? = null,
    singleBatchOnly: Boolean = false,
    onDismiss: () -> Unit,
    loadItems: suspend () -> List<OrderApproveItemUiState> =
        OrderApproveRuntimeRepository::loadPendingItems,
) {
    // In single-batch mode a positive initialDetailId is required, so singleBatchOnly = true with
    // initialDetailId null or 0 throws IllegalArgumentException during composition.
    require(!singleBatchOnly || (initialDetailId != null && initialDetailId > 0L))

    // Holds the last successful load. It starts empty and is replaced only through reloadItems, so
    // a failed reload keeps the previous list on screen.
    var items by remember { mutableStateOf<List<OrderApproveItemUiState>>(emptyList()) }
    // Null means the list view is shown. A non-null value opens the detail of the matching visible
    // item, if one exists.
    var selectedDetailId by remember { mutableStateOf(initialDetailId) }
    // Starts equal to initialDetailId, so the auto-open effect skips the first id and acts only
    // when the caller later passes a different one.
    var handledInitialDetailId by remember { mutableStateOf(initialDetailId) }
    // Set synchronously before any background write or snapshot load and cleared in finally
    // blocks. While it is set, back, dismiss, approve and reject are ignored.
    var processing by remember { mutableStateOf(false) }
    // A non-null value shows the reject dialog for that item.
    var pendingRejectItem by remember { mutableStateOf<OrderApproveItemUiState?>(null) }
    // Payment snapshot shown in the reject dialog. Null renders as an empty payment list.
    var rejectRefund by remember { mutableStateOf<OrderApprovalOfflineRefundUiState?>(null) }
    // Becomes true after the first successful load and is never reset. The effects use it to tell
    // a failed first load from a later one.
    var loaded by remember { mutableStateOf(false) }
    // Ensures the "no review orders" notice appears at most once, and only when the very first
    // settled state is empty.
    var notifyInitialEmpty by remember { mutableStateOf(true) }
    // Ticked every second by the ticker effect and passed down as the current time for the list
    // and detail views.
    var nowMillis by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // These four collected revisions are keys of the reload effect, so a change in any of them
    // triggers a fresh load.
    val queueCount by OrderApproveQueueManager.count.collectAsStateWithLifecycle()
    val queueContentRevision by
        OrderApproveQueueManager.contentRevision.collectAsStateWithLifecycle()
    val goodsCacheRevision by
        GoodsInventoryManager.cacheRevisionFlow.collectAsStateWithLifecycle()
    val orderRevision by OrderSyncBridge.orderRevisionState.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Strings are resolved here because resolve and reloadItems run outside composition and cannot
    // read resources themselves.
    val noticeApproved = stringResource(R.string.pos_pass)
    val noticeRejected = stringResource(R.string.pos_reject)
    val noticeFailed = stringResource(R.string.pos_operation_error)
    val noticeAlreadyApproved = stringResource(R.string.pos_review_order_already_accepted)
    val noticeAlreadyRejected = stringResource(R.string.pos_review_order_already_rejected)
    val noticeAlreadyCancelled = stringResource(R.string.pos_review_order_cancelled)
    val noticeInventoryInsufficient =
        stringResource(R.string.pos_approval_inventory_insufficient)
    val noticeInventoryUnverified =
        stringResource(R.string.pos_approval_inventory_unverified)
    val noticeRefundRequired = stringResource(R.string.pos_approval_refund_changed)
    val noticeNoPendingOrders = stringResource(CoreR.string.core_top_bar_no_review_orders)
    val rejectOperation = rememberAuthorizedOperation(
        "pos_tableOrder_rejectOrder",
        selectedDetailId,
    )

    // Does nothing while the lock is held. Otherwise back closes the reject dialog first, then
    // returns from detail to list in multi-order mode, and only then dismisses.
    BackHandler {
        if (!processing) {
            when {
                pendingRejectItem != null -> pendingRejectItem = null
                selectedDetailId != null && !singleBatchOnly -> selectedDetailId = null
                else -> onDismiss()
            }
        }
    }
    val currentLoaded = loaded
    // 本次组合读到的状态；副作用据此判断启动前状态是否已经变化。
    val isProcessing = processing
    val renderedSelectedDetailId = selectedDetailId
    // The rejected id as seen in this composition, used as an effect key so the reject-dialog
    // check restarts when a different order is targeted.
    val renderedRejectDetailId = pendingRejectItem?.detailId

    // In single-batch mode only the entry order stays visible. For example, ids [3, 5, 7] with
    // initialDetailId 5 give [5]. Otherwise the whole list is visible.
    val visibleItems = remember(items, singleBatchOnly, initialDetailId) {
        items.filter { !singleBatchOnly || it.detailId == initialDetailId }
    }
    // List equality compares contents, so effects keyed on this list restart only when the ids or
    // their order change, not on every reload.
    val visibleDetailIds = remember(visibleItems) { visibleItems.map { it.detailId } }

    // Null when nothing is selected or when the selected id is no longer visible.
    val selectedItem = renderedSelectedDetailId?.let { detailId ->
        visibleItems.firstOrNull { it.detailId == detailId }
    }

    // 队列、库存缓存或订单修订号变化时重新加载待审核列表。
    CoreLaunchedEffect(
        queueCount,
        queueContentRevision,
        goodsCacheRevision,
        orderRevision,
        isProcessing,
        loadItems,
    ) {
        // Reads the live flag rather than the snapshot. Because isProcessing is also a key, a load
        // skipped here reruns once the lock is released.
        if (processing) return@CoreLaunchedEffect
        // Returns the new list, or null after the failure has already been logged and shown.
        val loadedItems = reloadItems(loadItems, noticeFailed) { items = it }
        if (loadedItems == null) {
            // 首次加载失败时关闭弹窗。
            if (!loaded) onDismiss()
            return@CoreLaunchedEffect
        }
        // Set only after a success, so the failure branch above dismisses only when the first load
        // fails.
        loaded = true
        // 拒绝弹窗打开期间，若该项仍在队列中，重新读取它的支付快照。
        val activePendingItem = pendingRejectItem ?: return@CoreLaunchedEffect
        // A snapshot is refreshed only for an order still in the queue. If the order left, the
        // reject-dialog effect below closes the dialog instead.
        val activeItemStillPending =
            loadedItems.any { it.detailId == activePendingItem.detailId }
        if (activeItemStillPending) {
            runCatching { OrderApproveRuntimeRepository.loadRejectRefund(activePendingItem) }
                .onSuccess { refundSnapshot ->
                    if (!processing && pendingRejectItem === activePendingItem) {
                        rejectRefund = refundSnapshot
                    }
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    CoreLogger.e(
                        TAG,
                        "refresh reject payment snapshot failed item=$activePendingItem",
                        error,
                    )
                }
        }
    }

    // Runs for as long as the dialog is composed and stops when the dialog leaves composition.
    CoreLaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            nowMillis = System.currentTimeMillis()
        }
    }

    // 入口详单只自动打开一次。
    CoreLaunchedEffect(initialDetailId, currentLoaded, visibleDetailIds) {
        // Waits for the first load and never auto-opens in single-batch mode, where the selection
        // already starts at the entry order.
        if (!currentLoaded || singleBatchOnly || initialDetailId == null) return@CoreLaunchedEffect
        if (handledInitialDetailId == initialDetailId) return@CoreLaunchedEffect
        // The policy's answer replaces the current selection, using the ids that are visible right
        // now.
        selectedDetailId = OrderApproveDialogSelectionPolicy.resolveAutoOpen(
            selectedDetailId,
            initialDetailId,
            visibleDetailIds,
        )
        // Recorded after applying, so later changes to visibleDetailIds do not reopen the same
        // entry order.
        handledInitialDetailId = initialDetailId
    }

    CoreLaunchedEffect(
        currentLoaded,
        renderedSelectedDetailId,
        visibleDetailIds,
        isProcessing,
    ) {
        // Skips work while locked, or when the selection changed after this composition; the run
        // started by that newer composition handles it.
        if (isProcessing || selectedDetailId != renderedSelectedDetailId) return@CoreLaunchedEffect
        val selectedId = renderedSelectedDetailId ?: return@CoreLaunchedEffect
        // Uses the item found during this composition. Null with a non-null id means the order has
        // left the visible queue.
        if (selectedItem == null) {
            // 选中的详单已不在可处理队列中，按选择策略切到下一单或回到列表。
            selectedDetailId = OrderApproveDialogSelectionPolicy.resolveAfterLoad(
                currentLoaded,
                selectedId,
                visibleDetailIds,
                singleBatchOnly,
            )
        }
    }

    // 拒绝中的订单离开队列时关闭拒绝弹窗。
    CoreLaunchedEffect(renderedRejectDetailId, visibleDetailIds, isProcessing) {
        // Changes made while a write is running are left to the reload and selection handling
        // inside resolve.
        if (isProcessing) return@CoreLaunchedEffect
        // Leaves the decision to a newer run if the open reject dialog changed after this
        // composition.
        if (pendingRejectItem?.detailId != renderedRejectDetailId) return@CoreLaunchedEffect
        val rejectDetailId = renderedRejectDetailId ?: return@CoreLaunchedEffect
        if (rejectDetailId !in visibleDetailIds) {
            // Closing here only hides the dialog. The rejectRefund snapshot stays until the next
            // reject replaces it.
            pendingRejectItem = null
        }
    }

    // Keys on the empty/non-empty boolean, so this effect reruns only when the list switches
    // between empty and non-empty, not on every reload.
    CoreLaunchedEffect(
        currentLoaded,
        visibleItems.isEmpty(),
        renderedSelectedDetailId,
        isProcessing,
    ) {
        if (!currentLoaded || isProcessing) return@CoreLaunchedEffect
        if (selectedDetailId != renderedSelectedDetailId) return@CoreLaunchedEffect
        // Stays open while orders are visible, and in single-batch mode only while a selection
        // exists. For example, after a successful single-batch resolve sets the selection to null,
        // this falls through and dismisses.
        if (visibleItems.isNotEmpty() && (!singleBatchOnly || renderedSelectedDetailId != null)) {
            notifyInitialEmpty = false
            return@CoreLaunchedEffect
        }
        if (notifyInitialEmpty) {
            // 加载完成后队列为空才提示，且只提示一次。
            CoreProminentNoticeManager.showInfo(noticeNoPendingOrders)
        }
        // From here on any later emptying dismisses silently, without the notice.
        notifyInitialEmpty = false
        onDismiss()
    }

    // Content is drawn only after loading, only with visible orders, and in single-batch mode only
    // when the entry order is found. Otherwise only the reject dialog can render.
    if (currentLoaded && visibleItems.isNotEmpty() && (!singleBatchOnly || selectedItem != null)) {
        val currentNowMillis = nowMillis
        // The approve action is gated by the "pos_tableOrder_approveOrder" permission and runs
        // resolve with isApprove = true.
        val approveItem = authorizedCallback<OrderApproveItemUiState>("pos_tableOrder_approveOrder") { item ->
            resolve(
                scope = scope,
                processing = { processing },
                setProcessing = { processing = it },
                noticeInventoryInsufficient = noticeInventoryInsufficient,
                noticeInventoryUnverified = noticeInventoryUnverified,
                noticeFailed = noticeFailed,
                noticeRefundRequired = noticeRefundRequired,
                noticeApproved = noticeApproved,
                noticeRejected = noticeRejected,
                noticeAlreadyApproved = noticeAlreadyApproved,
                noticeAlreadyRejected = noticeAlreadyRejected,
                noticeAlreadyCancelled = noticeAlreadyCancelled,
                singleBatchOnly = singleBatchOnly,
                setRejectRefund = { rejectRefund = it },
                loadItems = loadItems,
                setItems = { items = it },
                setPendingRejectItem = { pendingRejectItem = it },
                setSelectedDetailId = { selectedDetailId = it },
                item = item,
                isApprove = true,
            )
        }
        OrderApproveFlowDialogContent(
            items = visibleItems,
            selectedItem = selectedItem,
            nowMillis = currentNowMillis,
            onDismiss = { if (!processing) onDismiss() },
            onSending = { selectedDetailId = it.detailId },
            // 单订单模式返回即关闭弹窗，多订单模式回到列表。
            onBack = {
                if (!processing) {
                    // Single-batch mode has no list to return to, so back closes the whole flow.
                    if (singleBatchOnly) onDismiss() else selectedDetailId = null
                }
            },
            onApprove = approveItem,
            onReject = authorizedOperationCallback(rejectOperation) { item: OrderApproveItemUiState ->
                if (!processing) {
                    // The lock is taken before launching, so repeated taps are ignored until the
                    // snapshot request finishes.
                    processing = true
                    scope.launchIsolated {
                        try {
                            // On success the snapshot is stored before the item, so the reject
                            // dialog opens with its payments already present.
                            runCatching { OrderApproveRuntimeRepository.loadRejectRefund(item) }
                                .onSuccess { refundSnapshot ->
                                    rejectRefund = refundSnapshot
                                    pendingRejectItem = item
                                }
                                .onFailure { error ->
                                    if (error is CancellationException) throw error
                                    CoreLogger.e(TAG, "load reject payment snapshot failed item=$item", error)
                                    // On failure the reject dialog does not open, and the user
                                    // sees the generic error.
                                    CoreProminentNoticeManager.showError(noticeFailed)
                                }
                        } finally {
                            // Releases the lock whether the load succeeds, fails or is cancelled.
                            processing = false
                        }
                    }
                }
            },
        )
    }

    // Rendered inside the reject operation's authorization content, and shown whenever an item is
    // pending rejection, even when the main content is hidden.
    pendingRejectItem?.let { item ->
        CoreAuthorizedOperationContent(rejectOperation) {
            // Confirming passes the entered reason and refund progress into resolve with isApprove
            // = false. The same permission name is checked again for this detail id.
            OrderApprovalRejectDialog(
                item = item,
                payments = rejectRefund?.payments.orEmpty(),
                submitting = processing,
                onDismiss = { if (!processing) pendingRejectItem = null },
                onConfirm = authorizedCallback<OrderApprovalRejectProgress>(
                    "pos_tableOrder_rejectOrder",
                    item.detailId,
                ) { progress ->
                    resolve(
                        scope = scope,
                        processing = { processing },
                        setProcessing = { processing = it },
                        noticeInventoryInsufficient = noticeInventoryInsufficient,
                        noticeInventoryUnverified = noticeInventoryUnverified,
                        noticeFailed = noticeFailed,
                        noticeRefundRequired = noticeRefundRequired,
                        noticeApproved = noticeApproved,
                        noticeRejected = noticeRejected,
                        noticeAlreadyApproved = noticeAlreadyApproved,
                        noticeAlreadyRejected = noticeAlreadyRejected,
                        noticeAlreadyCancelled = noticeAlreadyCancelled,
                        singleBatchOnly = singleBatchOnly,
                        setRejectRefund = { rejectRefund = it },
                        loadItems = loadItems,
                        setItems = { items = it },
                        setPendingRejectItem = { pendingRejectItem = it },
                        setSelectedDetailId = { selectedDetailId = it },
                        item = item,
                        isApprove = false,
                        reason = progress.reason,
                        rejectProgress = progress,
                    )
                },
            )
        }
    }
}

/**
 * Shared loader. On success it writes the list and returns it. On failure it logs, shows the error
 * notice and returns null, leaving the current items untouched. Cancellation is rethrown.
 */
private suspend fun reloadItems(
    loadItems: suspend () -> List<OrderApproveItemUiState>,
    noticeFailed: String,
    setItems: (List<OrderApproveItemUiState>) -> Unit,
): List<OrderApproveItemUiState>? {
    val freshItems = runCatching { loadItems() }
        .onFailure { error ->
            if (error is CancellationException) throw error
            CoreLogger.e(TAG, "load approval items failed", error)
            CoreProminentNoticeManager.showError(noticeFailed)
        }
        .getOrNull() ?: return null
    setItems(freshItems)
    return freshItems
}

/**
 * Runs one approve or reject write, shows the matching notice, reloads the queue and moves the
 * selection. State is reached only through the passed getters and setters, because this function
 * is not composable.
 */
private fun resolve(
    scope: CoroutineScope,
    processing: () -> Boolean,
    setProcessing: (Boolean) -> Unit,
    noticeInventoryInsufficient: String,
    noticeInventoryUnverified: String,
    noticeFailed: String,
    noticeRefundRequired: String,
    noticeApproved: String,
    noticeRejected: String,
    noticeAlreadyApproved: String,
    noticeAlreadyRejected: String,
    noticeAlreadyCancelled: String,
    singleBatchOnly: Boolean,
    setRejectRefund: (OrderApprovalOfflineRefundUiState?) -> Unit,
    loadItems: suspend () -> List<OrderApproveItemUiState>,
    setItems: (List<OrderApproveItemUiState>) -> Unit,
    setPendingRejectItem: (OrderApproveItemUiState?) -> Unit,
    setSelectedDetailId: (Long?) -> Unit,
    item: OrderApproveItemUiState,
    isApprove: Boolean,
    reason: String? = null,
    rejectProgress: OrderApprovalRejectProgress? = null,
) {
    // Returns at once if another operation holds the lock, or if an approve targets an item whose
    // canApprove is false.
    if (processing() || (isApprove && !item.canApprove)) return
    setProcessing(true)
    scope.launchIsolated {
        // 写入和随后的列表刷新期间保持处理锁。
        try {
            // Failures other than cancellation are logged and kept in resolveOutcome, so the
            // branch below can pick a notice based on the exception type.
            val resolveOutcome = runCatching {
                OrderApproveRuntimeRepository.resolve(
                    item,
                    isApprove,
                    reason,
                    rejectProgress,
                )
            }.onFailure { error ->
                if (error is CancellationException) throw error
                CoreLogger.e(
                    TAG,
                    "resolve approval failed item=$item approved=$isApprove reason=$reason refundProgress=$rejectProgress",
                    error,
                )
            }
            val outcome = resolveOutcome.getOrNull()
            if (outcome == null) {
                val failure = resolveOutcome.exceptionOrNull()
                val inventoryFailure = failure as? OrderApprovalInventoryBlockedException
                // Picks a message from the inventory status. INSUFFICIENT and UNVERIFIED get
                // specific text, and every other failure gets the generic error.
                val errorMessage = when (inventoryFailure?.inventoryStatus) {
                    OrderApproveInventoryStatus.INSUFFICIENT -> noticeInventoryInsufficient
                    OrderApproveInventoryStatus.UNVERIFIED -> noticeInventoryUnverified
                    else -> noticeFailed
                }
                CoreProminentNoticeManager.showError(
                    if (failure is OrderApprovalRefundRequiredException) {
                        noticeRefundRequired
                    } else {
                        errorMessage
                    },
                )
                // The reject dialog stays open, so it is given the new payment snapshot. A failure
                // to reload the snapshot is only logged.
                if (failure is OrderApprovalRefundRequiredException) {
                    // 退款信息已变化，重新读取支付快照。
                    runCatching { OrderApproveRuntimeRepository.loadRejectRefund(item) }
                        .onSuccess { refundSnapshot ->
                            setRejectRefund(refundSnapshot)
                        }
                        .onFailure { error ->
                            if (error is CancellationException) throw error
                            CoreLogger.e(TAG, "reload reject payment snapshot failed", error)
                        }
                }
                // Only inventory-blocked and payment-required failures reload the list, so the
                // item's updated state shows. Other failures keep the list unchanged.
                if (
                    inventoryFailure != null ||
                    resolveOutcome.exceptionOrNull() is OrderApprovalPaymentRequiredException
                ) {
                    reloadItems(loadItems, noticeFailed, setItems)
                }
                // On failure the selection and the reject dialog are left as they were, so the
                // user can retry.
                return@launchIsolated
            }

            // 拒绝成功后关闭拒绝弹窗。
            if (!isApprove) setPendingRejectItem(null)
            // Shows success only when this request moved the order into the requested state.
            // Otherwise it warns with the order's actual final status.
            if (!outcome.alreadyFinal && outcome.matchesRequestedPass(isApprove)) {
                CoreProminentNoticeManager.showSuccess(
                    if (isApprove) noticeApproved else noticeRejected,
                )
            } else {
                // 订单已处于终态或终态与本次提交不符时，提示实际状态而不是本次成功。
                val alreadyNotice = when (outcome.status) {
                    OrderApprovalStatus.PASS -> noticeAlreadyApproved
                    OrderApprovalStatus.REFUSE -> noticeAlreadyRejected
                    OrderApprovalStatus.CANCEL -> noticeAlreadyCancelled
                    // An INIT status raises IllegalStateException inside the job. The finally
                    // block still releases the lock.
                    OrderApprovalStatus.INIT -> error("审核接口不能返回 INIT")
                }
                CoreProminentNoticeManager.showWarning(alreadyNotice)
            }
            // Reloads after every completed write. A failed reload keeps both the list and the
            // current selection.
            val refreshedItems = reloadItems(loadItems, noticeFailed, setItems)
            // 刷新失败时保持当前选择。
            if (refreshedItems != null) {
                // Single-batch mode and orders that were already final return to null. In
                // single-batch mode the empty-state effect then dismisses the dialog. Otherwise
                // the policy picks the next id from the refreshed list.
                val successSelectedDetailId = if (singleBatchOnly || outcome.alreadyFinal) {
                    null
                } else {
                    OrderApproveDialogSelectionPolicy.resolveRequestedOrNext(
                        item.detailId,
                        refreshedItems.map { it.detailId },
                    )
                }
                setSelectedDetailId(successSelectedDetailId)
            }
        } finally {
            // Released only after the write and the reload, so effects do not reload at the same
            // time as this coroutine.
            setProcessing(false)
        }
    }.invokeOnCompletion {
        // Also clears the lock when the job ends without running its body, for example when it is
        // cancelled before it starts.
        setProcessing(false)
    }
}

private const val TAG = "ApproveDialog"

/**
 * Switches between the list and the detail view based only on whether an item is selected.
 */
@Composable
private fun OrderApproveFlowDialogContent(
    items: List<OrderApproveItemUiState>,
    selectedItem: OrderApproveItemUiState?,
    nowMillis: Long,
    onDismiss: () -> Unit,
    onSending: (OrderApproveItemUiState) -> Unit,
    onBack: () -> Unit,
    onApprove: (OrderApproveItemUiState) -> Unit,
    onReject: (OrderApproveItemUiState) -> Unit,
) {
    // In the detail view, dismissing maps to onBack, and approve or reject ignore the dialog's own
    // arguments and act on selectedItem.
    when (selectedItem) {
        null -> OrderApproveListDialog(
            items = items,
            nowMillis = nowMillis,
            onDismiss = onDismiss,
            onItemClick = onSending,
        )
        else -> OrderApproveDetailDialog(
            state = selectedItem,
            visible = true,
            timeoutMillis = nowMillis,
            onDismiss = onBack,
            onApprove = { _, _ -> onApprove(selectedItem) },
            onReject = { _, _ -> onReject(selectedItem) },
        )
    }
}

@Preview
@Composable
private fun OrderApproveFlowDialogPreview() {
    // Preview data for one order created at 100,000 ms and shown at 650,000 ms, so the list
    // renders it 550,000 ms after creation.
    val preview = OrderApproveItemUiState(
        detailId = 1L,
        orderId = 100L,
        orderIdentifier = "A001",
        actionTextResId = R.string.pos_new_order_2,
        dishes = listOf(
            OrderApproveDishUiState(
                name = "红烧牛肉",
                quantityText = "x2",
                priceText = "$ 48.00",
            ),
        ),
        totalCount = 2,
        totalAmountText = "$ 48.00",
        sourceSn = "waiter-01",
        createdAtMillis = 100_000L,
    )
    // Passing a null selectedItem renders the list view.
    OrderSystemTheme {
        OrderApproveFlowDialogContent(
            items = listOf(preview),
            selectedItem = null,
            nowMillis = 650_000L,
            onDismiss = {},
            onSending = {},
            onBack = {},
            onApprove = {},
            onReject = {},
        )
    }
}
