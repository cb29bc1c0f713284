/*
 * Builds the two editing stages of an order: the start-order page for an order not yet submitted,
 * and the add-dish page for dishes added to an existing order. Each keeps an OrderCartState, a
 * per-page inventory lock owner id with its shop token, an AtomicBoolean submit gate and a Compose
 * submitting flag. The cart selection is handed to submitStartOrder or submitAddDishOrder, whose
 * success callbacks clear the cart and pass on the resulting page state. The start-order page
 * keeps open-desk info in a local state and writes each edit through updateOpenDeskInfo before
 * applying it. The add-dish page renews its inventory locks whenever the selection changes and
 * stops doing so once closed by a submit or by disposal.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.coroutine.collectLatestIsolated
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportManager
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.core.util.GenerateUtils
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderPageUiState
import com.selvero.xyxpos.pos.bean.order.OrderSplitTabUiState
import com.selvero.xyxpos.pos.bean.order.toOrderDishBatchUiStateList
import com.selvero.xyxpos.pos.bean.startorder.StartOrderDiningType
import com.selvero.xyxpos.pos.bean.startorder.StartOrderOpenDeskInfoUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderPageUiState
import com.selvero.xyxpos.pos.dialog.FullOrderRemarkDialog
import com.selvero.xyxpos.pos.dialog.HoldOrderListDialog
import com.selvero.xyxpos.pos.dialog.OpenDeskCancelDialog
import com.selvero.xyxpos.pos.dialog.OpenDeskCancelSubmissionState
import com.selvero.xyxpos.pos.dialog.OrderDinerNumberDialog
import com.selvero.xyxpos.pos.dialog.OrderMoveDeskDialog
import com.selvero.xyxpos.pos.bean.order.OrderMoveDeskUiState
import com.selvero.xyxpos.pos.dialog.QuickOrderMemberSelectDialog
import com.selvero.xyxpos.pos.dialog.WaiterSelectDialog
import com.selvero.xyxpos.pos.dialog.WaiterStaffItemUiState
import com.selvero.xyxpos.pos.productdisplay.ProductListDisplayPreference
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * 开台点餐页：左侧为会员、服务员与已选商品，右侧为分类与商品，最右为开台操作（备注、取消开台、取单）。
 *
 * 提交时用本页会话的库存锁 owner 校验并锁定库存，再创建订单；成功后把新订单与页面状态交给
 * [onOrderSubmitted]（或送单并结账时的 [onSubmitAndSettle]）。离开页面时释放该 owner 的库存锁。
 */
