/*
 * Chooses which order page to show from the workflow state and wraps it in shared composition
 * context: a terminal detail view, the add-dish editor, the start-order page, or the order detail
 * page. Display and print preferences are remembered once above the branch and handed to the pages
 * that take them. The shop binding generation is collected as state and drives both the
 * start-order session id and the product grid host reset. The order id paired with the workflow
 * stage is published as the product viewport identity. A logging helper and a few tag and
 * row-count constants sit beside the screen.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.pos.bean.order.OrderPageUiState
import com.selvero.xyxpos.pos.bean.order.OrderSplitTabUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderOpenDeskInfoUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderPageUiState
import com.selvero.xyxpos.pos.dialog.OrderActionPanelHost
import com.selvero.xyxpos.pos.productdisplay.rememberProductListDisplayPreferenceState
import java.util.UUID

const val ORDER_INV_TAG = "OrderInv"

/**
 * runCatching swallows anything the logger itself throws, so a logging failure after a commit
 * never reaches the caller.
 */
fun logOrderPagePostCommitFailure(tag: String, message: String, throwable: Throwable) {
    runCatching { CoreLogger.e(tag = tag, message = message, throwable = throwable) }
}

/**
 * Most callbacks are nullable and optional. currentOrderId defaults to orderUiState.orderId, and
 * the default start-order state is built from tableName, so a caller that passes neither gets an
 * empty page for that table.
 */
