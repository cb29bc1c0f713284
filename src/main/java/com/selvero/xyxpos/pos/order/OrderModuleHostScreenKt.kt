package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.pos.bean.order.OrderPageUiState
import com.selvero.xyxpos.pos.bean.order.OrderSplitTabUiState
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
    selectedOrder: MutableState<OrderInfoEntity?>,
    pendingOrder: MutableState<OrderInfoEntity?>,
    paymentOrderId: MutableState<Long?>,
    loading: MutableState<Boolean>,
    lastError: MutableState<String?>,
    pendingCheckoutOrderId: MutableState<Long?>,
    activeOrderId: MutableState<Long?>,
    pendingOrderId: MutableState<Long?>,
    workflowStage: OrderWorkflowStage,
    requestedWorkflowStage: MutableState<OrderWorkflowStage?>,
    workflowRunner: (OrderWorkflowStage, Long, String) -> Unit,
    selectedTakeNo: MutableState<String?>,
    orderPageState: MutableState<OrderPageUiState>,
    retrieveOrderIdSource: MutableState<String?>,
    retrievePaymentOrder: MutableState<OrderInfoEntity?>,
    orderPageOpenDeskInfo: MutableState<StartOrderOpenDeskInfoUiState>,
    startOrderPageState: MutableState<StartOrderPageUiState>,
    retrieveOrderIdState: MutableState<Long?>,
    splitSelectedOrder: MutableState<OrderInfoEntity?>,
    workflowBusy: State<Boolean>,
    splitItems: MutableState<List<OrderGoodsItemEntity>>,
    activeOrderVersion: MutableState<Long?>,
    paymentOrderVersion: MutableState<Long?>,
    shouldUseSplitProduct: MutableState<Boolean>,
    initialSplitSource: MutableState<OrderInfoEntity?>,
    onOrderChanged: (OrderInfoEntity) -> Unit,
    deferredRefreshOrderId: MutableState<Long?>,
    deferredRefreshSource: MutableState<String?>,
    deferredRefreshPage: MutableState<OrderPageUiState?>,
    openDeskEditing: MutableState<Boolean>,
    context: Context,
    isLargeScreen: Boolean,
    settlementWorkflow: OrderWorkflowUiState,
    settlementReady: State<Boolean>,
    selectedDiningType: StartOrderDiningType?,
    localOrderNeedConfirm: MutableState<Boolean>,
    remoteOrderNeedConfirm: MutableState<Boolean>,
    homePrecheckLoadingState: MutableState<Boolean>,
    pendingOrderReturnDialog: MutableState<Boolean>,
    checkoutEnabled: State<Boolean>,
    checkoutOrderId: MutableState<Long?>,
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
    lastSavedLocalOrderId: MutableState<Long?>,
    requestedReturnOrderId: MutableState<Long?>,
) {
    // Every action is disabled while a workflow run is in progress; `submitAndSettle` also
    // rechecks `workflowBusy` itself when it is invoked.
    val actionsEnabled = !workflowBusy.value
    val currentTakeNo = selectedTakeNo.value
    val currentOrderId = pendingOrderId.value
    // In split mode the page comes from the locally held `orderPageState` rather than the
    // `orderPage` argument, so split-specific edits are what get shown.
    val resolvedPage = if (splitModeState.value) orderPageState.value else orderPage
    val addDishTargetOrderId = resolveAddDishSessionTargetOrderId(
        retrieveOrderIdState.value,
        activeOrderId.value
    )
    // Follows the same split-mode rule as `resolvedPage`, so both pages always come from the same
    // source.
    val resolvedStartOrderPage = if (splitModeState.value) startOrderPageState.value else startOrderPage
    val splitTabs = splitTabsState.value
    val viewPaymentOrderBound = selectedOrder.value != null

    // Every order-mutating callback below goes through `requestWorkflowAfterOrderSnapshot`. Only
    // the target stage and the source tag differ, and that tag identifies the trigger.
    val submitOrder: (Long, OrderPageUiState) -> Unit = { orderInfoId, orderPageUiState ->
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

    // Retrieving a held order drops any pending deferred refresh and leaves open-desk editing
    // first. This keeps stale refresh data or an in-progress desk edit from being applied to the
    // newly retrieved order.
    val retrievedOrder: (OrderInfoEntity) -> Unit = { orderInfo ->
        deferredRefreshOrderId.value = null
        deferredRefreshSource.value = null
        deferredRefreshPage.value = null
        openDeskEditing.value = false
        val takeNo = orderInfo.takeNo?.takeUnless { it.isBlank() }
            ?: orderInfo.orderSn?.takeUnless { it.isBlank() }
        if (takeNo != null) {
            // A blank `takeNo` falls back to `orderSn`. If both are null or blank, the previous
            // `selectedTakeNo` is kept rather than cleared.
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

    val appendItems: (Long, OrderPageUiState) -> Unit = { orderInfoId, orderPageUiState ->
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

    // This is the only submit path that is dropped outright while a workflow is busy. Submit and
    // append do not check `workflowBusy` here.
    val submitAndSettle: (Long, OrderPageUiState) -> Unit = { orderInfoId, orderPageUiState ->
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

    val settleMeal: () -> Unit = {
        handleSettleMeal(
            context, isLargeScreen, settlementWorkflow, workflowStage, selectedDiningType,
            activeOrderId, selectedOrder, pendingOrderId, selectedTakeNo, settlementReady, lastError,
            startOrderPageState, localOrderNeedConfirm, remoteOrderNeedConfirm, lastSavedLocalOrderId,
            homePrecheckLoadingState, requestedReturnOrderId, pendingOrderReturnDialog, pendingOrder,
            paymentOrderId, loading, checkoutEnabled, retrieveOrderIdState, splitSelectedOrder,
            checkoutOrderId, requestedWorkflowStage
        )
    }

    val checkout: () -> Unit = {
        handleCheckout(
            workflow, workflowStage, workflowBusy, pendingOrderId, activeOrderId,
            retrieveOrderIdState, splitSelectedOrder, checkoutOrderId, requestedWorkflowStage
        )
    }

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

    // Unchecking only clears the binding when it belongs to this same order. A late uncheck from
    // another order therefore cannot drop the current binding.
    val onPaymentOrderBind: (Long, Boolean) -> Unit = { orderInfoId, checked ->
        if (checked) {
            boundPaymentOrderId.value = orderInfoId
        } else if (boundPaymentOrderId.value == orderInfoId) {
            boundPaymentOrderId.value = null
        }
    }

    val onPaymentCheckChange: (Long, Boolean) -> Unit = { orderInfoId, checked ->
        if (checked) {
            // Only one order is checked for payment at a time; checking a new one replaces the
            // previous id.
            checkedPaymentOrderId.value = orderInfoId
        } else if (checkedPaymentOrderId.value == orderInfoId) {
            checkedPaymentOrderId.value = null
            // When the unchecked order is the active one, a refresh for it is deferred, and the
            // trigger counter is bumped so observers rerun. For example, a counter of 3 becomes 4.
            if (activeOrderId.value == orderInfoId) {
                deferredRefreshOrderId.value = orderInfoId
                orderRefreshTrigger.value = orderRefreshTrigger.value + 1
            }
        }
    }

    // A change event is accepted only when no order is active yet or it targets the active order.
    // Events for other orders are ignored, so they cannot switch the active order.
    val handleOrderChanged: (Long) -> Unit = { orderInfoId ->
        val current = activeOrderId.value
        if (current == null || current == orderInfoId) {
            activeOrderId.value = orderInfoId
            // Incrementing the version is what signals dependents to reload the active order.
            orderRefreshVersion.value = orderRefreshVersion.value + 1
            CoreLogger.perf(
                "RefreshTrace",
                "order_module_local_event type=order_changed orderId=$orderInfoId refreshVersion=${orderRefreshVersion.value}"
            )
        }
    }

    val goodsChanged: (Long, String) -> Unit = { orderInfoId, text ->
        handleGoodsChanged(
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
                // A blank remark is treated as no remark. The title becomes empty, the title
                // resource becomes null and the content becomes null, so no empty note line is
                // shown.
                val note = remark.takeUnless { it.isBlank() }
                // The literal title and `print_note_format` are set together, so a note title
                // always has a matching resource.
                dishUiState.copy(
                    noteTitle = if (note == null) "" else "\u5907\u6ce8\uff1a{0}",
                    noteTitleRes = if (note != null) com.selvero.xyxpos.core.R.string.print_note_format else null,
                    noteContent = note,
                )
            } else {
                dishUiState
            }
        }
        val patchedPage = current.withUpdatedDishPresentation(updatedDishes)
        val updatedItems = orderPageState.value.settlementItems.map { item ->
            if (item.id == itemId) {
                // The same blank-to-null rule as for the dish note applies here, so both views
                // agree.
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

    // Diner edits follow the same active-order guard as `handleOrderChanged`. Edits for any other
    // order are ignored.
    val editDiners: (Long, Int) -> Unit = { orderInfoId, diners ->
        val current = activeOrderId.value
        if (current == null || current == orderInfoId) {
            activeOrderId.value = orderInfoId
            // Diner counts below one are raised to one. For example, 0 or -2 becomes 1.
            val dinerNumber = diners.coerceAtLeast(1)
            orderPageState.value = orderPageState.value.copy(
                dinerNumber = dinerNumber
            )

            // The diner count is kept in three places. These are an `Int` on the order page and a
            // string on both the order-page and start-order open-desk info, and all three are
            // updated together so they agree.
            val updatedDeskInfo = orderPageOpenDeskInfo.value.copy(
                dinerNumber = dinerNumber.toString()
            )
            orderPageOpenDeskInfo.value = updatedDeskInfo
            startOrderPageState.value = startOrderPageState.value.withOpenDeskInfo(updatedDeskInfo, true)

            CoreLogger.perf(
                "RefreshTrace",
                "order_module_local_event type=diner_number orderId=$orderInfoId diner=$dinerNumber mode=state_patch"
            )
        }
    }

    val openDeskChange: (StartOrderOpenDeskInfoUiState) -> Unit = { openDesk ->
        handleOpenDeskInfoChange(
            onOpenDeskInfoChange, openDeskEditing, orderPageOpenDeskInfo, startOrderPageState,
            orderTopBarController, openDesk
        )
    }

    val goodsAction: (Long, String) -> Unit = { orderInfoId, text ->
        handleGoodsAction(
            onGoodsAction, selectedOrder, pendingOrder, paymentOrderId, loading, lastError,
            retrieveOrderIdState, splitSelectedOrder, pendingOrderId, selectedTakeNo,
            orderRefreshVersion, orderInfoId, text
        )
    }

    val orderSelected: (Long) -> Unit = { orderInfoId ->
        handleOrderSelected(
            workflowStage, activeOrderId, selectedOrder, pendingOrder, paymentOrderId, loading,
            lastError, retrieveOrderIdState, splitSelectedOrder, deferredRefreshOrderId,
            deferredRefreshSource, deferredRefreshPage, splitTabsState, orderRefreshVersion, orderInfoId
        )
    }

    // This only raises a flag; whoever observes `refreshRequested` performs the actual refresh.
    val requestRefresh: () -> Unit = {
        refreshRequested.value = true
    }

    val setRetrieveDialogVisible: (Boolean) -> Unit = { visible ->
        retrieveDialogVisible.value = visible
    }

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
    val context = LocalContext.current
    val isLargeScreen = !isPortraitWindow()
    // A route without an order starts at opening the desk (or ordering when quick-ordering).
    val workflowStage = remember {
        mutableStateOf(initialWorkflowStage ?: if (orderId == null && deskId != null) OrderWorkflowStage.OPEN_DESK else OrderWorkflowStage.INIT)
    }
    val title = remember { mutableStateOf(tableName) }
    val orderPageState = remember { mutableStateOf(OrderPageRuntimeCache.peekOrderPage(orderId) ?: OrderRuntimeData.emptyOrderPageUiState()) }
    val startOrderPageState = remember {
        val page = OrderPageRuntimeCache.peekStartPage(tableName) ?: OrderRuntimeData.emptyStartOrderPageUiState(tableName)
        mutableStateOf(
            page.withOpenDeskInfo(confirmedOpenDeskPage?.info ?: openDeskInfo, openDeskSnapshotAuthoritative)
        )
    }
    val orderPageOpenDeskInfo = remember { mutableStateOf(confirmedOpenDeskPage?.info ?: openDeskInfo) }
    val activeOrderId = remember { mutableStateOf(orderId) }
    val pendingOrderId = remember { mutableStateOf(orderId) }
    val orderRefreshVersion = remember { mutableStateOf(0) }
    val workflowBusyState = remember { mutableStateOf(false) }
    val workflowBusy = remember { derivedStateOf { workflowBusyState.value } }
    val workflow = OrderWorkflowUiState.fromStage(workflowStage.value, orderPageState.value.lifecycleStatus)
    val settlementReady = remember { derivedStateOf { orderPageState.value.orderId != null } }
    val checkoutEnabled = remember { derivedStateOf { !workflowBusyState.value && orderPageState.value.orderId != null } }

    // Reloads both pages when the active order or the refresh version changes.
    CoreLaunchedEffect(activeOrderId.value, orderRefreshVersion.value) {
        val targetOrderId = activeOrderId.value
        orderPageState.value = if (targetOrderId != null) {
            OrderPageStateFactory.loadOrderPageStateByOrderId(targetOrderId)
        } else {
            OrderPageStateFactory.loadOrderPageState(deskId)
        }
        startOrderPageState.value = OrderPageStateFactory.loadStartOrderPageState(tableName)
            .withOpenDeskInfo(orderPageOpenDeskInfo.value, openDeskSnapshotAuthoritative)
    }

    OrderModuleHostScreenContent(
        orderPage = orderPageState.value,
        startOrderPage = startOrderPageState.value,
        workflow = workflow,
        title = title.value,
        selectedOrder = remember { mutableStateOf(null) },
        pendingOrder = remember { mutableStateOf(null) },
        paymentOrderId = remember { mutableStateOf(null) },
        loading = remember { mutableStateOf(false) },
        lastError = remember { mutableStateOf(null) },
        pendingCheckoutOrderId = remember { mutableStateOf(null) },
        activeOrderId = activeOrderId,
        pendingOrderId = pendingOrderId,
        workflowStage = workflowStage.value,
        requestedWorkflowStage = remember { mutableStateOf(null) },
        workflowRunner = { stage, runOrderId, source ->
            CoreLogger.perf("OrderWorkflowTrace", "order_module_workflow stage=$stage orderId=$runOrderId source=$source")
            workflowStage.value = stage
            activeOrderId.value = runOrderId
            onOrderTitleChanged(runOrderId, title.value, stage)
        },
        selectedTakeNo = remember { mutableStateOf(null) },
        orderPageState = orderPageState,
        retrieveOrderIdSource = remember { mutableStateOf(null) },
        retrievePaymentOrder = remember { mutableStateOf(null) },
        orderPageOpenDeskInfo = orderPageOpenDeskInfo,
        startOrderPageState = startOrderPageState,
        retrieveOrderIdState = remember { mutableStateOf(null) },
        splitSelectedOrder = remember { mutableStateOf(null) },
        workflowBusy = workflowBusy,
        splitItems = remember { mutableStateOf(emptyList()) },
        activeOrderVersion = remember { mutableStateOf(null) },
        paymentOrderVersion = remember { mutableStateOf(null) },
        shouldUseSplitProduct = remember { mutableStateOf(false) },
        initialSplitSource = remember { mutableStateOf(null) },
        onOrderChanged = { order ->
            val changedOrderId = order.id ?: return@OrderModuleHostScreenContent
            activeOrderId.value = changedOrderId
            orderRefreshVersion.value += 1
            onOrderTitleChanged(changedOrderId, title.value, workflowStage.value)
        },
        deferredRefreshOrderId = remember { mutableStateOf(null) },
        deferredRefreshSource = remember { mutableStateOf(null) },
        deferredRefreshPage = remember { mutableStateOf(null) },
        openDeskEditing = remember { mutableStateOf(false) },
        context = context,
        isLargeScreen = isLargeScreen,
        settlementWorkflow = workflow,
        settlementReady = settlementReady,
        selectedDiningType = topBarController.selectedDiningType,
        localOrderNeedConfirm = remember { mutableStateOf(false) },
        remoteOrderNeedConfirm = remember { mutableStateOf(false) },
        homePrecheckLoadingState = remember { mutableStateOf(false) },
        pendingOrderReturnDialog = remember { mutableStateOf(false) },
        checkoutEnabled = checkoutEnabled,
        checkoutOrderId = remember { mutableStateOf(null) },
        boundPaymentOrderId = remember { mutableStateOf(null) },
        checkedPaymentOrderId = remember { mutableStateOf(null) },
        orderRefreshTrigger = remember { mutableStateOf(0) },
        onOpenDeskInfoChange = { info ->
            orderPageOpenDeskInfo.value = info
            onOpenDeskInfoChanged(info)
        },
        orderTopBarController = topBarController,
        onGoodsAction = { _, _ -> orderRefreshVersion.value += 1 },
        splitTabsState = remember { mutableStateOf(emptyList()) },
        refreshRequested = remember { mutableStateOf(false) },
        retrieveDialogVisible = remember { mutableStateOf(false) },
        splitModeState = remember { mutableStateOf(false) },
        orderRefreshVersion = orderRefreshVersion,
        lastSavedLocalOrderId = remember { mutableStateOf(null) },
        requestedReturnOrderId = remember { mutableStateOf(null) },
    )
}