@Composable
fun StartOrderPageContent(
    pageSessionId: String,
    workflowUiState: OrderWorkflowUiState,
    isEditable: Boolean,
    tableName: String,
    deskId: Long?,
    ownerOrderId: Long?,
    onOrderSubmitted: (Long?, OrderPageUiState) -> Unit,
    onSubmitAndSettle: (Long?, OrderPageUiState) -> Unit,
    onHeldOrderRetrieved: (OrderInfoEntity) -> Unit,
    onDeskChanged: (Long, String) -> Unit,
    startOrderUiState: StartOrderPageUiState,
    productListDisplayPreference: MutableState<ProductListDisplayPreference>,
    initialPrintPreference: OrderPrintPreferenceState,
    orderNumber: String,
    onDeskOpened: ((StartOrderOpenDeskInfoUiState) -> Unit)?,
    onNoteChanged: ((Long, String) -> Unit)?,
    topBarController: OrderTopBarController?,
    onPrintRequest: () -> Unit,
    onLoadingChange: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The cart is keyed on pageSessionId, so a new session starts with an empty cart. The two
    // repositories are not keyed and live as long as the composition.
    val cart = remember(pageSessionId) { OrderCartState() }
    val optionRepository = remember { OrderProductOptionRepository() }
    val inventoryRepository = remember { LocalTableOrderRepository() }
    // One lock owner per page session; its locks are released when the page leaves.
    val inventoryLockOwnerId = remember(pageSessionId) { "start_order:$pageSessionId" }
    // The shop token is captured once per session, so lock checks and releases use the shop scope
    // that was current when the page opened.
    val inventoryLockShopToken = remember(pageSessionId) { ShopDataScope.captureToken() }
    // The effect is keyed on the owner id, so a new session disposes the previous owner's
    // InventoryLockDisposable before creating one for the new owner.
    DisposableEffect(inventoryLockOwnerId) {
        InventoryLockDisposable(inventoryLockShopToken, inventoryLockOwnerId)
    }
    // The order id is fixed per session, so a retried submit reuses the same id.
    val submissionOrderId = remember(pageSessionId, ownerOrderId) {
        // An existing owner order keeps its own id. Otherwise an id is generated from the cached
        // device serial.
        ownerOrderId ?: GenerateUtils.generateOrderId(DeviceIdentifierUtils.cachedDeviceSn())
    }
    // The gate and the submitting flag are both keyed on the session and are both passed to
    // submitStartOrder, which receives the gate alongside the flag's current value.
    val submitGate = remember(pageSessionId) { AtomicBoolean(false) }
    val submitting = remember(pageSessionId) { mutableStateOf(false) }
    // rememberUpdatedState lets the effects below call the newest onLoadingChange without
    // restarting when the parent passes a new lambda.
    val latestOnSubmittingChanged = rememberUpdatedState(onLoadingChange)
    // Keyed on Unit, so the disposable is created once for the composition. It gets the State
    // holder rather than the lambda, so its dispose path sees the latest callback.
    DisposableEffect(Unit) {
        NewOrderSubmittingDisposable(latestOnSubmittingChanged)
    }
    // Every change of submitting is forwarded to the parent's loading callback, the initial false
    // included.
    CoreLaunchedEffect(submitting.value) {
        latestOnSubmittingChanged.value(submitting.value)
    }

    // This starts as ownerOrderId and is replaced by the new id after a successful submit. The
    // waiter selection and the open-desk cancel read it.
    val currentOrderId = remember(pageSessionId) { mutableStateOf(ownerOrderId) }
    val runtimeOpenDeskInfo = remember(pageSessionId) { mutableStateOf(startOrderUiState.openDeskInfo) }
    // A newly loaded page brings the stored open-desk info along.
    CoreLaunchedEffect(startOrderUiState.openDeskInfo) {
        // Local edits to the open-desk info are overwritten whenever the incoming openDeskInfo
        // changes.
        runtimeOpenDeskInfo.value = startOrderUiState.openDeskInfo
    }
    val waiterName = remember(pageSessionId) {
        // The stored service staff text wins. A blank one falls back to
        // startOrderUiState.waiterName.
        mutableStateOf(startOrderUiState.openDeskInfo.serviceStaffText.ifBlank { startOrderUiState.waiterName })
    }
    val selectedDiningType = remember(pageSessionId) { mutableStateOf(startOrderUiState.selectedDiningType) }
    // The effect is keyed on the request version, not on the type, so asking twice for the same
    // dining type still runs it. A null requested type leaves the selection as it is.
    CoreLaunchedEffect(topBarController?.diningTypeRequestVersion) {
        topBarController?.requestedDiningType?.let { selectedDiningType.value = it }
    }
    CoreLaunchedEffect(topBarController, isEditable) {
        topBarController?.syncGuestEditingEnabled(isEditable)
    }
    val showDinerDialog = remember { mutableStateOf(false) }
    CoreLaunchedEffect(topBarController?.guestDialogRequested) {
        // consumeGuestDialogRequest is checked inside the effect, so a request opens the dialog
        // only when the controller reports it as consumed now.
        if (topBarController != null && topBarController.consumeGuestDialogRequest()) {
            showDinerDialog.value = true
        }
    }

    val productIndex = startOrderUiState.productIndex
    // These values are read from the cart on every composition against the current product index,
    // so they follow both cart edits and product data reloads.
    val selectedItems = cart.selectedItems(productIndex)
    val totalAmount = cart.totalAmount(productIndex)
    val hasPendingItems = cart.hasPendingItems
    // A page without a desk resolves its actions in quick-order mode.
    val bottomActionState = OrderBottomActionUiState.resolve(
        workflow = workflowUiState,
        hasPendingItems = hasPendingItems,
        submitting = submitting.value,
        quickOrderMode = deskId == null,
    )
    val printPreference = initialPrintPreference
    // The toggles are remembered per preference object, so a new print preference gets new toggle
    // handlers.
    val guestTicketToggle = remember(printPreference) { GuestTicketEnabledToggle(printPreference) }
    val kitchenTicketToggle = remember(printPreference) { KitchenTicketEnabledToggle(printPreference) }

    // The customer display follows the cart while this page is shown.
    val latestSelectedItems = rememberUpdatedState(selectedItems)
    val latestTotalAmount = rememberUpdatedState(totalAmount)
    // The effect restarts when the items, the total or the open-desk info change. Nothing is
    // submitted yet on this page, so the ordered dishes are empty and the ordered amount is zero.
    // A null payload leaves the customer display untouched.
    CoreLaunchedEffect(selectedItems, totalAmount, runtimeOpenDeskInfo.value) {
        buildDisplayPayload(
            hasSelectedItems = selectedItems.isNotEmpty(),
            dishes = emptyList(),
            context = context,
            orderedItemAmount = BigDecimal.ZERO,
            deskId = deskId,
            displayOpenDeskInfo = runtimeOpenDeskInfo.value,
            orderPageState = OrderRuntimeData.emptyOrderPageUiState(),
            displayTitle = orderNumber,
            tableName = tableName,
            selectedItems = latestSelectedItems,
            totalAmount = latestTotalAmount,
        )?.let { CustomerDisplayManager.showOrder(it) }
    }

    // The flag picks the success callback: true hands off to onSubmitAndSettle, false to
    // onOrderSubmitted. Guest tickets are requested only for desk orders, and printing is allowed
    // only while the page is editable. On success the cart is cleared and the new id recorded; a
    // null page state is replaced by an empty one carrying that id. A pending approval only clears
    // the cart and moves to no other page.
    val submit: (Boolean) -> Unit = { settleAfterSubmit ->
        submitStartOrder(
            context = context,
            deskId = deskId,
            tableName = tableName,
            quickOrderType = selectedDiningType.value.orderType,
            quickOrderInfo = runtimeOpenDeskInfo.value,
            selectedItems = selectedItems,
            products = startOrderUiState.products,
            inventoryLockOwnerId = inventoryLockOwnerId,
            submissionOrderId = submissionOrderId,
            inventoryLockShopToken = inventoryLockShopToken,
            inventoryLockRepository = inventoryRepository,
            printGuestTicket = deskId != null && printPreference.guestTicketEnabled,
            printKitchenTicket = printPreference.kitchenTicketEnabled,
            printingEnabled = isEditable,
            submitting = submitting.value,
            submitGate = submitGate,
            onSubmittingChange = { submitting.value = it },
            coroutineScope = scope,
            onSuccess = { orderId, pageState ->
                cart.clear()
                currentOrderId.value = orderId
                val resolvedPage = pageState ?: OrderRuntimeData.emptyOrderPageUiState().copy(orderId = orderId)
                if (settleAfterSubmit) onSubmitAndSettle(orderId, resolvedPage) else onOrderSubmitted(orderId, resolvedPage)
            },
            onPendingApproval = { cart.clear() },
        )
    }

    val showMemberDialog = remember { mutableStateOf(false) }
    val showWaiterDialog = remember { mutableStateOf(false) }
    val showRemarkDialog = remember { mutableStateOf(false) }
    val showCancelOpenDeskDialog = remember { mutableStateOf(false) }
    val showHoldOrderDialog = remember { mutableStateOf(false) }
    val showMoveDeskDialog = remember { mutableStateOf(false) }
    val moveDeskOptions = remember { mutableStateOf<List<OrderMoveDeskUiState>>(emptyList()) }
    val cancelSubmissionState = remember { OpenDeskCancelSubmissionState() }
    // Every interactive control is disabled while a submit is running, and also on a read-only
    // page.
    val controlsEnabled = isEditable && !submitting.value

    // The rail has no weight, so it takes its natural width first. The two panels then split the
    // rest 0.9 to 2, which gives the cart panel about 31 percent (0.9 / 2.9) of the remaining
    // width.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.sdp),
        horizontalArrangement = Arrangement.spacedBy(24.sdp),
    ) {
        OrderEditingPanelFrame(modifier = Modifier.weight(0.9f)) {
            StartOrderMemberBar(
                info = runtimeOpenDeskInfo.value,
                onClick = { if (controlsEnabled) showMemberDialog.value = true },
            )
            StartOrderWaiterEntry(
                waiterName = waiterName.value,
                onClick = { if (controlsEnabled) showWaiterDialog.value = true },
            )
            // With an empty cart the placeholder takes the free height. Otherwise
            // OrderCartLineList shows the lines.
            if (selectedItems.isEmpty()) {
                StartOrderEmptyPanel(modifier = Modifier.fillMaxWidth().weight(1f))
            } else {
                OrderCartLineList(
                    pageState = startOrderUiState,
                    cart = cart,
                    items = selectedItems,
                    enabled = controlsEnabled,
                    scope = scope,
                    repository = optionRepository,
                    addDishStyle = false,
                )
            }
            // The count adds up line counts, not lines. For example, two lines with counts 2 and 3
            // show 5.
            StartOrderBottomBar(
                itemCount = selectedItems.sumOf { it.count },
                totalAmountText = formatCurrency(totalAmount),
                printingEnabled = isEditable,
                showGuestTicketOption = deskId != null,
                printGuestTicket = printPreference.guestTicketEnabled,
                printKitchenTicket = printPreference.kitchenTicketEnabled,
                bottomActionState = bottomActionState,
                onPrintGuestTicketChange = guestTicketToggle,
                onPrintKitchenTicketChange = kitchenTicketToggle,
                onSubmit = { submit(false) },
                onSubmitAndSettle = { submit(true) },
            )
        }
        // This page ignores onFirstRowReady. The add-dish page uses it to start its inventory lock
        // session.
        OrderProductSelectionPanel(
            pageState = startOrderUiState,
            cart = cart,
            displayPreference = productListDisplayPreference,
            rows = ORDER_PRODUCT_INITIAL_ROW_COUNT,
            enabled = controlsEnabled,
            onFirstRowReady = {},
            onProductClick = { product -> cart.onOrderProductClick(product, context, scope, optionRepository) },
            modifier = Modifier.weight(2f),
        )
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.sdp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            OrderDetailRailButton(
                textRes = R.string.pos_remark,
                enabled = controlsEnabled,
                onClick = { showRemarkDialog.value = true },
            )
            // Held orders belong to quick orders; a desk page offers cancelling the opening instead.
            if (deskId == null) {
                // Recalling a held order is disabled while the cart has unsent items.
                OrderDetailRailButton(
                    textRes = R.string.pos_recall,
                    enabled = controlsEnabled && !hasPendingItems,
                    onClick = { showHoldOrderDialog.value = true },
                )
            } else {
                OrderDetailRailButton(
                    textRes = R.string.pos_move,
                    enabled = controlsEnabled,
                    onClick = {
                        scope.launch {
                            // The move targets are loaded before the dialog opens. A cancellation
                            // is rethrown so that leaving the page stops quietly. Any other
                            // failure is logged and shown, and the dialog stays closed.
                            val targets = try {
                                loadOpenDeskMoveTargets(deskId)
                            } catch (cancellation: CancellationException) {
                                throw cancellation
                            } catch (throwable: Throwable) {
                                CoreLogger.e("OrderPage", "加载可换桌台失败 deskId=$deskId", throwable)
                                CoreProminentNoticeManager.showError(context.getString(CoreR.string.core_move_failed))
                                return@launch
                            }
                            moveDeskOptions.value = targets
                            showMoveDeskDialog.value = true
                        }
                    },
                )
                // Cancelling the opening is disabled while the cart has unsent items.
                OrderDetailRailButton(
                    textRes = R.string.pos_cancel_table,
                    enabled = controlsEnabled && !hasPendingItems,
                    danger = true,
                    onClick = { showCancelOpenDeskDialog.value = true },
                )
            }
        }
    }

    OrderCartDialogs(cart)

    if (showMemberDialog.value) {
        // The dialog closes at once and the save runs in a coroutine. A null member clears both
        // the member id and its text. Without a desk the save block does nothing and succeeds, so
        // only the local info and the parent are updated.
        QuickOrderMemberSelectDialog(
            selectedMemberId = runtimeOpenDeskInfo.value.memberId,
            onDismiss = { showMemberDialog.value = false },
            onSelect = { member ->
                showMemberDialog.value = false
                scope.launch {
                    val updatedInfo = runtimeOpenDeskInfo.value.copy(
                        memberId = member?.id,
                        memberText = member?.toOrderMemberDisplayText().orEmpty(),
                    )
                    val saved = updateOpenDeskInfo(context, deskId) {
                        if (deskId != null) {
                            OrderUtil.updateOrderMember(null, deskId, updatedInfo.memberId, updatedInfo.memberText)
                        }
                    }
                    // The local info changes and the parent hears of it only after a successful
                    // save, so a failed save leaves the shown member as it was.
                    if (saved) {
                        runtimeOpenDeskInfo.value = updatedInfo
                        onDeskOpened?.invoke(updatedInfo)
                    }
                }
            },
        )
    }
    if (showWaiterDialog.value) {
        // The remember lives only while the dialog is composed, so the login staff list is read
        // again each time the dialog opens.
        val staffItems: List<WaiterStaffItemUiState> = remember {
            PosStaffSession.getLoginStaffAccounts().toWaiterStaffItems()
        }
        WaiterSelectDialog(
            staffList = staffItems,
            currentStaffName = waiterName.value,
            onDismiss = { showWaiterDialog.value = false },
            onSelect = { staff ->
                startOrderWaiterStaffSelection(
                    state = staff,
                    deskId = deskId,
                    onOpenDeskInfoChanged = onDeskOpened,
                    runtimeOpenDeskInfo = runtimeOpenDeskInfo,
                    currentOrderId = currentOrderId,
                    waiterName = waiterName,
                ).also { selected -> if (selected) showWaiterDialog.value = false }
            },
            submissionContext = "deskId=$deskId session=$pageSessionId",
        )
    }
    if (showRemarkDialog.value) {
        // onConfirm returns whether the remark was saved, and the local info, the note callback
        // and closing the dialog all wait on that. onNoteChanged is called only for desk orders.
        FullOrderRemarkDialog(
            currentRemark = runtimeOpenDeskInfo.value.remarkText,
            onDismiss = { showRemarkDialog.value = false },
            onConfirm = { remark ->
                val saved = updateOpenDeskInfo(context, deskId) {
                    if (deskId != null) OrderUtil.updateOpenDeskRemark(deskId, remark)
                }
                if (saved) {
                    val updatedInfo = runtimeOpenDeskInfo.value.copy(remarkText = remark)
                    runtimeOpenDeskInfo.value = updatedInfo
                    if (deskId != null) onNoteChanged?.invoke(deskId, remark)
                    onDeskOpened?.invoke(updatedInfo)
                    showRemarkDialog.value = false
                }
                saved
            },
            submissionContext = "deskId=$deskId session=$pageSessionId",
        )
    }
    if (showDinerDialog.value) {
        // A blank or non-numeric guest count starts the dialog at 1, and "0" is raised to 1. For
        // example, "4" starts at 4.
        OrderDinerNumberDialog(
            initialCount = runtimeOpenDeskInfo.value.guestCountText.toIntOrNull()?.coerceAtLeast(1) ?: 1,
            onDismiss = { showDinerDialog.value = false },
            onConfirm = { count ->
                val saved = updateOpenDeskInfo(context, deskId) {
                    if (deskId != null) OrderUtil.updateOpenDeskDinerNumber(deskId, count)
                }
                if (saved) {
                    // After a successful save the count is stored as text and also pushed to the
                    // top bar, so both show the same number.
                    val updatedInfo = runtimeOpenDeskInfo.value.copy(guestCountText = count.toString())
                    runtimeOpenDeskInfo.value = updatedInfo
                    topBarController?.syncGuestCount(count)
                    onDeskOpened?.invoke(updatedInfo)
                    showDinerDialog.value = false
                }
                saved
            },
            submissionContext = "deskId=$deskId session=$pageSessionId",
        )
    }
    if (showCancelOpenDeskDialog.value) {
        // The dialog cannot be dismissed while a cancel submission is running, both through
        // onDismiss and through dismissLocked.
        OpenDeskCancelDialog(
            tableName = tableName,
            onDismiss = { if (!cancelSubmissionState.isSubmitting) showCancelOpenDeskDialog.value = false },
            onConfirm = { reason ->
                scope.launch {
                    // The dialog flag is handed over so the cancel flow can close the dialog
                    // itself.
                    cancelOpenDeskAndClose(
                        state = cancelSubmissionState,
                        currentDeskId = deskId,
                        context = context,
                        reason = reason,
                        currentOrderId = currentOrderId,
                        showCancelOpenDeskDialog = showCancelOpenDeskDialog,
                    )
                }
            },
            isQuickOrder = deskId == null,
            dismissLocked = cancelSubmissionState.isSubmitting,
        )
    }
    // The move dialog also needs a desk, so a quick order never shows it even if the flag is set.
    if (showMoveDeskDialog.value && deskId != null) {
        OrderMoveDeskDialog(
            desks = moveDeskOptions.value,
            onDismiss = { showMoveDeskDialog.value = false },
            onConfirm = { targetDesk ->
                startOrderMoveDesk(targetDesk, deskId, context, onDeskChanged, showMoveDeskDialog)
            },
            submissionContext = "deskId=$deskId session=$pageSessionId",
        )
    }
    if (showHoldOrderDialog.value) {
        // The list closes only after a held order was retrieved. Clearing all held orders gets the
        // inventory repository as well.
        HoldOrderListDialog(
            onDismiss = { showHoldOrderDialog.value = false },
            onPickUp = { holdId ->
                retrieveHoldOrderSafely(context, holdId, onHeldOrderRetrieved)
                    .also { retrieved -> if (retrieved) showHoldOrderDialog.value = false }
            },
            onClearAll = { clearAllHoldOrdersSafely(context, inventoryRepository) },
        )
    }
}

