/*
 * Hosts one order route. OrderModuleHostScreen seeds Compose state from the route arguments and
 * the runtime cache, then loads the order page and start page in a keyed effect and commits them
 * in one snapshot. A second effect finishes a pending add-dish request.
 * OrderModuleHostScreenContent turns that shared state into callbacks for OrderPageScreen. Most
 * callbacks hand the same state holders to requestWorkflowAfterOrderSnapshot, and the load effect
 * reruns whenever the pending load id or orderRefreshVersion changes.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.LocalContext
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.bean.order.OrderPageUiState
import com.selvero.xyxpos.pos.bean.order.OrderSplitTabUiState
import com.selvero.xyxpos.pos.bean.order.OrderSplitTabUiStateFactory
import com.selvero.xyxpos.pos.bean.startorder.StartOrderDiningType
import com.selvero.xyxpos.pos.bean.startorder.StartOrderOpenDeskInfoUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderPageUiState

// Builds the order page content: wires up the submit, append, retrieve, checkout,
// goods remark and diner-number callbacks and passes them to OrderPageScreen.
@Composable
private fun OrderModuleHostScreenContent(
    orderPage: OrderPageUiState,
    startOrderPage: StartOrderPageUiState,
    workflow: OrderWorkflowUiState,
    title: String,
    // The pending add-dish request: order, desk, page key, shop and when it was recorded.
    selectedOrder: MutableState<Long?>,
    pendingOrder: MutableState<Long?>,
    paymentOrderId: MutableState<String>,
    loading: MutableState<Long?>,
    lastError: MutableState<Long?>,
    pendingCheckoutOrderId: MutableState<CoreFlowTrace?>,
    // The current order and desk.
    activeOrderId: MutableState<Long?>,
    pendingOrderId: MutableState<Long?>,
    workflowStage: OrderWorkflowStage,
    requestedWorkflowStage: MutableState<OrderWorkflowStage>,
    workflowRunner: (Long, String, OrderWorkflowStage) -> Unit,
    // The page title (table name or take number).
    selectedTakeNo: MutableState<String>,
    orderPageState: MutableState<OrderPageUiState>,
    retrieveOrderIdSource: MutableState<Boolean>,
    retrievePaymentOrder: MutableState<Boolean>,
    orderPageOpenDeskInfo: MutableState<StartOrderOpenDeskInfoUiState>,
    startOrderPageState: MutableState<StartOrderPageUiState>,
    // The order and stage still to be loaded and applied.
    retrieveOrderIdState: MutableState<Long?>,
    splitSelectedOrder: MutableState<OrderWorkflowStage?>,
    workflowBusy: State<Boolean>,
    splitItems: MutableState<Long?>,
    activeOrderVersion: MutableState<Long?>,
    paymentOrderVersion: MutableState<Int>,
    shouldUseSplitProduct: MutableState<Int>,
    initialSplitSource: MutableState<Int>,
    onOrderChanged: (StartOrderOpenDeskInfoUiState) -> Unit,
    deferredRefreshOrderId: MutableState<Long?>,
    deferredRefreshSource: MutableState<Long?>,
    deferredRefreshPage: MutableState<String?>,
    openDeskEditing: MutableState<Boolean>,
    context: Context,
    isLargeScreen: Boolean,
    settlementWorkflow: OrderWorkflowUiState,
    settlementReady: State<StartOrderOpenDeskInfoUiState>,
    selectedDiningType: StartOrderDiningType?,
    localOrderNeedConfirm: MutableState<Boolean>,
    remoteOrderNeedConfirm: MutableState<String?>,
    homePrecheckLoadingState: MutableState<Int>,
    pendingOrderReturnDialog: MutableState<Int>,
    checkoutEnabled: State<OrderWorkflowUiState>,
    checkoutOrderId: MutableState<Long>,
    boundPaymentOrderId: MutableState<Long?>,
    checkedPaymentOrderId: MutableState<Long?>,
    orderRefreshTrigger: MutableState<Int>,
    onOpenDeskInfoChange: (StartOrderOpenDeskInfoUiState) -> Unit,
    orderTopBarController: OrderTopBarController,
    onGoodsAction: (Long, String) -> Unit,
    splitTabsState: MutableState<List<OrderSplitTabUiState>>,
    refreshRequested: MutableState<Boolean>,
    retrieveDialogVisible: MutableState<Boolean>,
    splitModeState: MutableState<Boolean>,
    orderRefreshVersion: MutableState<Int>,
    lastSavedLocalOrderId: MutableState<Int>,
    requestedReturnOrderId: MutableState<Int>,
) {
    // pendingLoadOrderIdState feeds workflowBusy, so every action in OrderPageScreen is disabled
    // while an order load is still pending.
    val actionsEnabled = !workflowBusy.value
    val currentTakeNo = selectedTakeNo.value
    // The host passes currentDeskIdState as pendingOrderId, so this value is the desk id even
    // though OrderPageScreen receives it in its currentOrderId slot.
    val currentOrderId = pendingOrderId.value
    // In split mode the live state is read at this point; otherwise the value the host read during
    // composition is used. Both come from the same host orderPageState.
    val resolvedPage = if (splitModeState.value) orderPageState.value else orderPage
    // Built from the pending load order id and the current order id. While a load is pending the
    // first argument is non-null.
    val addDishTargetOrderId = resolveAddDishSessionTargetOrderId(
        retrieveOrderIdState.value,
        activeOrderId.value
    )
    // Chooses the start page by the same split-mode rule as resolvedPage.
    val resolvedStartOrderPage = if (splitModeState.value) startOrderPageState.value else startOrderPage
    val splitTabs = splitTabsState.value
    // selectedOrder receives the host's add-dish order id, so this is true only while an add-dish
    // request is outstanding.
    val viewPaymentOrderBound = selectedOrder.value != null

    // Every workflow callback passes the same list of state holders. They differ only in order id,
    // target stage, source tag and optional page. Submitting a page for order 42 requests stage
    // INIT tagged "submit_order".
    val submitOrder: (Long?, OrderPageUiState) -> Unit = { orderInfoId, orderPageUiState ->
        requestWorkflowAfterOrderSnapshot(
            workflowStage, workflowRunner, onOrderChanged,
            selectedOrder, pendingOrder, paymentOrderId, loading, lastError, pendingCheckoutOrderId,
            activeOrderId, pendingOrderId, requestedWorkflowStage, selectedTakeNo, orderPageState,
            retrieveOrderIdSource, retrievePaymentOrder, orderPageOpenDeskInfo, startOrderPageState,
            retrieveOrderIdState, splitSelectedOrder, workflowBusy, splitItems, activeOrderVersion,
            paymentOrderVersion, shouldUseSplitProduct, initialSplitSource, orderRefreshVersion,
            orderInfoId, OrderWorkflowStage.INIT, "submit_order", orderPageUiState
        )
    }

    // Retrieving a held order first clears the deferred split target and marks desk info as not
    // being saved. It then takes the order's take number, falling back to its order number, and
    // skips blank values. With takeNo "" and orderSn "S1" the title becomes "S1". If both are
    // blank the title is kept. requireNotNull throws IllegalArgumentException when the entity has
    // no id.
    val retrievedOrder: (OrderInfoEntity) -> Unit = { orderInfo ->
        deferredRefreshOrderId.value = null
        deferredRefreshSource.value = null
        deferredRefreshPage.value = null
        openDeskEditing.value = false
        val takeNo = orderInfo.takeNo?.takeUnless { it.isBlank() }
            ?: orderInfo.orderSn?.takeUnless { it.isBlank() }
        if (takeNo != null) {
            // The title is written before the workflow request, so the request sees the new title
            // in selectedTakeNo.
            selectedTakeNo.value = takeNo
        }
        requestWorkflowAfterOrderSnapshot(
            workflowStage, workflowRunner, onOrderChanged,
            selectedOrder, pendingOrder, paymentOrderId, loading, lastError, pendingCheckoutOrderId,
            activeOrderId, pendingOrderId, requestedWorkflowStage, selectedTakeNo, orderPageState,
            retrieveOrderIdSource, retrievePaymentOrder, orderPageOpenDeskInfo, startOrderPageState,
            retrieveOrderIdState, splitSelectedOrder, workflowBusy, splitItems, activeOrderVersion,
            paymentOrderVersion, shouldUseSplitProduct, initialSplitSource, orderRefreshVersion,
            requireNotNull(orderInfo.id), orderInfo.toRetrievedOrderWorkflowStage(), "retrieve_held_order"
        )
    }

    // Behaves the same as submitOrder: stage INIT with the page to save. Only the "append_items"
    // tag differs.
    val appendItems: (Long?, OrderPageUiState) -> Unit = { orderInfoId, orderPageUiState ->
        requestWorkflowAfterOrderSnapshot(
            workflowStage, workflowRunner, onOrderChanged,
            selectedOrder, pendingOrder, paymentOrderId, loading, lastError, pendingCheckoutOrderId,
            activeOrderId, pendingOrderId, requestedWorkflowStage, selectedTakeNo, orderPageState,
            retrieveOrderIdSource, retrievePaymentOrder, orderPageOpenDeskInfo, startOrderPageState,
            retrieveOrderIdState, splitSelectedOrder, workflowBusy, splitItems, activeOrderVersion,
            paymentOrderVersion, shouldUseSplitProduct, initialSplitSource, orderRefreshVersion,
            orderInfoId, OrderWorkflowStage.INIT, "append_items", orderPageUiState
        )
    }

    // Unlike submitOrder, a settle request is dropped rather than queued while a load is pending.
    // busy is read when the call runs, not at composition.
    val submitAndSettle: (Long?, OrderPageUiState) -> Unit = { orderInfoId, orderPageUiState ->
        if (!workflowBusy.value) {
            requestWorkflowAfterOrderSnapshot(
                workflowStage, workflowRunner, onOrderChanged,
                selectedOrder, pendingOrder, paymentOrderId, loading, lastError, pendingCheckoutOrderId,
                activeOrderId, pendingOrderId, requestedWorkflowStage, selectedTakeNo, orderPageState,
                retrieveOrderIdSource, retrievePaymentOrder, orderPageOpenDeskInfo, startOrderPageState,
                retrieveOrderIdState, splitSelectedOrder, workflowBusy, splitItems, activeOrderVersion,
                paymentOrderVersion, shouldUseSplitProduct, initialSplitSource, orderRefreshVersion,
                orderInfoId, OrderWorkflowStage.CHECKOUT, "submit_and_settle", orderPageUiState
            )
        }
    }

    // This callback is handed to OrderPageScreen as the settle-meal action, but it calls
    // handleAddDishClick. It passes the add-dish request states, the revision counters and the
    // transition start time.
    val settleMeal: () -> Unit = {
        handleAddDishClick(
            context, isLargeScreen, settlementWorkflow, workflowStage, selectedDiningType,
            activeOrderId, selectedOrder, pendingOrderId, selectedTakeNo, settlementReady, lastError,
            startOrderPageState, localOrderNeedConfirm, remoteOrderNeedConfirm, lastSavedLocalOrderId,
            homePrecheckLoadingState, requestedReturnOrderId, pendingOrderReturnDialog, pendingOrder,
            paymentOrderId, loading, checkoutEnabled, retrieveOrderIdState, splitSelectedOrder,
            checkoutOrderId, requestedWorkflowStage
        )
    }

    // Delegates to handleSettleClick, passing the busy flag, so the busy check lives there.
    val checkout: () -> Unit = {
        handleSettleClick(
            workflow, workflowStage, workflowBusy, pendingOrderId, activeOrderId,
            retrieveOrderIdState, splitSelectedOrder, checkoutOrderId, requestedWorkflowStage
        )
    }

    // Both payment callbacks request CHECKOUT without a page snapshot. Their only difference is
    // the source tag.
    val handlePaymentReturnToSettlement: (Long) -> Unit = { orderInfoId ->
        requestWorkflowAfterOrderSnapshot(
            workflowStage, workflowRunner, onOrderChanged,
            selectedOrder, pendingOrder, paymentOrderId, loading, lastError, pendingCheckoutOrderId,
            activeOrderId, pendingOrderId, requestedWorkflowStage, selectedTakeNo, orderPageState,
            retrieveOrderIdSource, retrievePaymentOrder, orderPageOpenDeskInfo, startOrderPageState,
            retrieveOrderIdState, splitSelectedOrder, workflowBusy, splitItems, activeOrderVersion,
            paymentOrderVersion, shouldUseSplitProduct, initialSplitSource, orderRefreshVersion,
            orderInfoId, OrderWorkflowStage.CHECKOUT, "payment_returned_to_settlement"
        )
    }

    val handlePaymentCompleted: (Long) -> Unit = { orderInfoId ->
        requestWorkflowAfterOrderSnapshot(
            workflowStage, workflowRunner, onOrderChanged,
            selectedOrder, pendingOrder, paymentOrderId, loading, lastError, pendingCheckoutOrderId,
            activeOrderId, pendingOrderId, requestedWorkflowStage, selectedTakeNo, orderPageState,
            retrieveOrderIdSource, retrievePaymentOrder, orderPageOpenDeskInfo, startOrderPageState,
            retrieveOrderIdState, splitSelectedOrder, workflowBusy, splitItems, activeOrderVersion,
            paymentOrderVersion, shouldUseSplitProduct, initialSplitSource, orderRefreshVersion,
            orderInfoId, OrderWorkflowStage.CHECKOUT, "payment_completed"
        )
    }

    // Checking an order binds it. Unchecking clears the binding only if that same order is bound.
    // With 7 bound, unchecking 5 leaves 7 bound.
    val onPaymentOrderBind: (Long, Boolean) -> Unit = { orderInfoId, checked ->
        if (checked) {
            boundPaymentOrderId.value = orderInfoId
        } else if (boundPaymentOrderId.value == orderInfoId) {
            boundPaymentOrderId.value = null
        }
    }

    // Follows the same rule as onPaymentOrderBind. Unchecking the order that is currently active
    // also records it as the deferred refresh target and bumps orderRefreshTrigger.
    val onPaymentCheckChange: (Long, Boolean) -> Unit = { orderInfoId, checked ->
        if (checked) {
            checkedPaymentOrderId.value = orderInfoId
        } else if (checkedPaymentOrderId.value == orderInfoId) {
            checkedPaymentOrderId.value = null
            // A refresh is scheduled only for the active order. Unchecking any other order changes
            // only the checked id.
            if (activeOrderId.value == orderInfoId) {
                deferredRefreshOrderId.value = orderInfoId
                orderRefreshTrigger.value = orderRefreshTrigger.value + 1
            }
        }
    }

    // An order-changed event applies only when no order is active yet or the event is for the
    // active order; events for other orders are ignored. Bumping orderRefreshVersion is a key of
    // the host load effect, so the order is reloaded.
    val handleOrderChanged: (Long) -> Unit = { orderInfoId ->
        val current = activeOrderId.value
        if (current == null || current == orderInfoId) {
            activeOrderId.value = orderInfoId
            orderRefreshVersion.value = orderRefreshVersion.value + 1
            CoreLogger.perf(
                "RefreshTrace",
                "order_module_local_event type=order_changed orderId=$orderInfoId refreshVersion=${orderRefreshVersion.value}"
            )
        }
    }

    // A remark edit for an order is handed to handleRemarkChanged with the page, desk info and
    // start page states, plus the snapshot callback the host passes as onOrderChanged.
    val goodsChanged: (Long, String) -> Unit = { orderInfoId, text ->
        handleRemarkChanged(
            onOrderChanged, activeOrderId, orderPageState, orderPageOpenDeskInfo,
            startOrderPageState, orderInfoId, text
        )
    }

    // Patches the remark of the matching dish and settlement item locally instead of reloading the order.
    val patchGoodsRemark: (Long, String) -> Unit = { itemId, remark ->
        val current = orderPageState.value
        val dishes = orderPageState.value.dishes
        val updatedDishes = dishes.map { dishUiState ->
            if (dishUiState.itemId == itemId || dishUiState.packageItemId == itemId) {
                // A blank remark is treated as no remark. The remark text becomes empty, its
                // resource becomes null and its argument becomes null, so no empty note line is
                // shown.
                val note = remark.takeUnless { it.isBlank() }
                // The literal text and `print_note_format` are set together, so a note text
                // always has a matching resource.
                dishUiState.copy(
                    remarkText = if (note == null) "" else "\u5907\u6ce8\uff1a{0}",
                    remarkTextResId = if (note != null) com.selvero.xyxpos.core.R.string.print_note_format else null,
                    remarkTextArgument = note,
                )
            } else {
                // Dishes that do not match are kept as the same instances.
                dishUiState
            }
        }
        val patchedPage = current.withUpdatedDishPresentation(updatedDishes)
        val updatedItems = orderPageState.value.settlementItems.map { item ->
            if (item.id == itemId) {
                // Settlement items match only on their own id, not on packageItemId. A blank
                // remark is stored as null, the same rule used for the dish note.
                item.copy(
                    remark = remark.takeUnless { it.isBlank() },
                )
            } else {
                item
            }
        }
        orderPageState.value = patchedPage.copy(
            settlementItems = updatedItems
        )
        CoreLogger.perf(
            "RefreshTrace",
            "order_module_local_event type=goods_remark itemId=$itemId mode=state_patch"
        )
    }

    // Uses the same active-order guard as handleOrderChanged but patches state without a reload.
    // The count is clamped to at least 1, so 0 or -3 becomes 1.
    val editDiners: (Long, Int) -> Unit = { orderInfoId, diners ->
        val current = activeOrderId.value
        if (current == null || current == orderInfoId) {
            activeOrderId.value = orderInfoId
            val dinerNumber = diners.coerceAtLeast(1)
            orderPageState.value = orderPageState.value.copy(
                settlementDinerCount = dinerNumber
            )

            // Desk info keeps the count as text, so a count of 4 is stored as "4".
            val updatedDeskInfo = orderPageOpenDeskInfo.value.copy(
                guestCountText = dinerNumber.toString()
            )
            orderPageOpenDeskInfo.value = updatedDeskInfo
            // The start page receives the new desk info with the authoritative flag true, which
            // keeps the page count, desk info and start page in agreement.
            startOrderPageState.value = startOrderPageState.value.withOpenDeskInfo(updatedDeskInfo, true)

            CoreLogger.perf(
                "RefreshTrace",
                "order_module_local_event type=diner_number orderId=$orderInfoId diner=$dinerNumber mode=state_patch"
            )
        }
    }

    // Saving open-desk info passes the host callback, the saving flag, both page states and the
    // top bar controller to handleOpenDeskInfoSaved.
    val openDeskChange: (StartOrderOpenDeskInfoUiState) -> Unit = { openDesk ->
        handleOpenDeskInfoSaved(
            onOpenDeskInfoChange, openDeskEditing, orderPageOpenDeskInfo, startOrderPageState,
            orderTopBarController, openDesk
        )
    }

    // Passes the add-dish request states, the pending load states, the desk id, the title and the
    // refresh version to handleTableTransfer. The host's onGoodsAction renames the title and
    // reports the new desk name.
    val goodsAction: (Long, String) -> Unit = { orderInfoId, text ->
        handleTableTransfer(
            onGoodsAction, selectedOrder, pendingOrder, paymentOrderId, loading, lastError,
            retrieveOrderIdState, splitSelectedOrder, pendingOrderId, selectedTakeNo,
            orderRefreshVersion, orderInfoId, text
        )
    }

    // Selecting a split tab passes the deferred split target and splitTabsState to
    // handleOrderSelected, along with the load and refresh states.
    val orderSelected: (Long) -> Unit = { orderInfoId ->
        handleOrderSelected(
            workflowStage, activeOrderId, selectedOrder, pendingOrder, paymentOrderId, loading,
            lastError, retrieveOrderIdState, splitSelectedOrder, deferredRefreshOrderId,
            deferredRefreshSource, deferredRefreshPage, splitTabsState, orderRefreshVersion, orderInfoId
        )
    }

    // Raises the flag and bumps the refresh version so the order is reloaded.
    val requestRefresh: () -> Unit = {
        refreshRequested.value = true
        orderRefreshVersion.value = orderRefreshVersion.value + 1
    }

    val setRetrieveDialogVisible: (Boolean) -> Unit = { visible ->
        retrieveDialogVisible.value = visible
    }

    // Arguments are positional, so their order must match the OrderPageScreen parameter list. The
    // slot after checkout is always passed null.
    OrderPageScreen(
        workflow,
        actionsEnabled,
        currentTakeNo,
        currentOrderId,
        title,
        submitOrder,
        retrievedOrder,
        appendItems,
        submitAndSettle,
        settleMeal,
        viewPaymentOrderBound,
        checkout,
        null,
        handlePaymentReturnToSettlement,
        handlePaymentCompleted,
        onPaymentOrderBind,
        onPaymentCheckChange,
        handleOrderChanged,
        goodsChanged,
        patchGoodsRemark,
        editDiners,
        openDeskChange,
        goodsAction,
        resolvedPage,
        addDishTargetOrderId,
        resolvedStartOrderPage,
        splitTabs,
        orderSelected,
        orderTopBarController,
        requestRefresh,
        setRetrieveDialogVisible,
    )
}

/**
 * 订单模块宿主：由容器页传入路由参数，建立页面状态并读取开单页与订单页数据，交给
 * [OrderModuleHostScreenContent]。阶段或订单变化通过回调同步回容器（标题、开台信息）。
 */