@Composable
fun OrderPageScreen(
    workflowUiState: OrderWorkflowUiState,
    isEditable: Boolean = true,
    tableName: String,
    deskId: Long? = null,
    orderNumber: String = "",
    onOrderSubmitted: (Long?, OrderPageUiState) -> Unit,
    onHeldOrderRetrieved: (OrderInfoEntity) -> Unit,
    onAddedDishSubmitted: (Long?, OrderPageUiState) -> Unit,
    onSubmitAndSettle: (Long?, OrderPageUiState) -> Unit,
    onRequestAddDish: (() -> Unit)? = null,
    addDishRequesting: Boolean = false,
    onRequestSettle: (() -> Unit)? = null,
    onRequestPay: (() -> Unit)? = null,
    onPaymentReturnedToSettlement: ((Long) -> Unit)? = null,
    onPaymentCompleted: ((Long) -> Unit)? = null,
    onLocalSettlementChanged: ((Long, Boolean) -> Unit)? = null,
    onLocalCancellationChanged: ((Long, Boolean) -> Unit)? = null,
    onOrderChanged: ((Long) -> Unit)? = null,
    onOrderRemarkChanged: ((Long, String) -> Unit)? = null,
    onOrderGoodsRemarkChanged: ((Long, String) -> Unit)? = null,
    onOrderDinerNumberChanged: ((Long, Int) -> Unit)? = null,
    onDeskOpened: ((StartOrderOpenDeskInfoUiState) -> Unit)? = null,
    onDeskChanged: (Long, String) -> Unit,
    orderUiState: OrderPageUiState = OrderRuntimeData.emptyOrderPageUiState(),
    currentOrderId: Long? = orderUiState.orderId,
    startOrderUiState: StartOrderPageUiState = OrderRuntimeData.emptyStartOrderPageUiState(tableName),
    splitTabs: List<OrderSplitTabUiState> = emptyList(),
    onSplitTabSelected: ((Long) -> Unit)? = null,
    topBarController: OrderTopBarController? = null,
    onPrintRequest: () -> Unit = {},
    onLoadingChange: (Boolean) -> Unit = {},
) {
    // This is remembered above the when, so the same instance stays alive when the page switches
    // branch while this composable remains in composition.
    val productListDisplayPreference = rememberProductListDisplayPreferenceState()
    // Guest and kitchen ticket defaults come from the start-order state, and the checkout ticket
    // default comes from the order state.
    val initialPrintPreference = rememberOrderPrintPreferenceState(
        defaultGuestTicketEnabled = startOrderUiState.printGuestTicket,
        defaultKitchenTicketEnabled = startOrderUiState.printKitchenTicket,
        defaultCheckoutTicketEnabled = orderUiState.printCheckoutTicket,
    )
    // Collection only runs while the lifecycle is at least STARTED. Every change of this value
    // invalidates the remembered session id and grid host below.
    val shopScopeGeneration by ShopDataScope.bindingGenerationState.collectAsStateWithLifecycle()
    // A new random id is made only when the generation changes. It reaches the start-order page
    // alone, as pageSessionId.
    val sessionId = remember(shopScopeGeneration) { UUID.randomUUID().toString() }
    // The grid host is rebuilt when the binding generation or desk changes, so grid state is not
    // carried across shops or desks.
    val gridHost = remember(shopScopeGeneration, deskId) { OrderProductGridHost() }
    // The viewport identity pairs the order id with the stage-derived viewport stage. For example,
    // order 42 in the ADD_DISH stage yields the pair 42 to ADD_DISH.productViewportStage().
    CompositionLocalProvider(
        LocalOrderProductGridHost provides gridHost,
        // Without a loaded order there is no viewport identity.
        LocalOrderProductViewportIdentity provides currentOrderId?.let { it to workflowUiState.stage.productViewportStage() },
    ) {
        OrderActionPanelHost {
            // Branch order matters. A terminal lifecycle wins even when the stage is INIT or
            // ADD_DISH, and the START_ORDER module is only reached for stages other than INIT and
            // ADD_DISH.
            when {
                workflowUiState.lifecycleStatus.isTerminal() -> {
                    // orderRevision is passed as the refresh key, so a new revision of the same
                    // order id can refresh the terminal view.
                    TerminalOrderDetailScreen(
                        orderId = orderUiState.orderId,
                        refreshKey = orderUiState.orderRevision,
                    )
                }

                // Both the INIT and ADD_DISH stages share the add-dish editor.
                workflowUiState.stage == OrderWorkflowStage.INIT || workflowUiState.stage == OrderWorkflowStage.ADD_DISH -> {
                    // ─── 加菜编辑页：会话化执行身份 ───
                    // 店铺、绑定世代或订单身份变化时生成新的会话 key，重建加菜内容。
                    // 当前没有绑定店铺时不渲染。
                    val initialShopId = ShopInfoManager.currentBoundShopIdOrNull()
                    if (initialShopId != null) {
                        // The epoch holds the desk and the loaded currentOrderId. The content
                        // therefore also resets when only the loaded id changes, for example from
                        // null to a saved id, while the desk stays the same.
                        val addDishSessionOwner = AddDishSessionEpoch(
                            shopToken = ShopDataScopeToken(
                                shopId = initialShopId,
                                generation = shopScopeGeneration,
                            ),
                            deskId = deskId,
                            orderId = currentOrderId,
                        )
                        // key compares the epoch with equals. For example, moving from shop 7
                        // generation 3 to generation 4 at the same desk gives an unequal epoch,
                        // and all state remembered inside is dropped and rebuilt.
                        key(addDishSessionOwner) {
                            // Arguments are positional, so their order must match the
                            // AddDishPageContent parameter list. The epoch is passed on as the
                            // session owner, and onPrintRequest is the only one passed by name.
                            AddDishPageContent(
                                workflowUiState, isEditable, tableName, deskId,
                                onAddedDishSubmitted, onSubmitAndSettle, onRequestAddDish, onRequestSettle,
                                onOrderChanged, onOrderRemarkChanged, onOrderGoodsRemarkChanged,
                                onDeskChanged, orderUiState, startOrderUiState, addDishSessionOwner,
                                productListDisplayPreference,
                                initialPrintPreference,
                                orderNumber, splitTabs, onSplitTabSelected, topBarController,
                                onOrderDinerNumberChanged, onPrintRequest = onPrintRequest,
                            )
                        }
                    }
                }

                // ownerOrderId receives currentOrderId, not orderUiState.orderId.
                // onOrderRemarkChanged is passed through as onNoteChanged.
                workflowUiState.pageModule == OrderPageModule.START_ORDER -> {
                    StartOrderPageContent(
                        pageSessionId = sessionId,
                        workflowUiState = workflowUiState,
                        isEditable = isEditable,
                        tableName = tableName,
                        deskId = deskId,
                        ownerOrderId = currentOrderId,
                        onOrderSubmitted = onOrderSubmitted,
                        onSubmitAndSettle = onSubmitAndSettle,
                        onHeldOrderRetrieved = onHeldOrderRetrieved,
                        onDeskChanged = onDeskChanged,
                        startOrderUiState = startOrderUiState,
                        productListDisplayPreference = productListDisplayPreference,
                        initialPrintPreference = initialPrintPreference,
                        orderNumber = orderNumber,
                        onDeskOpened = onDeskOpened,
                        onNoteChanged = onOrderRemarkChanged,
                        topBarController = topBarController,
                        onPrintRequest = onPrintRequest,
                        onLoadingChange = onLoadingChange,
                    )
                }

                else -> {
                    // Every remaining case lands here. isEditable is passed as printingEnabled.
                    // The held-order, submit, desk-opened, print-request and loading callbacks,
                    // and the product display preference, are not handed to this page.
                    OrderDetailPageContent(
                        OrderDetailPageParams(
                            workflowUiState = workflowUiState,
                            printingEnabled = isEditable,
                            tableName = tableName,
                            deskId = deskId,
                            pageState = orderUiState,
                            startOrderPageState = startOrderUiState,
                            printPreferenceState = initialPrintPreference,
                            onRequestAddDish = onRequestAddDish,
                            addDishRequesting = addDishRequesting,
                            onRequestSettle = onRequestSettle,
                            onRequestPay = onRequestPay,
                            onPaymentReturnedToSettlement = onPaymentReturnedToSettlement,
                            onPaymentCompleted = onPaymentCompleted,
                            onLocalSettlementChanged = onLocalSettlementChanged,
                            onOrderChanged = onOrderChanged,
                            onOrderRemarkChanged = onOrderRemarkChanged,
                            onOrderGoodsRemarkChanged = onOrderGoodsRemarkChanged,
                            onOrderDinerNumberChanged = onOrderDinerNumberChanged,
                            onDeskChanged = onDeskChanged,
                            splitOrderTabs = splitTabs,
                            onSplitOrderSelected = onSplitTabSelected,
                            topBarController = topBarController,
                            onLocalCancellationChanged = onLocalCancellationChanged,
                        )
                    )
                }
            }
        }
    }
}

internal const val TAG_PAGE_TRACE = "PageTrace"

/**
 * The order page starts with two product rows, while the add-dish constant below starts with one.
 */
const val ORDER_PRODUCT_INITIAL_ROW_COUNT = 2

const val ADD_DISH_PRODUCT_INITIAL_ROW_COUNT = 1