/**
 * Runs a save of the open-desk info on the IO dispatcher. A failure is logged and shown, and
 * leaves the local info unchanged (false).
 */
private suspend fun updateOpenDeskInfo(
    context: android.content.Context,
    deskId: Long?,
    save: suspend () -> Unit,
): Boolean = try {
    // The save runs on the IO dispatcher. For quick orders the callers pass blocks that do
    // nothing, so the result is true.
    withContext(Dispatchers.IO) { save() }
    true
} catch (cancellation: CancellationException) {
    // A cancellation is rethrown so it ends the coroutine, rather than being reported as a failed
    // save.
    throw cancellation
} catch (throwable: Throwable) {
    CoreLogger.e("OrderPage", "开台信息保存失败 deskId=$deskId", throwable)
    CoreProminentNoticeManager.showError(
        context.getString(R.string.pos_status_update_failed_local_status_unchanged)
    )
    false
}

/**
 * Bottom bar of the start-order page: the ticket options, the count and total, and the send
 * buttons of the open-desk stage.
 */
@Composable
private fun StartOrderBottomBar(
    itemCount: Int,
    totalAmountText: String,
    printingEnabled: Boolean,
    showGuestTicketOption: Boolean,
    printGuestTicket: Boolean,
    printKitchenTicket: Boolean,
    bottomActionState: OrderBottomActionUiState,
    onPrintGuestTicketChange: (Boolean) -> Unit,
    onPrintKitchenTicketChange: (Boolean) -> Unit,
    onSubmit: () -> Unit,
    onSubmitAndSettle: () -> Unit,
) {
    // The ticket row and its spacer are left out entirely when printing is disabled. The guest
    // ticket chip also needs showGuestTicketOption.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.sdp, vertical = 12.sdp),
    ) {
        if (printingEnabled) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.sdp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (showGuestTicketOption) {
                    StartOrderCheckChip(CoreR.string.core_common_guest_check, printGuestTicket, onPrintGuestTicketChange)
                }
                StartOrderCheckChip(CoreR.string.core_common_kitchen_ticket, printKitchenTicket, onPrintKitchenTicketChange)
            }
            Spacer(modifier = Modifier.height(12.sdp))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The labels use 0x99 alpha, about 60 percent (153 / 255), to set them apart from the
            // values.
            Text(text = stringResource(CoreR.string.core_common_items_2), color = Color(0x9919191C), fontSize = 22.ssp)
            Text(text = itemCount.toString(), color = Color(0xFF19191C), fontSize = 22.ssp, fontWeight = FontWeight.SemiBold)
            Spacer(modifier = Modifier.weight(1f))
            Text(text = stringResource(CoreR.string.core_common_total_2), color = Color(0x9919191C), fontSize = 22.ssp)
            Text(text = totalAmountText, color = Color(0xFFFF5C00), fontSize = 24.ssp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(modifier = Modifier.height(14.sdp))
        // Only the two submit actions are wired here.
        OrderBottomActionRow(state = bottomActionState) { action ->
            when (action) {
                OrderBottomActionType.SUBMIT_ORDER -> onSubmit()
                OrderBottomActionType.SUBMIT_ORDER_AND_SETTLE -> onSubmitAndSettle()
                // The other actions belong to later stages.
                else -> Unit
            }
        }
    }
}