@Composable
fun OrderModuleHostScreen(
    tableName: String,
    deskId: Long?,
    orderId: Long?,
    relatedOrderIds: List<Long>,
    openDeskInfo: StartOrderOpenDeskInfoUiState,
    openDeskSnapshotAuthoritative: Boolean,
    confirmedOpenDeskPage: ConfirmedOpenDeskPageSnapshot?,
    initialDiningType: StartOrderDiningType?,
    topBarSearchKeyword: String,
    initialWorkflowStage: OrderWorkflowStage?,
    pageModule: OrderPageModule,
    topBarController: OrderTopBarController,
    onTableNameChanged: (Long, String) -> Unit,
    onOrderTitleChanged: (Long, String, OrderWorkflowStage) -> Unit,
    onOpenDeskInfoChanged: (StartOrderOpenDeskInfoUiState) -> Unit,
    onOpenDeskInfoSnapshotChanged: (StartOrderOpenDeskInfoUiState) -> Unit,
    onExitCurrentRoute: () -> Unit,
) {
    // Context is taken from the composition and passed down for the add-dish callbacks.
    val context = LocalContext.current
    // Any window that is not portrait counts as large.
    val isLargeScreen = !isPortraitWindow()
    // A route without an order starts at opening the desk; an add-dish route starts in add-dish.
    val workflowStageState = remember {
        // A non-null initialWorkflowStage overrides the route rules. Without it, orderId null
        // gives OPEN_DESK, an order on the add-dish module gives ADD_DISH, and any other order
        // gives INIT.
        mutableStateOf(
            initialWorkflowStage ?: when {
                orderId == null -> OrderWorkflowStage.OPEN_DESK
                pageModule == OrderPageModule.ADD_DISH -> OrderWorkflowStage.ADD_DISH
                else -> OrderWorkflowStage.INIT
            }
        )
    }
    // Seeded once from the route table name. Later changes come from onGoodsAction or workflow
    // requests, not from tableName.
    val titleState = remember { mutableStateOf(tableName) }
    // remember has no keys, so a later orderId argument does not replace this state. When there is
    // no cache hit the page starts empty and is filled by the load effect.
    val orderPageState = remember { mutableStateOf(OrderPageRuntimeCache.peekOrderPage(orderId) ?: OrderRuntimeData.emptyOrderPageUiState()) }
    // A confirmed open-desk snapshot takes precedence over the route's desk info.
    val orderPageOpenDeskInfo = remember { mutableStateOf(confirmedOpenDeskPage?.info ?: openDeskInfo) }
    val startOrderPageState = remember {
        // The cached start page is looked up by table name. The desk info is applied with the
        // route's authoritative flag, and a route dining type replaces the cached selection.
        val page = OrderPageRuntimeCache.peekStartPage(tableName) ?: OrderRuntimeData.emptyStartOrderPageUiState(tableName)
        mutableStateOf(
            page.withOpenDeskInfo(orderPageOpenDeskInfo.value, openDeskSnapshotAuthoritative)
                .let { loaded -> initialDiningType?.let { loaded.copy(selectedDiningType = it) } ?: loaded }
        )
    }
    // The current order and desk.
    val currentOrderIdState = remember { mutableStateOf(orderId) }
    // The desk id is only read by the load effect, which uses it when no order id is known.
    val currentDeskIdState = remember { mutableStateOf(deskId) }
    // A pending add-dish request (order, desk, page key, shop, when it was recorded).
    val addDishOrderIdState = remember { mutableStateOf<Long?>(null) }
    val addDishDeskIdState = remember { mutableStateOf<Long?>(null) }
    val addDishPageKeyState = remember { mutableStateOf("") }
    val addDishShopIdState = remember { mutableStateOf<Long?>(null) }
    val addDishRequestedAtState = remember { mutableStateOf<Long?>(null) }
    // Starts empty and is passed into the content as pendingCheckoutOrderId.
    val flowTraceState = remember { mutableStateOf<CoreFlowTrace?>(null) }
    // Whether the order content and the page have been filled from a committed order snapshot.
    val orderContentReadyState = remember { mutableStateOf(orderPageState.value.orderId != null) }
    // A cached page that already has an order id counts as ready without waiting for a load.
    val orderPageReadyState = remember { mutableStateOf(orderPageState.value.orderId != null) }
    // The order and stage still to be loaded; a set order id means a load is in flight.
    val pendingLoadOrderIdState = remember { mutableStateOf(orderId) }
    val pendingLoadStageState = remember { mutableStateOf<OrderWorkflowStage?>(null) }
    // The route's orderId seeds the pending load, so a route with an order starts out busy until
    // the first load commits.
    val workflowBusy = remember { derivedStateOf { pendingLoadOrderIdState.value != null } }
    // Both committed ids are written only by the load effect, and only when the loaded page has an
    // order id.
    val committedOrderIdState = remember { mutableStateOf<Long?>(null) }
    val committedDeskIdState = remember { mutableStateOf<Long?>(null) }
    val selectedDishIndexState = remember { mutableStateOf(-1) }
    // The selected dish and batch indexes start at -1 and are handed to the content under other
    // parameter names.
    val selectedBatchIndexState = remember { mutableStateOf(-1) }
    val committedSnapshotCountState = remember { mutableStateOf(0) }
    // Each increment is a key of the load effect and triggers a reload of the current order.
    val orderRefreshVersion = remember { mutableStateOf(0) }
    // Passed to the content as checkoutOrderId and to validateAndTransitionToAddDish.
    val transitionStartedAtState = remember { mutableStateOf(0L) }
    // These add-dish start markers are passed into the content as localOrderNeedConfirm and
    // remoteOrderNeedConfirm.
    val addDishPageStartedState = remember { mutableStateOf(false) }
    val startedPageKeyState = remember { mutableStateOf<String?>(null) }
    val orderPageRevisionState = remember { mutableStateOf(0) }
    // The started revisions record the page revision an add-dish page was built from, for
    // comparison with the current counters.
    val startedOrderPageRevisionState = remember { mutableStateOf(0) }
    val openDeskInfoRevisionState = remember { mutableStateOf(0) }
    val startedOpenDeskInfoRevisionState = remember { mutableStateOf(0) }
    // The deferred split target (order, desk, table name) is cleared when a held order is
    // retrieved and set when a checked payment order is unchecked.
    val pendingSplitOrderIdState = remember { mutableStateOf<Long?>(null) }
    val pendingSplitDeskIdState = remember { mutableStateOf<Long?>(null) }
    val pendingSplitTableNameState = remember { mutableStateOf<String?>(null) }
    val openDeskInfoSavedState = remember { mutableStateOf(false) }
    // Replaced by the load effect on each commit with tabs built from the loaded order's related
    // orders.
    val splitTabsState = remember { mutableStateOf(emptyList<OrderSplitTabUiState>()) }
    // Recomputed on every composition and passed as a value. The derived state below gives
    // callbacks the latest stage when they run later.
    val workflow = OrderWorkflowUiState.fromStage(workflowStageState.value, orderPageState.value.lifecycleStatus)
    val workflowUiState = remember { derivedStateOf { OrderWorkflowUiState.fromStage(workflowStageState.value, orderPageState.value.lifecycleStatus) } }
    // Exposes the desk info as State, so add-dish handling reads the current value at click time.
    val openDeskInfoForAddDish = remember { derivedStateOf { orderPageOpenDeskInfo.value } }

    // Revisions are counted so that an add-dish page built from an older page or desk info can be
    // told apart.
    CoreLaunchedEffect(orderPageState.value) { orderPageRevisionState.value += 1 }
    // Counts desk info values the same way page values are counted above.
    CoreLaunchedEffect(orderPageOpenDeskInfo.value) { openDeskInfoRevisionState.value += 1 }

    // Loads the requested order (or the desk's order) and applies it with the requested stage.
    CoreLaunchedEffect(pendingLoadOrderIdState.value, orderRefreshVersion.value) {
        // A pending load id takes priority over the current order. With neither, the page is
        // loaded by desk id. Route order 42 loads 42, while a later refresh with nothing pending
        // loads currentOrderIdState.
        val targetOrderId = pendingLoadOrderIdState.value ?: currentOrderIdState.value
        val loaded = if (targetOrderId != null) {
            OrderPageStateFactory.loadOrderPageStateByOrderId(targetOrderId)
        } else {
            OrderPageStateFactory.loadOrderPageState(currentDeskIdState.value)
        }
        val loadedStart = OrderPageStateFactory.loadStartOrderPageState(titleState.value)
        // An empty load, such as a desk without an order, keeps the desk info already on screen.
        val loadedOpenDeskInfo = if (loaded.orderId != null) loaded.toOrderOpenDeskInfo() else orderPageOpenDeskInfo.value
        // A stage requested with the load wins. Otherwise the stage already shown is resolved
        // again against the loaded lifecycle.
        val requestedStage = pendingLoadStageState.value ?: workflowStageState.value
        // The orders split from the same table order become the split tabs.
        val splitOrders = loaded.orderId?.let { OrderUtil.loadRelatedOrders(it) }.orEmpty()
        // All writes are applied together when the snapshot block exits. Readers never see the new
        // page paired with old tabs or desk info, and busy clears only once the new page is in
        // place.
        Snapshot.withMutableSnapshot {
            // Tabs hold the related order ids, with nulls dropped, and mark the loaded order. An
            // empty load gives an empty related list.
            splitTabsState.value = OrderSplitTabUiStateFactory.create(splitOrders.mapNotNull { it.id }, loaded.orderId)
            orderPageState.value = loaded
            orderPageOpenDeskInfo.value = loadedOpenDeskInfo
            startOrderPageState.value = loadedStart.withOpenDeskInfo(loadedOpenDeskInfo, loaded.orderId != null)
            orderContentReadyState.value = loaded.orderId != null
            // The page counts as ready even after an empty load, while content readiness needs an
            // order id.
            orderPageReadyState.value = true
            // Ids, committed ids and stage change only when an order was loaded, so an empty load
            // leaves the current order and stage as they were.
            if (loaded.orderId != null) {
                currentOrderIdState.value = loaded.orderId
                committedOrderIdState.value = loaded.orderId
                committedDeskIdState.value = currentDeskIdState.value
                // A freshly opened desk has no order yet and stays on opening the desk.
                workflowStageState.value = OrderWorkflowStageResolver.resolve(requestedStage, loaded.lifecycleStatus)
            }
            // Clearing the pending id ends busy. Clearing the pending stage stops a later refresh
            // from reusing it.
            pendingLoadOrderIdState.value = null
            pendingLoadStageState.value = null
        }
        // The title callback runs after the commit, so it receives the stage resolved above rather
        // than the requested one.
        loaded.orderId?.let { loadedOrderId ->
            onOrderTitleChanged(loadedOrderId, titleState.value, workflowStageState.value)
        }
    }

    // A pending add-dish request (the start page was not cached) loads the start page, then
    // re-checks the order before switching to add-dish.
    CoreLaunchedEffect(addDishOrderIdState.value) {
        // Clearing the request id also changes this key, but the early return makes that run do
        // nothing.
        val requestedOrderId = addDishOrderIdState.value ?: return@CoreLaunchedEffect
        val loadedStart = OrderPageStateFactory.loadStartOrderPageState(titleState.value)
        // The freshly loaded start page gets the current desk info as authoritative, and the route
        // dining type again replaces the loaded selection.
        startOrderPageState.value = loadedStart
            .withOpenDeskInfo(orderPageOpenDeskInfo.value, true)
            .let { loaded -> initialDiningType?.let { loaded.copy(selectedDiningType = it) } ?: loaded }
        // The stage is passed once as a value and once as the state holder, next to the request
        // and load states. The source tag "add_dish_button_loaded" marks this deferred path.
        validateAndTransitionToAddDish(
            context,
            addDishOrderIdState,
            addDishDeskIdState,
            currentDeskIdState,
            addDishPageKeyState,
            titleState,
            addDishShopIdState,
            workflowStageState.value,
            currentOrderIdState,
            workflowUiState,
            addDishRequestedAtState,
            pendingLoadOrderIdState,
            pendingLoadStageState,
            transitionStartedAtState,
            workflowStageState,
            requestedOrderId,
            "add_dish_button_loaded"
        )
    }

    // The content's parameter names differ from the host names, so trace values through this
    // mapping. For example, selectedOrder is the add-dish order id, retrieveOrderIdState is the
    // pending load id, and lastError is the add-dish request time.
    OrderModuleHostScreenContent(
        orderPage = orderPageState.value,
        startOrderPage = startOrderPageState.value,
        workflow = workflow,
        title = titleState.value,
        selectedOrder = addDishOrderIdState,
        pendingOrder = addDishDeskIdState,
        paymentOrderId = addDishPageKeyState,
        loading = addDishShopIdState,
        lastError = addDishRequestedAtState,
        pendingCheckoutOrderId = flowTraceState,
        activeOrderId = currentOrderIdState,
        pendingOrderId = currentDeskIdState,
        workflowStage = workflowStageState.value,
        requestedWorkflowStage = workflowStageState,
        workflowRunner = { runOrderId, runTitle, stage ->
            CoreLogger.perf("OrderWorkflowTrace", "order_module_workflow stage=$stage orderId=$runOrderId")
            onOrderTitleChanged(runOrderId, runTitle, stage)
        },
        selectedTakeNo = titleState,
        orderPageState = orderPageState,
        retrieveOrderIdSource = orderContentReadyState,
        retrievePaymentOrder = orderPageReadyState,
        orderPageOpenDeskInfo = orderPageOpenDeskInfo,
        startOrderPageState = startOrderPageState,
        retrieveOrderIdState = pendingLoadOrderIdState,
        splitSelectedOrder = pendingLoadStageState,
        workflowBusy = workflowBusy,
        splitItems = committedOrderIdState,
        activeOrderVersion = committedDeskIdState,
        paymentOrderVersion = selectedDishIndexState,
        shouldUseSplitProduct = selectedBatchIndexState,
        initialSplitSource = committedSnapshotCountState,
        onOrderChanged = onOpenDeskInfoSnapshotChanged,
        deferredRefreshOrderId = pendingSplitOrderIdState,
        deferredRefreshSource = pendingSplitDeskIdState,
        deferredRefreshPage = pendingSplitTableNameState,
        openDeskEditing = openDeskInfoSavedState,
        context = context,
        isLargeScreen = isLargeScreen,
        settlementWorkflow = workflow,
        settlementReady = openDeskInfoForAddDish,
        selectedDiningType = topBarController.selectedDiningType,
        localOrderNeedConfirm = addDishPageStartedState,
        remoteOrderNeedConfirm = startedPageKeyState,
        homePrecheckLoadingState = startedOrderPageRevisionState,
        pendingOrderReturnDialog = startedOpenDeskInfoRevisionState,
        checkoutEnabled = workflowUiState,
        checkoutOrderId = transitionStartedAtState,
        boundPaymentOrderId = remember { mutableStateOf(null) },
        checkedPaymentOrderId = remember { mutableStateOf(null) },
        orderRefreshTrigger = remember { mutableStateOf(0) },
        onOpenDeskInfoChange = onOpenDeskInfoChanged,
        orderTopBarController = topBarController,
        onGoodsAction = { changedDeskId, changedTableName ->
            titleState.value = changedTableName
            onTableNameChanged(changedDeskId, changedTableName)
        },
        splitTabsState = splitTabsState,
        refreshRequested = remember { mutableStateOf(false) },
        retrieveDialogVisible = remember { mutableStateOf(false) },
        splitModeState = remember { mutableStateOf(false) },
        orderRefreshVersion = orderRefreshVersion,
        lastSavedLocalOrderId = orderPageRevisionState,
        requestedReturnOrderId = openDeskInfoRevisionState,
    )
}
