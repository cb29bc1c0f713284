/*
 * Bundles into one immutable value the state an order detail page reads: workflow, page,
 * start-order and print-preference state, table and desk, split-order tabs, and the callbacks the
 * page may invoke.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.pos.bean.order.OrderPageUiState
import com.selvero.xyxpos.pos.bean.order.OrderSplitTabUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderPageUiState

/**
 * Most callbacks are nullable, so a caller can leave an action unset. onDeskChanged is non-null
 * and must always be supplied. onLocalCancellationChanged is the only parameter with a default, so
 * it is the only one a constructor call may omit.
 */
data class OrderDetailPageParams(
    val workflowUiState: OrderWorkflowUiState,
    val printingEnabled: Boolean,
    val tableName: String,
    val deskId: Long?,
    val pageState: OrderPageUiState,
    val startOrderPageState: StartOrderPageUiState,
    val printPreferenceState: OrderPrintPreferenceState,
    val onRequestAddDish: (() -> Unit)?,
    val addDishRequesting: Boolean,
    val onRequestSettle: (() -> Unit)?,
    val onRequestPay: (() -> Unit)?,
    val onPaymentReturnedToSettlement: ((Long) -> Unit)?,
    val onPaymentCompleted: ((Long) -> Unit)?,
    val onLocalSettlementChanged: ((Long, Boolean) -> Unit)?,
    val onOrderChanged: ((Long) -> Unit)?,
    val onOrderRemarkChanged: ((Long, String) -> Unit)?,
    val onOrderGoodsRemarkChanged: ((Long, String) -> Unit)?,
    val onOrderDinerNumberChanged: ((Long, Int) -> Unit)?,
    val onDeskChanged: (Long, String) -> Unit,
    val splitOrderTabs: List<OrderSplitTabUiState>,
    val onSplitOrderSelected: ((Long) -> Unit)?,
    val topBarController: OrderTopBarController?,
    val onLocalCancellationChanged: ((Long, Boolean) -> Unit)? = null,
)