/**
 * 加菜页：左侧为本次新加的商品与已下单菜品，右侧为分类与商品。
 *
 * 选择变化时按会话 owner 续锁库存（选择清空时释放）；提交走 [submitAddDishOrder]，成功后把订单页
 * 状态交给 [onAddedDishSubmitted]（送单并结账时交给 [onSubmitAndSettle]）。会话 epoch 变化时整个页面重建。
 */
@Composable
internal fun AddDishPageContent(
    workflowUiState: OrderWorkflowUiState,
    isEditable: Boolean,
    tableName: String,
    deskId: Long?,
    onAddedDishSubmitted: (Long?, OrderPageUiState) -> Unit,
    onSubmitAndSettle: (Long?, OrderPageUiState) -> Unit,
    onRequestAddDish: (() -> Unit)?,
    onRequestSettle: (() -> Unit)?,
    onOrderChanged: ((Long) -> Unit)?,
    onOrderRemarkChanged: ((Long, String) -> Unit)?,
    onOrderGoodsRemarkChanged: ((Long, String) -> Unit)?,
    onDeskChanged: (Long, String) -> Unit,
    orderUiState: OrderPageUiState,
    startOrderUiState: StartOrderPageUiState,
    sessionEpoch: AddDishSessionEpoch,
    productListDisplayPreference: MutableState<ProductListDisplayPreference>,
    printPreference: OrderPrintPreferenceState,
    orderNumber: String,
    splitTabs: List<OrderSplitTabUiState>,
    onSplitTabSelected: ((Long) -> Unit)?,
    topBarController: OrderTopBarController?,
    onOrderDinerNumberChanged: ((Long, Int) -> Unit)?,
    onPrintRequest: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Nothing here is keyed, so this state lasts for the composition. A new session epoch rebuilds
    // the whole page, which gives it fresh state.
    val cart = remember { OrderCartState() }
    val optionRepository = remember { OrderProductOptionRepository() }
    val inventoryRepository = remember { LocalTableOrderRepository() }
    // The loaded page's order id wins. The session epoch's id is the fallback.
    val orderId = orderUiState.orderId ?: sessionEpoch.orderId
    val lockShopToken = sessionEpoch.shopToken
    // The random UUID gives each page instance its own owner, even when two instances edit the
    // same order.
    val inventoryLockOwnerId = remember { "add_dish:${sessionEpoch.orderId}:${UUID.randomUUID()}" }
    // The mutex is shared by renewal, cleanup and submitAddDishOrder. The closed flag stops
    // further renewals, and the published flag records that locks may exist, so cleanup runs only
    // when needed.
    val inventoryLockMutex = remember { Mutex() }
    val inventoryLockClosed = remember { AtomicBoolean(false) }
    val inventoryLocksPublished = remember { AtomicBoolean(false) }
    val submitGate = remember { AtomicBoolean(false) }
    val submitting = remember { mutableStateOf(false) }
    // Set by the product panel once its first row is ready. The lock session effect receives it.
    val firstRowReady = remember { mutableStateOf(false) }

    val productIndex = startOrderUiState.productIndex
    val selectedItems = cart.selectedItems(productIndex)
    val totalAmount = cart.totalAmount(productIndex)
    val hasPendingItems = cart.hasPendingItems
    // These State holders let the long-running collector below read the newest products and index
    // without restarting.
    val latestProducts = rememberUpdatedState(startOrderUiState.products)
    val latestProductIndex = rememberUpdatedState(productIndex)

    // The session's locks follow the cart: renewed for the current selection, released once the
    // selection is empty. The session stops once a submit has closed it.
    AddDishInventorySessionEffect(
        ownerId = inventoryLockOwnerId,
        shopToken = lockShopToken,
        firstRowReady = firstRowReady.value,
    ) {
        // snapshotFlow emits again whenever the cart selection it reads changes, so each emission
        // is the current selection.
        snapshotFlow { cart.selectedItems(latestProductIndex.value) }.collectLatestIsolated { items ->
            if (inventoryLockClosed.get()) return@collectLatestIsolated
            val (goodsItems, packageItems) = buildSubmitItemsAndPackages(items, latestProducts.value)
            // An empty selection releases the owner's locks, but only if some were published.
            if (goodsItems.isEmpty() && packageItems.isEmpty()) {
                if (inventoryLocksPublished.get()) {
                    cleanupAddDishInventoryLocks(inventoryLockMutex, lockShopToken, inventoryLocksPublished, inventoryLockOwnerId)
                }
                return@collectLatestIsolated
            }
            // The lock requests are built off the main thread, then renewed under the shared mutex
            // with the closed flag passed in.
            val lockRequests = withContext(Dispatchers.IO) {
                addDishLockRequests(lockShopToken, inventoryRepository, goodsItems, packageItems)
            }
            withContext(Dispatchers.IO) {
                renewAddDishInventoryLocks(inventoryLockMutex, inventoryLockClosed, lockShopToken, inventoryLockOwnerId, lockRequests)
            }
            // Publishing is skipped when the session was closed during renewal, so a submit or
            // disposal that ran meanwhile is not followed by a stale mark.
            if (!inventoryLockClosed.get()) inventoryLocksPublished.set(true)
        }
    }
    DisposableEffect(inventoryLockOwnerId) {
        onDispose {
            // Closing first keeps any collector still running from publishing again. The async
            // release then runs only if locks were published.
            inventoryLockClosed.set(true)
            if (inventoryLocksPublished.get()) {
                GoodsInventoryReportManager.clearOwnerLocksAndDispatchAsync(
                    trigger = "add_dish_dispose",
                    ownerId = inventoryLockOwnerId,
                    expectedShopToken = lockShopToken,
                )
            }
        }
    }

    // Quick orders change their dining type from the top bar; the stored order type is updated first.
    val selectedDiningType = remember {
        // The stored order type is mapped to a dining type. If no dining type matches, the
        // start-order state's selection is used.
        mutableStateOf(
            StartOrderDiningType.fromOrderType(OrderType.fromValue(orderUiState.orderType))
                ?: startOrderUiState.selectedDiningType
        )
    }
    CoreLaunchedEffect(topBarController?.diningTypeRequestVersion) {
        // The change applies only to quick orders with a known order id, and only when the
        // requested type differs from the current one.
        val requested = topBarController?.requestedDiningType ?: return@CoreLaunchedEffect
        val targetOrderId = orderId ?: return@CoreLaunchedEffect
        if (deskId == null && requested != selectedDiningType.value) {
            onAddDishDiningTypeChange(targetOrderId, requested, topBarController, onOrderChanged, context, selectedDiningType)
        }
    }
    CoreLaunchedEffect(topBarController, isEditable) {
        // Guest editing also needs an order id, because the count is saved against the order.
        topBarController?.syncGuestEditingEnabled(isEditable && orderId != null)
    }
    val showDinerDialog = remember { mutableStateOf(false) }
    CoreLaunchedEffect(topBarController?.guestDialogRequested) {
        if (topBarController != null && topBarController.consumeGuestDialogRequest()) {
            showDinerDialog.value = true
        }
    }

    val bottomActionState = OrderBottomActionUiState.resolve(
        workflow = workflowUiState,
        hasPendingItems = hasPendingItems,
        submitting = submitting.value,
    )
    val guestTicketToggle = remember(printPreference) { GuestTicketEnabledToggle(printPreference) }
    val kitchenTicketToggle = remember(printPreference) { KitchenTicketEnabledToggle(printPreference) }

    // The base order revision is sent with the dishes. On success a null page state falls back to
    // the current orderUiState. A pending approval clears the cart and tells the parent the order
    // changed.
    val submit: (Boolean) -> Unit = { settleAfterSubmit ->
        submitAddDishOrder(
            context = context,
            deskId = deskId,
            orderId = orderId,
            baseOrderRevision = orderUiState.orderRevision,
            tableName = tableName,
            selectedItems = selectedItems,
            products = startOrderUiState.products,
            inventoryLockOwnerId = inventoryLockOwnerId,
            inventoryLockShopToken = lockShopToken,
            inventoryLockRepository = inventoryRepository,
            inventoryLockMutex = inventoryLockMutex,
            inventoryLockClosed = inventoryLockClosed,
            inventoryLocksPublished = inventoryLocksPublished,
            submitGate = submitGate,
            printGuestTicket = deskId != null && printPreference.guestTicketEnabled,
            printKitchenTicket = printPreference.kitchenTicketEnabled,
            printingEnabled = isEditable,
            submitting = submitting.value,
            onSubmittingChange = { submitting.value = it },
            onPendingApproval = {
                cart.clear()
                orderId?.let { onOrderChanged?.invoke(it) }
            },
            onSuccess = { savedOrderId, _, pageState ->
                cart.clear()
                val resolvedPage = pageState ?: orderUiState
                if (settleAfterSubmit) onSubmitAndSettle(savedOrderId, resolvedPage) else onAddedDishSubmitted(savedOrderId, resolvedPage)
            },
            coroutineScope = scope,
        )
    }
    val controlsEnabled = isEditable && !submitting.value
    // Tapping a dish toggles it through toggleSelection, so a second tap on the same dish may
    // clear it.
    val selectedDishId = remember { mutableStateOf<String?>(null) }

    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.sdp),
        horizontalArrangement = Arrangement.spacedBy(24.sdp),
    ) {
        OrderEditingPanelFrame(modifier = Modifier.weight(0.9f)) {
            OrderSplitTabBar(
                tabs = splitTabs,
                onSelectTab = { targetOrderId ->
                    // Switching to another order is refused while this one has unsent dishes.
                    val blocked = shouldBlockAddDishOrderSwitch(
                        currentOrderId = orderId,
                        targetOrderId = targetOrderId,
                        hasPendingItems = cart.hasPendingItems,
                        submitting = submitting.value,
                        hasActiveOptionDialog = cart.productOptionState.value != null,
                    )
                    if (!blocked) onSplitTabSelected?.invoke(targetOrderId)
                },
                modifier = Modifier.padding(horizontal = 24.sdp, vertical = 12.sdp),
            )
            // New cart lines appear above the ordered batches only when the cart is not empty.
            if (selectedItems.isNotEmpty()) {
                OrderCartLineList(
                    pageState = startOrderUiState,
                    cart = cart,
                    items = selectedItems,
                    enabled = controlsEnabled,
                    scope = scope,
                    repository = optionRepository,
                    addDishStyle = true,
                )
            }
            OrderDishBatchList(
                batches = orderUiState.dishBatches.ifEmpty { orderUiState.dishes.toOrderDishBatchUiStateList() },
                onDishClick = { dish -> selectedDishId.value = selectedDishId.value.toggleSelection(dish.id) },
                interactionEnabled = controlsEnabled,
                selectedDishId = selectedDishId.value,
                remark = orderUiState.orderRemarkText,
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
            AddDishBottomBar(
                itemCount = selectedItems.sumOf { it.count },
                totalAmountText = formatCurrency(totalAmount),
                printGuestTicket = printPreference.guestTicketEnabled,
                printKitchenTicket = printPreference.kitchenTicketEnabled,
                showTicketOptions = isEditable,
                showGuestTicketOption = deskId != null,
                bottomActionState = bottomActionState,
                onPrintGuestTicketChange = guestTicketToggle,
                onPrintKitchenTicketChange = kitchenTicketToggle,
                onSubmit = { submit(false) },
                onSubmitAndSettle = { submit(true) },
                onAddDishClick = { onRequestAddDish?.invoke() },
                onSettleClick = { onRequestSettle?.invoke() },
            )
        }
        // Products cannot be added without an order id. The first ready row sets firstRowReady for
        // the lock session effect.
        OrderProductSelectionPanel(
            pageState = startOrderUiState,
            cart = cart,
            displayPreference = productListDisplayPreference,
            rows = ADD_DISH_PRODUCT_INITIAL_ROW_COUNT,
            enabled = controlsEnabled && orderId != null,
            onFirstRowReady = { firstRowReady.value = true },
            onProductClick = { product -> cart.onOrderProductClick(product, context, scope, optionRepository) },
            modifier = Modifier.weight(2f),
        )
    }

    OrderCartDialogs(cart)

    // The dialog opens only with an order id, and its start count comes from the top bar text:
    // blank or non-numeric gives 1, and 0 becomes 1.
    if (showDinerDialog.value && orderId != null) {
        OrderDinerNumberDialog(
            initialCount = topBarController?.guestCountText?.toIntOrNull()?.coerceAtLeast(1) ?: 1,
            onDismiss = { showDinerDialog.value = false },
            onConfirm = { count ->
                val updated = try {
                    OrderUtil.updateOrderDinerNumber(orderId, count)
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (throwable: Throwable) {
                    CoreLogger.e("OrderPage", "加菜页修改人数失败 orderId=$orderId", throwable)
                    false
                }
                if (updated) {
                    // Only after a successful update are the top bar and the parent told the new
                    // count.
                    topBarController?.syncGuestCount(count)
                    onOrderDinerNumberChanged?.invoke(orderId, count)
                    showDinerDialog.value = false
                } else {
                    CoreProminentNoticeManager.showError(
                        context.getString(R.string.pos_status_update_failed_local_status_unchanged)
                    )
                }
                updated
            },
            submissionContext = "orderId=$orderId deskId=$deskId",
        )
    }
}
