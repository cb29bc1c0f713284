/*
 * Renders the POS order detail screen and runs its settlement, payment, refund and order-action
 * flows. OrderDetailPageContentBody keeps the page state in remembered MutableState holders, most
 * of them keyed on the order id so that opening another order re-seeds them. It derives a
 * settlement summary from the page state plus local edits, and hands those same holders to the
 * panels, dialogs and top-level helpers. The helpers launch work on the composition scope and
 * write their results back into the holders, which recomposes the page. Launched effects mirror
 * the order to the customer display, resume pending online payments, run the QR refresh loop and
 * react to pushed payment results.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.State
import androidx.compose.runtime.Composable
import com.selvero.xyxpos.core.data.order.OrderSettlementSummary
import java.math.BigDecimal
import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayAmountLine
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayPayload
import com.selvero.xyxpos.core.data.order.CheckoutAmountStatus
import com.selvero.xyxpos.core.data.order.CheckoutAmountStatusResolver
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculationInput
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculator
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.data.order.discountedGoodsAmount
import com.selvero.xyxpos.core.data.order.resolveOrderSettlementForDisplay
import com.selvero.xyxpos.core.data.payment.OrderPaymentChannelSnapshot
import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.core.data.payment.QrisPaymentLocalCompletionCoordinator
import com.selvero.xyxpos.core.data.payment.QrisPaymentResultBridge
import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.data.payment.QrisPendingSessionStore
import com.selvero.xyxpos.core.data.payment.QrisSessionSource
import com.selvero.xyxpos.core.data.payment.RemoteConfirmedPaymentProjectionCoordinator
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.data.payment.resolveRemotePayment
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.ShopNoteType
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.data.shop.toDefaultShopNoteText
import com.selvero.xyxpos.core.data.shop.toShopNoteTexts
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizePendingOperation
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperationContent
import com.selvero.xyxpos.core.ui.authorization.authorizedAction
import com.selvero.xyxpos.core.ui.authorization.authorizedCallback
import com.selvero.xyxpos.core.ui.authorization.authorizedCallback2By
import com.selvero.xyxpos.core.ui.authorization.authorizedCallback3
import com.selvero.xyxpos.core.ui.authorization.authorizedOperationEntry
import com.selvero.xyxpos.core.ui.authorization.rememberAuthorizedOperation
import com.selvero.xyxpos.core.ui.authorization.rememberCashDrawerAction
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderDishUiState
import com.selvero.xyxpos.pos.bean.order.OrderManualAdditionalFeeUiState
import com.selvero.xyxpos.pos.bean.order.OrderEraseOptionUiState
import com.selvero.xyxpos.pos.bean.order.OrderQrisPaymentDialogUiState
import com.selvero.xyxpos.pos.bean.order.OrderReceivedPaymentUiState
import com.selvero.xyxpos.pos.bean.order.OrderRefundMethod
import com.selvero.xyxpos.pos.bean.startorder.StartOrderDiningType
import com.selvero.xyxpos.pos.dialog.CancelOrderDialog
import com.selvero.xyxpos.pos.dialog.OrderMemberPaymentDialog
import com.selvero.xyxpos.pos.dialog.OrderPaymentDialog
import com.selvero.xyxpos.pos.dialog.OrderPaymentRefundConfirmDialog
import com.selvero.xyxpos.pos.dialog.OrderPaymentRevokeDialog
import com.selvero.xyxpos.pos.dialog.OrderScanPaymentDialog
import com.selvero.xyxpos.pos.dialog.SplitOrderDialog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleCoroutineScope
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.pos.bean.order.OrderMoveDeskUiState
import kotlinx.coroutines.CoroutineScope
import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine
import com.selvero.xyxpos.core.data.payment.QrisPaymentRefreshCoordinator
import com.selvero.xyxpos.core.data.payment.QrisPaymentRefreshResult
import com.selvero.xyxpos.core.data.payment.RemotePaymentCreatedLocalStateException
import com.selvero.xyxpos.core.data.payment.requiresPaymentResultConfirmation
import com.selvero.xyxpos.core.data.payment.OrderPaymentRequestAmountMode
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionHandle
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.PaymentRemoteRepository
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.R as PosR
import kotlinx.coroutines.NonCancellable
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperation
import com.selvero.xyxpos.pos.bean.order.OrderPageUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderOpenDeskInfoUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState
import com.selvero.xyxpos.core.ui.authorization.authorizedCallbackBy
import com.selvero.xyxpos.pos.bean.order.OrderOperationDialogType
import com.selvero.xyxpos.pos.bean.order.OrderOperationDialogUiState
import com.hjq.toast.Toaster
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Alignment
import com.selvero.xyxpos.core.data.order.CheckoutAmountDecision
import com.selvero.xyxpos.core.data.shop.ShopAuthUserEntity
import com.selvero.xyxpos.core.ui.authorization.authorizedSuspendingConfirmation
import com.selvero.xyxpos.pos.bean.order.OrderBillRowUiState
import com.selvero.xyxpos.pos.bean.order.OrderDiscountOptionUiState
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscountType
import com.selvero.xyxpos.core.data.payment.paymentRequestAmountMode
import com.selvero.xyxpos.core.data.payment.PaymentBackendCommands
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.pos.bean.order.OrderFreeOrderDialogUiState
import com.selvero.xyxpos.pos.bean.order.OrderWholeDiscountDialogUiState
import com.selvero.xyxpos.pos.dialog.OrderFreeOrderDialog
import com.selvero.xyxpos.pos.dialog.OrderWholeDiscountDialog
import com.selvero.xyxpos.core.ui.authorization.authorizedSuspendingAction
import com.selvero.xyxpos.pos.dialog.DishRemarkDialog
import com.selvero.xyxpos.pos.dialog.DishReturnOptions
import com.selvero.xyxpos.pos.dialog.OrderChangeDialog
import com.selvero.xyxpos.pos.dialog.OrderDinerNumberDialog
import com.selvero.xyxpos.pos.dialog.OrderMoveDeskDialog
import com.selvero.xyxpos.pos.dialog.OrderOperationConfirmDialog
import com.selvero.xyxpos.pos.dialog.OrderReprintSelectionDialog
import com.selvero.xyxpos.pos.dialog.RefundDishDialog

// Settlement summary with every amount at zero and no allocations.
val DEFERRED_ORDER_SETTLEMENT_SUMMARY = OrderSettlementSummary(
    orderedItemCount = 0,
    orderedItemAmount = BigDecimal.ZERO,
    originalAmount = BigDecimal.ZERO,
    itemDiscountAmount = BigDecimal.ZERO,
    orderDiscountAmount = BigDecimal.ZERO,
    discountAmount = BigDecimal.ZERO,
    discountedAmount = BigDecimal.ZERO,
    serviceFeeAmount = BigDecimal.ZERO,
    additionalFeeAmount = BigDecimal.ZERO,
    taxAmount = BigDecimal.ZERO,
    amountBeforeErase = BigDecimal.ZERO,
    eraseAmount = BigDecimal.ZERO,
    totalDueAmount = BigDecimal.ZERO,
    receivedAmount = BigDecimal.ZERO,
    remainingAmount = BigDecimal.ZERO,
    billRows = emptyList(),
    receivedRows = emptyList()
)

/**
 * Public entry point. It only forwards to the extension body, so the body can be written with
 * OrderDetailPageParams as its receiver.
 */
@Composable
fun OrderDetailPageContent(params: OrderDetailPageParams) {
    params.OrderDetailPageContentBody()
}

/**
 * Builds the whole page in one composition. It creates the state holders, derives the summary,
 * display state and amount decision from them, and starts the effects. It then lays out the dish,
 * action and settlement panels and shows whichever dialogs their flags request. Dialog visibility
 * is plain state, so each dialog below appears only while its holder is set and leaves on the next
 * recomposition after the holder is cleared.
 */
@Composable
fun OrderDetailPageParams.OrderDetailPageContentBody() {
	// Named alias of the receiver, so that lambdas and helper calls can pass the params object
	// explicitly.
	val params = this
	val context = LocalContext.current
	val lifecycleOwner = LocalLifecycleOwner.current
	// Cash drawer action from the authorization layer. It goes to the action panel and fires from
	// the OPEN_CASH_DRAWER action.
	val onOpenCashDrawer = rememberCashDrawerAction()

	// Two scopes are kept. The owner's lifecycle scope goes only to the settlement-completion and
	// payment-submission paths. The composition scope is cancelled when this composable leaves the
	// composition, and it runs every other launched task on the page.
	val lifecycleScope = lifecycleOwner.lifecycleScope
	val coroutineScope = rememberCoroutineScope()
	// Collected with lifecycle awareness. The notes feed the discount and free-order reason lists
	// and their defaults built further down.
	val shopNotes by ShopInfoManager.shopNoteState.collectAsStateWithLifecycle()
	// Resolved from the workflow state on every recomposition. Its two flags decide whether a
	// settlement summary is calculated at all, and whether payment controls, discount options,
	// erase options and manual fee rows are offered.
	val visualState = OrderSettlementVisualUiState.resolve(params.workflowUiState)
	val useSelectedOrderLayout = visualState.useSelectedOrderLayout
	val showPaymentControls = visualState.showPaymentControls
	// Keyed on order and desk. Opening another order or desk re-runs the initializer and puts the
	// dish selection back to null.
	val selectedDishId = remember(
		params.pageState.orderId,
		params.deskId
	) {
		mutableStateOf<String?>(null)
	}
	val selectedDishItemId = remember(
		params.pageState.orderId,
		params.deskId
	) {
		mutableStateOf<Long?>(null)
	}
	// Seeded from the saved discount and the option list through resolveSelectedDiscountId. When
	// the order revision, the saved discount or the options change, the initializer runs again, so
	// a local pick that was never saved is replaced.
	val selectedDiscountId = remember(
		params.pageState.orderId,
		params.pageState.orderRevision,
		params.pageState.settlementDiscount,
		params.pageState.discountOptions
	) {
		mutableStateOf(
			resolveSelectedDiscountId(params.pageState.settlementDiscount, params.pageState.discountOptions)
		)
	}
	// Re-seeded from the page state whenever the order, its revision, the stored selection or the
	// method list changes, so a tapped but unpaid method does not survive a reload.
	val selectedPaymentMethodId = remember(
		params.pageState.orderId,
		params.pageState.orderRevision,
		params.pageState.selectedPaymentMethodId,
		params.pageState.paymentMethods
	) {
		mutableStateOf(params.pageState.selectedPaymentMethodId)
	}
	// A derived list, not a holder: it is produced by distinctByPaymentId and recomputed when the
	// order or its received payments change. It feeds the calculator, the split-order check, the
	// manual-fee rule and the discount saves.
	val receivedPayments = remember(
		params.pageState.orderId,
		params.pageState.settlementReceivedPayments
	) {
		params.pageState.settlementReceivedPayments.distinctByPaymentId()
	}
	val selectedMemberId = remember(
		params.pageState.orderId,
		params.pageState.memberId
	) {
		mutableStateOf(params.pageState.memberId)
	}
	val selectedMemberName = remember(
		params.pageState.orderId,
		params.pageState.memberId,
		params.pageState.memberTitle
	) {
		mutableStateOf(params.pageState.memberTitle)
	}
	// Never below one. An order that reports 0 diners starts the count at 1, and the diner dialog
	// applies the same floor again when it opens.
	val selectedDinerCount = remember(
		params.pageState.orderId,
		params.pageState.settlementDinerCount
	) {
		mutableStateOf(params.pageState.settlementDinerCount.coerceAtLeast(1))
	}
	// Guest tickets need printing, a desk and the guest preference. Kitchen and checkout tickets
	// need only printing and their own preference, so a quick order without a desk never prints
	// guest tickets.
	val guestTicketEnabled = params.printingEnabled &&
			params.deskId != null &&
			params.printPreferenceState.guestTicketEnabled
	val kitchenTicketEnabled = params.printingEnabled &&
			params.printPreferenceState.kitchenTicketEnabled
	val checkoutTicketEnabled = params.printingEnabled &&
			params.printPreferenceState.checkoutTicketEnabled

	// Converted from the numeric order type. When either conversion yields null, the dining type
	// currently selected on the start-order page is used instead.
	val selectedDiningType = remember(
		params.pageState.orderId,
		params.pageState.orderType
	) {
		mutableStateOf(
			StartOrderDiningType.fromOrderType(OrderType.fromValue(params.pageState.orderType))
				?: params.startOrderPageState.selectedDiningType
		)
	}
	// Keyed only on the settlement configuration. The erase choice is re-seeded when the
	// configuration changes; an order switch alone does not re-seed it unless the configuration
	// object changes with it.
	val selectedEraseConfigId = remember(
		params.pageState.settlementConfig
	) {
		mutableStateOf(resolveDefaultEraseConfigId(params.pageState))
	}
	// These payment dialog holders have no keys, so they outlive an order switch. They are cleared
	// when the dialog is dismissed or a payment is submitted.
	val paymentDialogChannel = remember { mutableStateOf<ShopPayChannelEntity?>(null) }
	val showPaymentDialog = remember { mutableStateOf(false) }
	val memberPaymentChannel = remember { mutableStateOf<ShopPayChannelEntity?>(null) }
	val showMemberPaymentDialog = remember { mutableStateOf(false) }
	val showMemberSelectDialog = remember { mutableStateOf(false) }
	val memberSelectSubmitting = remember { mutableStateOf(false) }
	val settlementSubmitting = remember { mutableStateOf(false) }
	// A negative stored change amount is clamped to zero before it reaches the amount resolver.
	val confirmedChangeAmount = remember(
		params.pageState.orderId,
		params.pageState.confirmedChangeAmount
	) {
		mutableStateOf(
			params.pageState.confirmedChangeAmount.coerceAtLeast(BigDecimal.ZERO)
		)
	}
	// The eight QRIS holders, from here to qrisPaymentCreatedAtMillis, describe one online payment
	// at a time. They are written together when a payment is requested or a pending session is
	// resumed, and reset together by clearQrisPaymentState. A non-null dialog state is what the
	// resume effect treats as a payment already on screen.
	val qrisPaymentDialogState = remember { mutableStateOf<OrderQrisPaymentDialogUiState?>(null) }
	val qrisPaymentChannelSnapshot = remember { mutableStateOf<OrderPaymentChannelSnapshot?>(null) }
	val qrisRemotePayment = remember { mutableStateOf<RemotePaymentResult?>(null) }
	val qrisPaymentOrderId = remember { mutableStateOf<Long?>(null) }
	val qrisPaymentDeskId = remember { mutableStateOf<Long?>(null) }
	val qrisPaymentAmount = remember { mutableStateOf(BigDecimal.ZERO) }
	val qrisPaymentChangeAmount = remember { mutableStateOf(BigDecimal.ZERO) }
	val qrisPaymentCreatedAtMillis = remember { mutableStateOf<Long?>(null) }
	// Placeholder merchant name until the load in the layout effect replaces it. The value is also
	// a key of the resume effect, so setting it re-runs that effect.
	val qrisShopName = remember { mutableStateOf("QRIS Merchant") }
	// Last pushed payment result. Its sequence number keys the handler effect, so each new event
	// is processed even when its payload repeats an earlier one.
	val latestQrisResultEvent = QrisPaymentResultBridge.resultEvent.collectAsStateWithLifecycle()
	val selectedReceivedPayment = remember { mutableStateOf<OrderReceivedPaymentUiState?>(null) }
	val showPaymentRevokeDialog = remember { mutableStateOf(false) }
	val pendingRefundMethod = remember { mutableStateOf<OrderRefundMethod?>(null) }
	val pendingRefundRemark = remember { mutableStateOf("") }
	val refundSubmitting = remember { mutableStateOf(false) }
	// Shared busy flag for discount saves, passed on as discountSaving and paymentLocked. While it
	// is true the discount handlers return early and the payment inputs stay disabled. It is keyed
	// on the order, so a save still running for an old order does not lock the next one.
	val settlementPanelBusy = remember(params.pageState.orderId) {
		mutableStateOf(false)
	}
	// Working copy of the discount that the calculator reads. A successful save writes the saved
	// value here, so the summary changes before the page state reloads.
	val localSettlementDiscount = remember(
		params.pageState.orderId,
		params.pageState.orderRevision,
		params.pageState.settlementDiscount
	) {
		mutableStateOf(params.pageState.settlementDiscount)
	}
	// Working copy of the manual fee amounts by fee id. It is re-seeded whenever the saved map in
	// the page state changes.
	val localManualAdditionalFeeAmounts = remember(
		params.pageState.orderId,
		params.pageState.manualAdditionalFeeAmounts
	) {
		mutableStateOf(params.pageState.manualAdditionalFeeAmounts)
	}

	// Amount the discount and free-order dialogs are built on. It is zero whenever payment
	// controls are hidden, because the calculator is only called while they show.
	val discountAvailableAmount = remember(
		params.pageState.settlementItems,
		showPaymentControls,
		params.pageState.settlementMoney
	) {
		when {
			showPaymentControls -> OrderSettlementCalculator.calculateDiscountAvailableAmount(
				params.pageState.settlementItems,
				params.pageState.settlementMoney
			)
			else -> BigDecimal.ZERO
		}
	}
	// The reason lists and their defaults are rebuilt only when the shop notes change.
	val discountReasonOptions = remember(shopNotes) {
		shopNotes.toShopNoteTexts(ShopNoteType.TABLE_OR_ORDER_DISCOUNT_REASON)
	}
	val discountReasonDefault = remember(shopNotes) {
		shopNotes.toDefaultShopNoteText(ShopNoteType.TABLE_OR_ORDER_DISCOUNT_REASON)
	}
	val freeReasonOptions = remember(shopNotes) { shopNotes.toShopNoteTexts(ShopNoteType.FREE_REASON) }
	val freeReasonDefault = remember(shopNotes) { shopNotes.toDefaultShopNoteText(ShopNoteType.FREE_REASON) }
	// Holder for the discount and operation dialog flags. A new instance per order and desk
	// discards any pending authorization step or open operation dialog.
	val settlementDialogState = remember(
		params.pageState.orderId,
		params.deskId
	) { OrderSettlementDialogState() }
	val showMemberBindDialog = remember { mutableStateOf(false) }
	val memberBindSubmitting = remember { mutableStateOf(false) }
	val showWaiterDialog = remember { mutableStateOf(false) }
	val showOrderRemarkDialog = remember { mutableStateOf(false) }
	val showDinerNumberDialog = remember { mutableStateOf(false) }
	val showMoveDeskDialog = remember { mutableStateOf(false) }
	// Filled by loadMoveDeskOptions before the move dialog opens. The dialog reads the list at
	// composition time.
	val moveDeskTargets = remember { mutableStateOf<List<OrderMoveDeskUiState>>(emptyList()) }
	val showSplitOrderDialog = remember { mutableStateOf(false) }
	val cancelOrderSubmitting = remember { mutableStateOf(false) }
	val showCancelOrderDialog = remember { mutableStateOf(false) }
	// The line being edited and the edit mode. EDIT_SUBMITTED makes the action rail show the
	// refund and dish-remark actions.
	val editModeSelectedId = remember { mutableStateOf<Long?>(null) }
	val editMode = remember { mutableStateOf(OrderActionEditMode.NONE) }
	val showDishRemarkDialog = remember { mutableStateOf(false) }
	val showRefundDishDialog = remember { mutableStateOf(false) }
	val refundDishSubmitting = remember { mutableStateOf(false) }
	val serviceStaffId = remember(params.pageState.orderId, params.pageState.serviceStaffId) {
		mutableStateOf(params.pageState.serviceStaffId)
	}
	val waiterName = remember(params.pageState.orderId, params.pageState.waiterName) {
		mutableStateOf(params.pageState.waiterName)
	}
	// The refund target is kept twice: as the selected dish, and as loose name, quantity and id
	// fields. The refund dialog falls back to the loose fields when the dish no longer resolves
	// from the current list.
	val selectedRefundDish = remember { mutableStateOf<OrderDishUiState?>(null) }
	val refundDishName = remember { mutableStateOf<String?>(null) }
	val refundDishQuantity = remember { mutableStateOf<Int?>(null) }
	val refundDishItemId = remember { mutableStateOf<Long?>(null) }
	val refundDishPackageItemId = remember { mutableStateOf<Long?>(null) }

	// Order id captured for this composition. The callbacks built below close over it, and the
	// authorization entries are keyed on it.
	val currentOrderId = params.pageState.orderId
	// Shared with the top-bar request effect below. The change is launched only for a known order
	// and a dining type different from the one held.
	val onQuickOrderDiningTypeChange: (StartOrderDiningType) -> Unit = { diningType ->
		changeQuickOrderDiningType(currentOrderId, coroutineScope, selectedDiningType, params, context, diningType)
	}

	// Keyed on the order and desk pair, unlike the other authorizations, which are keyed on the
	// order alone.
	val dinerAuthorization = rememberAuthorizedOperation(
		"pos_tableOrder_editOrderInfo",
		currentOrderId to params.deskId
	)
	// Keyed on the request flag. consumeGuestDialogRequest must return true before the
	// authorization starts, so a request already consumed is ignored when the effect runs again.
	CoreLaunchedEffect(params.topBarController?.guestDialogRequested) {
		val topBarController = params.topBarController
		if (topBarController != null && topBarController.consumeGuestDialogRequest()) {
			dinerAuthorization.begin { showDinerNumberDialog.value = true }
		}
	}

	// Keyed on a version counter rather than the dining type, so asking for the same type twice
	// still re-runs. The null-safe let skips runs that carry no requested type.
	CoreLaunchedEffect(params.topBarController?.diningTypeRequestVersion) {
		params.topBarController?.requestedDiningType?.let(onQuickOrderDiningTypeChange)
	}

	// Order the cancel dialog targets, set from the action rail. The dialog shows only while both
	// this and its flag are set.
	val cancelOrderId = remember { mutableStateOf<Long?>(null) }

	// Only the selected-order layout loads payment data; in the other layout the early return
	// skips both loads.
	CoreLaunchedEffect(useSelectedOrderLayout, showPaymentControls) {
		if (!useSelectedOrderLayout) {
			return@CoreLaunchedEffect
		}
		// Let the first frame render before loading payment data.
		withFrameNanos { }
		// The QRIS shop name always loads once the selected layout is shown. The cash receipt
		// amounts are preloaded on the IO dispatcher only when payment controls are visible.
		launch { loadQrisShopName(qrisShopName) }
		if (showPaymentControls) {
			launch(Dispatchers.IO) { preloadCashReceiptAmounts() }
		}
	}

	val dishes = params.pageState.dishes
	// Data-scope token captured once per order. It goes to the refund, revoke and cancel flows, so
	// their work carries the shop scope that was current when this order was opened.
	val dataScopeToken = remember(currentOrderId) { ShopDataScope.captureToken() }

	// Keeps the refund selection pointing at the current dish list. A dish that no longer resolves
	// clears the whole selection, the edit mode and both dish dialogs. A dish that resolves to a
	// changed object replaces the old copy.
	CoreLaunchedEffect(
		dishes,
		selectedRefundDish.value?.id,
		showRefundDishDialog.value
	) {
		// When preserveRefundDishSelection returns true for the dialog flag and an empty list, the
		// effect leaves every holder as it is.
		if (preserveRefundDishSelection(showRefundDishDialog.value, dishes.isEmpty())) {
			return@CoreLaunchedEffect
		}
		// Nothing to sync when no refund dish is selected.
		val selectedDish = selectedRefundDish.value ?: return@CoreLaunchedEffect
		val activeDish = resolveCurrentRefundDish(selectedDish, dishes)
		if (activeDish == null) {
			selectedRefundDish.value = null
			selectedDishId.value = null
			editModeSelectedId.value = null
			editMode.value = OrderActionEditMode.NONE
			showRefundDishDialog.value = false
			showDishRemarkDialog.value = false
		} else if (activeDish != selectedDish) {
			selectedRefundDish.value = activeDish
		}
	}

	// Rows are built from the settlement items only in the selected layout when the dish list is
	// empty. In every other case the dish panel receives an empty list.
	val settledSelectedItems = if (useSelectedOrderLayout && dishes.isEmpty()) {
		remember(
			params.pageState.settlementItems,
			params.pageState.settlementPackageItems,
			params.pageState.settlementPackageChildrenByItemId
		) {
			buildSettledSelectedItems(
				params.pageState.settlementItems,
				params.pageState.settlementPackageItems,
				params.pageState.settlementPackageChildrenByItemId
			)
		}
	} else {
		emptyList()
	}

	// Count shown in the selected layout; the other layout gets zero.
	val selectedTotalCount = if (useSelectedOrderLayout) {
		params.pageState.orderedItemCount
	} else {
		0
	}
	val resolvedSelectedDiscountId = selectedDiscountId.value
	// Options are copied with selected set only on the matching id. Keying on the resolved id
	// makes a local pick re-mark the list at once. Hidden payment controls yield no options.
	val discountOptions = remember(
		params.pageState.discountOptions,
		showPaymentControls,
		resolvedSelectedDiscountId
	) {
		if (!showPaymentControls) {
			emptyList()
		} else {
			params.pageState.discountOptions.map { option ->
				option.copy(selected = option.id == selectedDiscountId.value)
			}
		}
	}
	// Lookup from pay channel id to channel. It resolves each payment method's channel code, label
	// and offline ability.
	val payChannelMap = remember(params.pageState.payChannels) {
		params.pageState.payChannels.associateBy { it.id }
	}

	// Resume a POS QRIS session that was still pending when the page was left.
	CoreLaunchedEffect(
		params.workflowUiState.stage,
		currentOrderId,
		qrisShopName.value
	) {
		// Only the PAY and CHECKOUT stages resume a session. Other stages leave any stored session
		// alone.
		if (
			params.workflowUiState.stage != OrderWorkflowStage.PAY &&
			params.workflowUiState.stage != OrderWorkflowStage.CHECKOUT
		) {
			return@CoreLaunchedEffect
		}
		val orderId = currentOrderId ?: return@CoreLaunchedEffect
		// An open dialog means a payment is already on screen, so nothing is reloaded over it.
		if (qrisPaymentDialogState.value != null) {
			return@CoreLaunchedEffect
		}
		// The stored session is read on the IO dispatcher. With no stored session the effect ends
		// here.
		val pendingSession = withContext(Dispatchers.IO) {
			loadQrisPendingSession(orderId)
		} ?: return@CoreLaunchedEffect
		// Sessions started from another source are not resumed on this page.
		if (pendingSession.source != QrisSessionSource.POS) {
			return@CoreLaunchedEffect
		}
		// A failed check is logged and becomes a null result, so the session is reopened rather
		// than treated as completed. Cancellation is rethrown, so leaving the composition still
		// stops the effect.
		val localPaymentsResult = try {
			Result.success(
				QrisPaymentLocalCompletionCoordinator.loadLocallyCompletedPaymentLines(pendingSession)
			)
		} catch (error: Throwable) {
			if (error is CancellationException) {
				throw error
			}
			Result.failure(error)
		}
		localPaymentsResult.exceptionOrNull()?.let { error ->
			CoreLogger.e(
				"mPayment",
				"订单页核对在线支付本地完成态失败 orderId=$orderId",
				error
			)
		}
		// No locally completed lines means the payment is still open. All QRIS holders are
		// restored from the session and the dialog is shown again. An unknown channel code ends
		// the effect with nothing restored.
		if (localPaymentsResult.getOrNull() == null) {
			val channelCode = PaymentChannelCode.fromValue(
				pendingSession.channelSnapshot.transactionChannelCode
			) ?: return@CoreLaunchedEffect
			val isCdcp = channelCode == PaymentChannelCode.CDCP_V1
			val createdAtMillis = pendingSession.createdAtMillis
			qrisPaymentChannelSnapshot.value = pendingSession.channelSnapshot
			qrisRemotePayment.value = pendingSession.remotePayment
			qrisPaymentOrderId.value = pendingSession.orderId
			qrisPaymentDeskId.value = pendingSession.deskId
			qrisPaymentAmount.value = pendingSession.amount
			qrisPaymentChangeAmount.value = pendingSession.changeAmount
			qrisPaymentCreatedAtMillis.value = createdAtMillis
			// The stored pay name wins. A blank one falls back to the CDCP or the QRIS label.
			val payName = pendingSession.remotePayment.payName.orEmpty().ifBlank {
				context.getString(
					if (isCdcp) CoreR.string.core_common_cdcp_payment else R.string.pos_qris_payment
				)
			}
			// CDCP payments run on a terminal, so they get no QR content and no refresh countdown.
			// QRIS gets its stored code and the seconds left, computed from the session creation
			// time and the current clock.
			qrisPaymentDialogState.value = OrderQrisPaymentDialogUiState(
				channelCode,
				payName,
				qrisShopName.value,
				payName,
				pendingSession.amount,
				if (isCdcp) "" else pendingSession.remotePayment.qrCode.orEmpty(),
				false,
				refreshSecondsRemaining = if (!isCdcp) {
					qrisPaymentRefreshSecondsRemaining(createdAtMillis, System.currentTimeMillis())
				} else {
					null
				},
				payNo = pendingSession.remotePayment.payNo
			)
			return@CoreLaunchedEffect
		}
		// Reached only when the payment already completed locally. The leftover session is
		// removed; a failed removal is logged as a warning, and the page is still told the payment
		// completed.
		val cleanupResult = try {
			withContext(Dispatchers.IO) {
				removeQrisPendingSession(pendingSession, orderId)
			}
			Result.success(Unit)
		} catch (error: Throwable) {
			if (error is CancellationException) {
				throw error
			}
			Result.failure(error)
		}
		cleanupResult.exceptionOrNull()?.let { error ->
			CoreLogger.w(
				"mPayment",
				"在线支付已完成但遗留会话清理失败 orderId=$orderId paymentId=${pendingSession.remotePayment.id} error=${error.message ?: ""}"
			)
		}
		CoreLogger.i(
			"mPayment",
			"订单页清理已完成在线支付的遗留会话 orderId=$orderId paymentId=${pendingSession.remotePayment.id}"
		)
		// Completion is reported with the stored payment id, which only goes into the log if the
		// callback fails.
		notifyPaymentCompleted(params, orderId, pendingSession.remotePayment.id)
	}

	// Calculated only in the selected layout. The calculator combines items, diners, the local
	// discount, received payments, the config, the erase choice, the order type and the manual
	// fees. The lifecycle status, the recorded summary and the calculated summary then go through
	// resolveOrderSettlementForDisplay, whose result is what the page shows.
	val settlementSummary = if (useSelectedOrderLayout) {
		remember(
			params.pageState.lifecycleStatus,
			params.pageState.settlementMoney,
			params.pageState.recordedSettlementSummary,
			params.pageState.orderType,
			params.pageState.settlementItems,
			params.pageState.settlementConfig,
			localSettlementDiscount.value,
			receivedPayments,
			selectedDinerCount.value,
			selectedEraseConfigId.value,
			localManualAdditionalFeeAmounts.value
		) {
			val calculatedSummary = OrderSettlementCalculator.calculate(
				OrderSettlementCalculationInput(
					params.pageState.settlementItems,
					selectedDinerCount.value,
					localSettlementDiscount.value,
					receivedPayments,
					params.pageState.settlementConfig,
					selectedEraseConfigId.value,
					params.pageState.orderType,
					localManualAdditionalFeeAmounts.value
				),
				params.pageState.settlementMoney
			)
			resolveOrderSettlementForDisplay(
				params.pageState.lifecycleStatus,
				params.pageState.recordedSettlementSummary,
				calculatedSummary
			)
		}
	} else {
		null
	}
	// Outside the selected layout every amount reads as zero, so the resolver below sees zero due
	// and zero received.
	val summary = settlementSummary ?: DEFERRED_ORDER_SETTLEMENT_SUMMARY
	// Resolves the checkout status from due, received and confirmed change in the settlement
	// money. The status decides which actions are offered, and changeDueMinor carries the change
	// in minor units.
	val amountStatusDecision = remember(
		summary.receivedAmount,
		summary.totalDueAmount,
		confirmedChangeAmount.value,
		params.pageState.settlementMoney
	) {
		CheckoutAmountStatusResolver.resolve(
			summary.totalDueAmount,
			summary.receivedAmount,
			confirmedChangeAmount.value,
			params.pageState.settlementMoney
		)
	}
	// Change converted back from minor units by the settlement money. This is the amount the
	// change dialog shows and the settlement completion receives.
	val resolvedCheckoutChangeAmount =
		params.pageState.settlementMoney.fromMinorUnit(amountStatusDecision.changeDueMinor)

	// Fee rows are offered only while payment controls show and nothing has been received. The log
	// line records the resolved configs, the saved amounts and the order type.
	val manualAdditionalFeeItems = remember(
		params.pageState.settlementConfig,
		showPaymentControls,
		params.pageState.orderType,
		localManualAdditionalFeeAmounts.value,
		receivedPayments,
		params.workflowUiState.stage
	) {
		// Manual fees can only be edited before any payment has been received.
		if (showPaymentControls && receivedPayments.isEmpty()) {
			val feeConfigs = OrderSettlementCalculator.resolveManualAdditionalFeeConfigs(
				params.pageState.settlementConfig,
				params.pageState.orderType
			)
			val details = feeConfigs.joinToString { fee ->
				"(id=${fee.id} name=${fee.name} paymentType=${fee.paymentType})"
			}
			CoreLogger.i(
				"mAdditionalFee",
				"manualAdditionalFeeItems resolved=${feeConfigs.size} details=$details savedAmounts=${localManualAdditionalFeeAmounts.value} orderType=${params.pageState.orderType}"
			)
			// A blank fee name becomes an empty name plus the generic extra-fee label resource. A
			// missing saved amount reads as zero, and a zero or negative fee limit is dropped to
			// null.
			feeConfigs.map { fee ->
				val name = fee.name.orEmpty().trim()
				OrderManualAdditionalFeeUiState(
					fee.id,
					name,
					CoreR.string.print_extra_fee.takeIf { name.isBlank() },
					localManualAdditionalFeeAmounts.value[fee.id] ?: BigDecimal.ZERO,
					fee.feeLimit?.takeIf { it > BigDecimal.ZERO }
				)
			}
		} else {
			emptyList()
		}
	}
	// Rebuilt from the config with the current choice marked and priced against the amount before
	// erase. No options while payment controls are hidden.
	val eraseOptions = remember(
		params.pageState.settlementConfig,
		showPaymentControls,
		selectedEraseConfigId.value,
		summary.amountBeforeErase,
		params.pageState.settlementMoney
	) {
		if (showPaymentControls) {
			params.pageState.settlementConfig.eraseConfigs.toEraseOptions(
				selectedEraseConfigId.value,
				summary.amountBeforeErase,
				params.pageState.settlementMoney
			)
		} else {
			emptyList()
		}
	}
	// True only in CHECKOUT with paying enabled, a known order and a status other than
	// PAYMENT_DUE. With three statuses in total, that means CHANGE_DUE or READY_TO_SETTLE.
	val checkoutCompleted = remember(
		params.workflowUiState.stage,
		params.workflowUiState.payEnabled,
		params.pageState.orderId,
		amountStatusDecision.status
	) {
		params.workflowUiState.stage == OrderWorkflowStage.CHECKOUT &&
				params.workflowUiState.payEnabled &&
				params.pageState.orderId != null &&
				amountStatusDecision.status != CheckoutAmountStatus.PAYMENT_DUE
	}
	// The completion rule is delegated to OrderPageStatusResolver with the workflow, order id,
	// amount status and summary item count.
	val canCompleteSettlement = remember(
		params.workflowUiState,
		params.pageState.orderId,
		amountStatusDecision.status,
		summary.orderedItemCount
	) {
		OrderPageStatusResolver.canCompleteSettlement(
			params.workflowUiState,
			params.pageState.orderId,
			amountStatusDecision.status,
			summary.orderedItemCount
		)
	}
	// These three texts come from the page state. They are used only when no summary was
	// calculated.
	val copiesText = stringResource(R.string.pos_copies_in_total_format, params.pageState.orderedItemCount)
	val totalText = stringResource(
		CoreR.string.core_common_total_format,
		formatCurrency(params.pageState.orderedItemAmount, params.pageState.settlementMoney)
	)
	// A positive remaining amount shows what is still due. Zero or less shows the received total
	// instead.
	val amountStatusText = if (params.pageState.remainingAmount > BigDecimal.ZERO) {
		stringResource(
			R.string.pos_still_need_to_pay_format,
			formatCurrency(params.pageState.remainingAmount, params.pageState.settlementMoney)
		)
	} else {
		stringResource(
			CoreR.string.core_common_paid_format,
			formatCurrency(params.pageState.receivedAmount, params.pageState.settlementMoney)
		)
	}

	// Without a summary, only the member, diner and text fields are overridden. With one, the bill
	// rows, received rows, totals and counts are replaced by the calculated values as well, so the
	// panels show local edits before the page state reloads.
	val displayPageState = if (settlementSummary == null) {
		remember(
			params.pageState,
			selectedDinerCount.value,
			selectedMemberId.value,
			selectedMemberName.value,
			copiesText,
			totalText,
			amountStatusText
		) {
			params.pageState.copy(
				memberId = selectedMemberId.value,
				memberTitle = selectedMemberName.value,
				remainingAmountText = amountStatusText,
				orderedCountText = copiesText,
				totalAmountText = totalText,
				settlementDinerCount = selectedDinerCount.value
			)
		}
	} else {
		// Same remaining-or-paid choice as above, but taken from the calculated summary. The total
		// text uses the discounted goods amount.
		val summaryStatusText = if (settlementSummary.remainingAmount > BigDecimal.ZERO) {
			stringResource(
				R.string.pos_still_need_to_pay_format,
				formatCurrency(settlementSummary.remainingAmount, params.pageState.settlementMoney)
			)
		} else {
			stringResource(
				CoreR.string.core_common_paid_format,
				formatCurrency(settlementSummary.receivedAmount, params.pageState.settlementMoney)
			)
		}
		val summaryCopiesText = stringResource(
			R.string.pos_copies_in_total_format,
			settlementSummary.orderedItemCount
		)
		val summaryTotalText = stringResource(
			CoreR.string.core_common_total_format,
			formatCurrency(settlementSummary.discountedGoodsAmount, params.pageState.settlementMoney)
		)
		remember(
			params.pageState,
			settlementSummary,
			localSettlementDiscount.value.type,
			selectedDinerCount.value,
			selectedMemberId.value,
			selectedMemberName.value,
			summaryStatusText,
			summaryCopiesText,
			summaryTotalText
		) {
			params.pageState.copy(
				memberId = selectedMemberId.value,
				memberTitle = selectedMemberName.value,
				billRows = settlementSummary.toBillRows(localSettlementDiscount.value.type),
				receivedRows = settlementSummary.receivedRows.toReceivedRows(params.pageState.settlementMoney),
				totalDueText = settlementSummary.toTotalDueText(),
				receivedAmountText = settlementSummary.toReceivedAmountText(),
				remainingAmountText = summaryStatusText,
				remainingAmount = settlementSummary.remainingAmount,
				receivedAmount = settlementSummary.receivedAmount,
				orderedCountText = summaryCopiesText,
				totalAmountText = summaryTotalText,
				orderedItemCount = settlementSummary.orderedItemCount,
				orderedItemAmount = settlementSummary.discountedGoodsAmount,
				originalTotalAmountText = settlementSummary.toOriginalTotalAmountText(),
				settlementDinerCount = selectedDinerCount.value
			)
		}
	}
	// Desk info is derived from the display state. Then the staff id and waiter text are
	// overridden from the local holders, so a waiter change shows before the page reloads.
	val openDeskInfoState = remember(
		displayPageState.memberId,
		displayPageState.memberTitle,
		displayPageState.waiterName,
		waiterName.value,
		displayPageState.settlementDinerCount,
		displayPageState.orderRemarkText,
		displayPageState.quickOrderDeskRecordId,
		serviceStaffId.value
	) {
		displayPageState.toOrderOpenDeskInfo().copy(
			serviceStaffId = serviceStaffId.value,
			serviceStaffText = waiterName.value
		)
	}
	// Resolved every recomposition. The settlement submission flag and the add-dish flag feed in,
	// so the bottom actions reflect work that is running.
	val bottomActionState = OrderBottomActionUiState.resolve(
		params.workflowUiState,
		false,
		settlementSubmitting.value,
		params.addDishRequesting
	)

	// Mirrors the page to the customer display whenever any shown value changes.
	CoreLaunchedEffect(
		params.workflowUiState.stage,
		displayPageState.dishes,
		displayPageState.totalDueText,
		displayPageState.receivedAmountText,
		displayPageState.remainingAmountText,
		displayPageState.orderedItemAmount,
		displayPageState.billRows,
		displayPageState.receivedRows,
		params.tableName,
		params.deskId,
		openDeskInfoState.guestCountText,
		displayPageState.orderRemarkText
	) {
		val dishLines = displayPageState.dishes.toDishCustomerDisplayLines(context)
		// Guest count is shown only for desk orders.
		val guestCountText = if (params.deskId != null) openDeskInfoState.guestCountText else ""
		// Outside CHECKOUT and PAY the display shows the dish list, or the idle screen when there
		// are no dishes. In those two stages it shows the settlement breakdown together with the
		// received payment rows.
		if (
			params.workflowUiState.stage != OrderWorkflowStage.CHECKOUT &&
			params.workflowUiState.stage != OrderWorkflowStage.PAY
		) {
			if (dishLines.isEmpty()) {
				CustomerDisplayManager.showIdle()
			} else {
				CustomerDisplayManager.showOrder(
					CustomerDisplayPayload(
						title = context.getString(CoreR.string.core_ui_current_order),
						tableName = params.tableName,
						lines = dishLines,
						totalText = formatCurrency(displayPageState.orderedItemAmount),
						remark = displayPageState.orderRemarkText,
						guestCountText = guestCountText
					)
				)
			}
		} else {
			// A bill row with a label resource is resolved through the context. Otherwise its
			// plain label is used.
			val amountLines = displayPageState.billRows.map { row ->
				CustomerDisplayAmountLine(
					row.labelResId?.let { context.getString(it) } ?: row.label,
					row.amountText,
					row.highlight
				)
			}
			val paymentLines = displayPageState.receivedRows.map { row ->
				CustomerDisplayAmountLine(row.label, row.amountText)
			}
			CustomerDisplayManager.showSettlement(
				CustomerDisplayPayload(
					title = context.getString(CoreR.string.core_common_checkout),
					tableName = params.tableName,
					lines = dishLines,
					totalText = displayPageState.totalDueText,
					receivedText = displayPageState.receivedAmountText,
					remainingText = displayPageState.remainingAmountText,
					remark = displayPageState.orderRemarkText,
					guestCountText = guestCountText,
					settlementBreakdownLines = amountLines,
					completedPaymentLines = paymentLines
				)
			)
		}
	}

	// Change text and completed text appear only once checkoutCompleted holds. PAYMENT_DUE never
	// has a status text.
	val checkoutStatusText = when (amountStatusDecision.status) {
		CheckoutAmountStatus.CHANGE_DUE -> if (checkoutCompleted) {
			stringResource(R.string.pos_change_format, formatCurrency(resolvedCheckoutChangeAmount))
		} else {
			null
		}
		CheckoutAmountStatus.READY_TO_SETTLE -> if (checkoutCompleted) {
			stringResource(R.string.pos_settlement_completed)
		} else {
			null
		}
		CheckoutAmountStatus.PAYMENT_DUE -> null
	}
	// True when completion is allowed and no settlement submission is running.
	val canConfirmSettlement = remember(
		amountStatusDecision.status,
		canCompleteSettlement,
		settlementSubmitting.value
	) {
		!settlementSubmitting.value && canCompleteSettlement
	}
	// A callback exists only for CHANGE_DUE or READY_TO_SETTLE while completion is allowed.
	// Otherwise it is null, which makes both the change dialog confirm and the primary action's
	// settle step do nothing. The long key list keeps the captured summary, discount, fees and
	// change current.
	val onConfirmSettlement: ((BigDecimal) -> Unit)? = remember(
		params.pageState.orderId,
		canCompleteSettlement,
		params.pageState.takeNo,
		params.tableName,
		amountStatusDecision.status,
		resolvedCheckoutChangeAmount,
		settlementSubmitting.value,
		checkoutTicketEnabled,
		params.deskId,
		coroutineScope,
		context,
		localSettlementDiscount.value,
		receivedPayments,
		params.pageState.settlementItems,
		selectedDinerCount.value,
		params.pageState.settlementConfig,
		selectedEraseConfigId.value,
		localManualAdditionalFeeAmounts.value,
		summary,
		params.onSplitOrderSelected,
		params.onLocalSettlementChanged
	) {
		when (amountStatusDecision.status) {
			CheckoutAmountStatus.CHANGE_DUE,
			CheckoutAmountStatus.READY_TO_SETTLE -> if (canCompleteSettlement) {
				{ changeAmountToConfirm: BigDecimal ->
					completeOrderSettlement(
						params,
						coroutineScope,
						settlementSubmitting,
						context,
						lifecycleScope,
						resolvedCheckoutChangeAmount,
						summary,
						localSettlementDiscount,
						localManualAdditionalFeeAmounts,
						selectedEraseConfigId,
						settlementDialogState,
						checkoutTicketEnabled,
						changeAmountToConfirm
					)
				}
			} else {
				null
			}
			CheckoutAmountStatus.PAYMENT_DUE -> null
		}
	}
	// Split is off when the order cannot split, when the stage is SETTLE, REFUSE, CANCEL, RETURN
	// or VOID, or once any payment has been received.
	val splitOrderDisabled = !params.pageState.canSplitOrder ||
			params.workflowUiState.stage == OrderWorkflowStage.SETTLE ||
			params.workflowUiState.stage == OrderWorkflowStage.REFUSE ||
			params.workflowUiState.stage == OrderWorkflowStage.CANCEL ||
			params.workflowUiState.stage == OrderWorkflowStage.RETURN ||
			params.workflowUiState.stage == OrderWorkflowStage.VOID ||
			receivedPayments.isNotEmpty()

	// Restarted whenever the payment id, creation time, channel or any dialog busy flag changes.
	// repeatOnLifecycle runs the refresh loop only while the owner is at least STARTED and cancels
	// it when the owner drops below that.
	CoreLaunchedEffect(
		qrisRemotePayment.value?.id,
		qrisPaymentCreatedAtMillis.value,
		qrisPaymentDialogState.value?.channelCode,
		qrisPaymentDialogState.value?.loading,
		qrisPaymentDialogState.value?.confirming,
		qrisPaymentDialogState.value?.canceling,
		qrisPaymentDialogState.value?.refreshing,
		qrisPaymentDialogState.value?.blockingErrorMessage
	) {
		lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
			QrisPaymentRefreshLoop(
				coroutineScope,
				qrisPaymentDialogState,
				qrisPaymentCreatedAtMillis,
				context,
				qrisPaymentOrderId,
				qrisRemotePayment,
				params,
				qrisPaymentChannelSnapshot,
				qrisPaymentDeskId,
				qrisPaymentAmount,
				qrisPaymentChangeAmount
			).invoke(this)
		}
	}

	// Handles the payment result pushed for the QRIS payment currently shown on this page.
	CoreLaunchedEffect(
		latestQrisResultEvent.value?.sequence,
		qrisPaymentOrderId.value,
		qrisPaymentChannelSnapshot.value?.paymentMethodId,
		qrisRemotePayment.value?.id
	) {
		// Events are ignored unless they come from the POS, match the current shop and the order
		// whose payment is on screen, and carry a payment id.
		val event = latestQrisResultEvent.value ?: return@CoreLaunchedEffect
		if (event.source != QrisSessionSource.POS) {
			return@CoreLaunchedEffect
		}
		val orderId = qrisPaymentOrderId.value ?: return@CoreLaunchedEffect
		val activePayment = qrisRemotePayment.value ?: return@CoreLaunchedEffect
		val currentShopId = ShopDataScope.currentShopIdOrNull()
		if (currentShopId == null || event.shopId != currentShopId || event.orderId != orderId) {
			return@CoreLaunchedEffect
		}
		val paymentId = event.paymentId ?: return@CoreLaunchedEffect
		val activePaymentId = activePayment.id
		// The persisted session is read to match the event. A read failure is logged and treated
		// as no session; cancellation is rethrown.
		val persistedSession = try {
			withContext(Dispatchers.IO) {
				QrisPersistedSessionLoader(event, orderId).invoke(this)
			}
		} catch (error: CancellationException) {
			throw error
		} catch (error: Throwable) {
			CoreLogger.e(
				"mPayment",
				"在线支付到账推送处理时本地会话读取失败 orderId=$orderId paymentId=$paymentId",
				error
			)
			null
		}
		val persistedPayment = persistedSession?.resolveRemotePayment(paymentId, null)
		// The event counts if its payment id equals either the payment on screen or the one
		// resolved from the persisted session. Otherwise it belongs to another payment and is
		// dropped.
		val paymentMatches = activePaymentId == paymentId || persistedPayment?.id == paymentId
		if (!paymentMatches) {
			return@CoreLaunchedEffect
		}
		// The pushed result is mapped to one of two actions: return to settlement after a failed
		// terminal payment, or complete the active payment.
		when (resolveOnlineTerminalPaymentRecoveryAction(event.result)) {
			OnlineTerminalPaymentRecoveryAction.RETURN_TO_SETTLEMENT -> {
				// The failed payment's local traces are cleaned on IO. A cleanup failure is only
				// logged; the page still clears its QRIS state, hands the order back to settlement
				// and shows the failure notice.
				val restoreResult = try {
					withContext(Dispatchers.IO) {
						QrisPaymentResultCleanup(event, orderId, paymentId).invoke(this)
					}
					Result.success(Unit)
				} catch (error: Throwable) {
					if (error is CancellationException) {
						throw error
					}
					Result.failure(error)
				}
				restoreResult.exceptionOrNull()?.let { error ->
					CoreLogger.e(
						"mPayment",
						"在线终端支付失败后恢复结算状态失败 orderId=$orderId paymentId=$paymentId",
						error
					)
				}
				clearQrisPaymentState(
					qrisPaymentDialogState,
					qrisPaymentChannelSnapshot,
					qrisRemotePayment,
					qrisPaymentOrderId,
					qrisPaymentDeskId,
					qrisPaymentAmount,
					qrisPaymentChangeAmount,
					qrisPaymentCreatedAtMillis
				)
				// The return callback may be null. The error notice shows either way.
				params.onPaymentReturnedToSettlement?.invoke(orderId)
				CoreProminentNoticeManager.showError(
					context.getString(R.string.pos_payment_failed_try_again)
				)
			}
			OnlineTerminalPaymentRecoveryAction.COMPLETE_ACTIVE_PAYMENT -> {
				// The persisted payment is preferred over the one in memory, and the persisted
				// channel snapshot over the remembered one.
				val completedPayment = persistedPayment ?: activePayment
				val channelSnapshot = persistedSession?.channelSnapshot ?: qrisPaymentChannelSnapshot.value
				// With no snapshot at all, the confirmed fact is still published with the dialog's
				// pay name, falling back to its title. The shared success path then runs without
				// the enqueue step that completeConfirmedQrisPayment adds.
				if (channelSnapshot == null) {
					CoreLogger.e(
						"mPayment",
						"在线支付到账但缺少冻结渠道快照 orderId=$orderId paymentId=$paymentId"
					)
					val payName = qrisPaymentDialogState.value?.payName.orEmpty().ifBlank {
						qrisPaymentDialogState.value?.title.orEmpty()
					}
					RemoteConfirmedPaymentProjectionCoordinator.publishConfirmedPaymentFact(
						orderId,
						completedPayment,
						payName,
						qrisPaymentAmount.value
					)
					deliverConfirmedOnlinePayment(
						context,
						params,
						qrisPaymentDialogState,
						qrisPaymentChannelSnapshot,
						qrisRemotePayment,
						qrisPaymentOrderId,
						qrisPaymentDeskId,
						qrisPaymentAmount,
						qrisPaymentChangeAmount,
						qrisPaymentCreatedAtMillis,
						orderId,
						completedPayment
					)
					return@CoreLaunchedEffect
				}
				// With a snapshot, the persisted session is reused with the completed payment. If
				// none was stored, a session is rebuilt from the remembered QRIS holders, using
				// the current time when no creation time was kept.
				val completedSession = persistedSession?.copy(remotePayment = completedPayment)
					?: QrisPendingSession(
						event.shopId,
						orderId,
						channelSnapshot.paymentMethodId,
						qrisPaymentAmount.value,
						qrisPaymentChangeAmount.value,
						qrisPaymentDeskId.value,
						QrisSessionSource.POS,
						channelSnapshot = channelSnapshot,
						remotePayment = completedPayment,
						createdAtMillis = qrisPaymentCreatedAtMillis.value ?: System.currentTimeMillis()
					)
				// Marking the dialog confirming and not refreshing also changes keys of the
				// refresh effect above, so that effect restarts with the new flags.
				qrisPaymentDialogState.value = qrisPaymentDialogState.value?.copy(
					confirming = true,
					refreshing = false
				)
				completeConfirmedQrisPayment(
					context,
					params,
					qrisPaymentDialogState,
					qrisPaymentChannelSnapshot,
					qrisRemotePayment,
					qrisPaymentOrderId,
					qrisPaymentDeskId,
					qrisPaymentAmount,
					qrisPaymentChangeAmount,
					qrisPaymentCreatedAtMillis,
					completedSession
				)
			}
		}
	}

	// Separate authorization instances per dialog, each keyed on the current order, even where the
	// permission code repeats. The order-info instance also guards member binding and member
	// selection.
	val orderInfoAuthorization = rememberAuthorizedOperation("pos_tableOrder_editOrderInfo", currentOrderId)
	val discountAuthorization = rememberAuthorizedOperation("pos_tableOrder_discountOrder", currentOrderId)
	val freeOrderAuthorization = rememberAuthorizedOperation("pos_tableOrder_freeOrder", currentOrderId)
	val waiterAuthorization = rememberAuthorizedOperation("pos_tableOrder_editOrderInfo", currentOrderId)
	val remarkAuthorization = rememberAuthorizedOperation("pos_tableOrder_editOrderInfo", currentOrderId)
	val moveDeskAuthorization = rememberAuthorizedOperation("pos_tableOrder_moveDesk", currentOrderId)
	val restructureAuthorization = rememberAuthorizedOperation("pos_tableOrder_restructureOrder", currentOrderId)
	// Keyed on the refund target fields and the selected dish as well, so its key changes whenever
	// the targeted dish changes.
	val dishRemarkAuthorization = rememberAuthorizedOperation(
		"pos_tableOrder_editOrderInfo",
		listOf(
			currentOrderId,
			refundDishItemId.value,
			refundDishPackageItemId.value,
			selectedRefundDish.value
		)
	)
	// Keyed on the data-scope token and both item ids of the selected dish, in addition to the
	// stored refund fields.
	val refundDishAuthorization = rememberAuthorizedOperation(
		"pos_tableOrder_refundDish",
		listOf(
			dataScopeToken,
			currentOrderId,
			refundDishItemId.value,
			refundDishPackageItemId.value,
			selectedRefundDish.value?.itemId,
			selectedRefundDish.value?.packageItemId
		)
	)

	// Three slots: the dish panel, the action rail, and the settlement panel passed as the
	// trailing content.
	Box(modifier = Modifier.fillMaxSize()) {
		OrderPageLayout(
			{
				OrderDetailDishPanel(
					useSelectedOrderLayout,
					params,
					openDeskInfoState,
					displayPageState,
					settledSelectedItems,
					selectedTotalCount,
					guestTicketEnabled,
					kitchenTicketEnabled,
					bottomActionState,
					orderInfoAuthorization,
					selectedDishId,
					selectedDishItemId,
					currentOrderId,
					context,
					coroutineScope,
					dishes,
					showMemberBindDialog,
					editModeSelectedId,
					editMode,
					refundDishName,
					refundDishQuantity,
					refundDishItemId,
					refundDishPackageItemId,
					selectedRefundDish
				)
			},
			{
				OrderDetailActionPanel(
					params,
					splitOrderDisabled,
					refundDishAuthorization,
					dishRemarkAuthorization,
					currentOrderId,
					moveDeskAuthorization,
					coroutineScope,
					context,
					remarkAuthorization,
					restructureAuthorization,
					settlementDialogState,
					onOpenCashDrawer,
					waiterAuthorization,
					waiterName,
					editMode,
					showRefundDishDialog,
					showDishRemarkDialog,
					moveDeskTargets,
					showMoveDeskDialog,
					showOrderRemarkDialog,
					showSplitOrderDialog,
					cancelOrderId,
					showCancelOrderDialog,
					showWaiterDialog
				)
			}
		) {
			OrderDetailSettlementPanel(
				params,
				showPaymentControls,
				displayPageState,
				visualState,
				discountOptions,
				payChannelMap,
				settlementPanelBusy,
				selectedDiscountId,
				localSettlementDiscount,
				settlementDialogState,
				selectedEraseConfigId,
				coroutineScope,
				context,
				selectedDinerCount,
				receivedPayments,
				localManualAdditionalFeeAmounts,
				selectedPaymentMethodId,
				amountStatusDecision,
				summary,
				currentOrderId,
				checkoutCompleted,
				checkoutStatusText,
				canConfirmSettlement,
				resolvedCheckoutChangeAmount,
				onConfirmSettlement,
				eraseOptions,
				manualAdditionalFeeItems,
				checkoutTicketEnabled,
				settlementSubmitting,
				paymentDialogChannel,
				showPaymentDialog,
				memberPaymentChannel,
				showMemberPaymentDialog,
				refundSubmitting,
				selectedReceivedPayment,
				showPaymentRevokeDialog
			)
		}

		// Reprint and rush confirms close the dialog and launch their work. The change confirm
		// forwards to onConfirmSettlement, which may be null and then does nothing.
		OrderOperationDialogHost(
			settlementDialogState.operationDialogState,
			settlementSubmitting.value,
			{ dismissOperationDialog(settlementDialogState, settlementSubmitting) },
			{ first: Boolean, second: Boolean ->
				confirmOperationDialog(currentOrderId, settlementDialogState, coroutineScope, context, first, second)
			},
			{ retryOperationDialog(currentOrderId, settlementDialogState, coroutineScope, context) },
			{ changeAmountToConfirm: BigDecimal ->
				onConfirmSettlement?.invoke(changeAmountToConfirm)
			}
		)

		// The discount and free-order dialogs sit inside their authorization content. Their flags
		// are raised by the pending-authorization step below after the prompt succeeds.
		if (settlementDialogState.wholeDiscountDialogVisible) {
			CoreAuthorizedOperationContent(discountAuthorization) {
				WholeDiscountDialogContent(
					discountAvailableAmount,
					discountReasonOptions,
					discountReasonDefault,
					settlementDialogState,
					currentOrderId,
					selectedEraseConfigId,
					params,
					settlementPanelBusy,
					coroutineScope,
					context,
					selectedDinerCount,
					receivedPayments,
					localManualAdditionalFeeAmounts,
					localSettlementDiscount,
					selectedDiscountId
				)
			}
		}
		if (settlementDialogState.freeOrderDialogVisible) {
			CoreAuthorizedOperationContent(freeOrderAuthorization) {
				FreeOrderDialogContent(
					discountAvailableAmount,
					freeReasonOptions,
					freeReasonDefault,
					settlementDialogState,
					currentOrderId,
					selectedEraseConfigId,
					params,
					settlementPanelBusy,
					coroutineScope,
					context,
					selectedDinerCount,
					receivedPayments,
					localManualAdditionalFeeAmounts,
					localSettlementDiscount,
					selectedDiscountId
				)
			}
		}

		// Only the two option ids that need a permission map to a code. Any other pending id shows
		// no prompt.
		val pendingAuthorizationCode = when (settlementDialogState.pendingDiscountOptionId) {
			"manual_discount" -> "pos_tableOrder_discountOrder"
			"free_order" -> "pos_tableOrder_freeOrder"
			else -> null
		}
		if (settlementDialogState.discountAuthorizationVisible && pendingAuthorizationCode != null) {
			// The free-order code uses its own operation; the manual discount code uses the
			// discount operation.
			val pendingOperation = if (pendingAuthorizationCode == "pos_tableOrder_freeOrder") {
				freeOrderAuthorization
			} else {
				discountAuthorization
			}
			// Cancel clears the pending option and cancel flag. On success, a pending cancel saves
			// an empty discount; otherwise the dialog matching the pending option is opened.
			CoreAuthorizePendingOperation(
				pendingAuthorizationCode,
				currentOrderId,
				{
					settlementDialogState.discountAuthorizationVisible = false
					settlementDialogState.pendingDiscountOptionId = null
					settlementDialogState.pendingDiscountCancel = false
				},
				{
					settlementDialogState.discountAuthorizationVisible = false
					if (settlementDialogState.pendingDiscountCancel) {
						cancelSettlementDiscount(
							settlementDialogState,
							params,
							coroutineScope,
							selectedEraseConfigId,
							settlementPanelBusy,
							context,
							receivedPayments,
							selectedDinerCount,
							localManualAdditionalFeeAmounts,
							localSettlementDiscount,
							selectedDiscountId
						)
					} else {
						when (settlementDialogState.pendingDiscountOptionId) {
							"manual_discount" -> settlementDialogState.wholeDiscountDialogVisible = true
							"free_order" -> settlementDialogState.freeOrderDialogVisible = true
						}
					}
				},
				pendingOperation
			)
		}

		val paymentChannel = paymentDialogChannel.value
		// Shown only while both the flag and a channel are set. The dialog state is built against
		// the current remaining amount.
		if (showPaymentDialog.value && paymentChannel != null) {
			val paymentDialogUiState = paymentChannel.toPaymentDialogUiState(payChannelMap, summary.remainingAmount)
			// Submitting requires the pay permission for this order before submitOrderPayment runs
			// with the entered amount.
			val onPay = authorizedCallback("pos_tableOrder_payOrder", params.pageState.orderId) { amount: BigDecimal ->
				submitOrderPayment(
					params,
					paymentChannel,
					payChannelMap,
					summary,
					coroutineScope,
					settlementSubmitting,
					showPaymentDialog,
					paymentDialogChannel,
					context,
					qrisPaymentChannelSnapshot,
					qrisPaymentOrderId,
					qrisPaymentDeskId,
					qrisPaymentAmount,
					qrisPaymentChangeAmount,
					qrisRemotePayment,
					qrisPaymentCreatedAtMillis,
					qrisShopName,
					qrisPaymentDialogState,
					selectedEraseConfigId,
					lifecycleScope,
					amount
				)
			}
			OrderPaymentDialog(
				paymentDialogUiState,
				{
					showPaymentDialog.value = false
					paymentDialogChannel.value = null
				},
				onPay
			)
		}

		// The member payment dialog reads the selected member at composition time. A missing
		// member is handled inside submitMemberPayment.
		val memberChannel = memberPaymentChannel.value
		if (showMemberPaymentDialog.value && memberChannel != null) {
			val memberId = selectedMemberId.value
			val memberPaymentDialogUiState = memberChannel.toMemberPaymentDialogUiState(
				memberId,
				selectedMemberName.value,
				summary.remainingAmount
			)
			// Picking a member needs the order-info permission and opens the member select dialog.
			val onSelectMember = authorizedOperationEntry(orderInfoAuthorization) {
				showMemberSelectDialog.value = true
			}
			// submitMemberPayment receives showMemberSelectDialog as its member-required holder,
			// so paying without a member opens the select dialog.
			val onPay = authorizedCallback("pos_tableOrder_payOrder", currentOrderId) { amount: BigDecimal ->
				submitMemberPayment(
					params,
					memberId,
					context,
					memberChannel,
					payChannelMap,
					coroutineScope,
					settlementSubmitting,
					showMemberSelectDialog,
					showMemberPaymentDialog,
					memberPaymentChannel,
					selectedEraseConfigId,
					amount
				)
			}
			OrderMemberPaymentDialog(
				memberPaymentDialogUiState,
				{
					showMemberPaymentDialog.value = false
					memberPaymentChannel.value = null
					showMemberSelectDialog.value = false
				},
				onSelectMember,
				onPay
			)
		}

		// Member selection reads and writes the page's member id and name holders, which the
		// display state copies on the next recomposition.
		if (showMemberSelectDialog.value) {
			CoreAuthorizedOperationContent(orderInfoAuthorization) {
				MemberSelectDialogContent(
					currentOrderId,
					params,
					context,
					coroutineScope,
					selectedMemberId,
					selectedMemberName,
					memberSelectSubmitting,
					showMemberSelectDialog
				)
			}
		}

		// Dismiss only clears local state. Cancelling the payment needs its own permission and
		// goes through cancelQrisPayment. The third callback checks the payment status on demand.
		val qrisDialogUiState = qrisPaymentDialogState.value
		if (qrisDialogUiState != null) {
			val onCancelPayment = authorizedAction("pos_tableOrder_cancelPayment", currentOrderId) {
				cancelQrisPayment(
					context,
					coroutineScope,
					qrisPaymentDialogState,
					qrisPaymentOrderId,
					qrisPaymentChannelSnapshot,
					qrisRemotePayment,
					qrisPaymentDeskId,
					qrisPaymentAmount,
					qrisPaymentChangeAmount,
					qrisPaymentCreatedAtMillis,
					params,
					displayPageState,
					openDeskInfoState
				)
			}
			OrderScanPaymentDialog(
				qrisDialogUiState,
				{
					dismissQrisPaymentDialog(
						context,
						qrisPaymentDialogState,
						qrisPaymentChannelSnapshot,
						qrisRemotePayment,
						qrisPaymentOrderId,
						qrisPaymentDeskId,
						qrisPaymentAmount,
						qrisPaymentChangeAmount,
						qrisPaymentCreatedAtMillis
					)
				},
				onCancelPayment,
				{
					checkQrisPaymentStatus(
						context,
						coroutineScope,
						qrisPaymentDialogState,
						qrisRemotePayment,
						qrisPaymentChannelSnapshot,
						qrisPaymentOrderId,
						qrisPaymentDeskId,
						qrisPaymentAmount,
						qrisPaymentChangeAmount,
						qrisPaymentCreatedAtMillis,
						params
					)
				}
			)
		}

		val revokePayment = selectedReceivedPayment.value
		if (showPaymentRevokeDialog.value && revokePayment != null) {
			val revokeDialogUiState = revokePayment.toRefundDialogUiState()
			val revokeSubmitting = refundSubmitting.value
			// The permission depends on the chosen refund method: a manually confirmed method
			// needs no code, any other needs the refund-payment permission.
			val onRevoke = authorizedCallback2By(
				currentOrderId to revokePayment.paymentId,
				{ refundMethod: OrderRefundMethod, _: String ->
					if (refundMethod.manualConfirm) null else "pos_tableOrder_refundPayment"
				}
			) { refundMethod: OrderRefundMethod, remark: String ->
				revokeReceivedPayment(
					revokePayment,
					params,
					coroutineScope,
					refundSubmitting,
					pendingRefundMethod,
					pendingRefundRemark,
					showPaymentRevokeDialog,
					dataScopeToken,
					context,
					selectedReceivedPayment,
					refundMethod,
					remark
				)
			}
			OrderPaymentRevokeDialog(
				revokeDialogUiState,
				{
					// Dismiss is ignored while a revoke is running, so the selected payment stays
					// set until the request ends.
					if (!refundSubmitting.value) {
						showPaymentRevokeDialog.value = false
						selectedReceivedPayment.value = null
					}
				},
				onRevoke,
				isProcessing = revokeSubmitting
			)
		}

		// The refund confirm dialog appears once a pending refund method is set for the selected
		// payment. Cancelling it clears the method, the remark and the selection.
		val refundMethod = pendingRefundMethod.value
		val refundPayment = selectedReceivedPayment.value
		if (refundMethod != null && refundPayment != null) {
			val refundConfirmSubmitting = refundSubmitting.value
			val onConfirmRefund = authorizedAction("pos_tableOrder_refundPayment", refundPayment.paymentId) {
				confirmPaymentRefund(
					params,
					coroutineScope,
					refundSubmitting,
					selectedReceivedPayment,
					pendingRefundRemark,
					dataScopeToken,
					refundPayment,
					context,
					pendingRefundMethod
				)
			}
			OrderPaymentRefundConfirmDialog(
				refundMethod,
				refundPayment.amountText,
				{
					pendingRefundMethod.value = null
					pendingRefundRemark.value = ""
					selectedReceivedPayment.value = null
				},
				onConfirmRefund,
				isLoading = refundConfirmSubmitting
			)
		}

		// Member bind, waiter, order remark, diner count and move desk each sit inside their own
		// authorization content and close through their flag holders.
		if (showMemberBindDialog.value) {
			CoreAuthorizedOperationContent(orderInfoAuthorization) {
				MemberBindDialogContent(
					currentOrderId,
					context,
					coroutineScope,
					params,
					selectedMemberId,
					selectedMemberName,
					memberBindSubmitting,
					showMemberBindDialog
				)
			}
		}
		if (showWaiterDialog.value) {
			CoreAuthorizedOperationContent(waiterAuthorization) {
				WaiterDialogContent(currentOrderId, params, serviceStaffId, waiterName, showWaiterDialog)
			}
		}
		if (showOrderRemarkDialog.value) {
			CoreAuthorizedOperationContent(remarkAuthorization) {
				OrderRemarkDialogContent(displayPageState, currentOrderId, params, context, showOrderRemarkDialog)
			}
		}
		if (showDinerNumberDialog.value) {
			CoreAuthorizedOperationContent(dinerAuthorization) {
				DinerNumberDialogSection(currentOrderId, params, context, selectedDinerCount, showDinerNumberDialog)
			}
		}
		if (showMoveDeskDialog.value) {
			CoreAuthorizedOperationContent(moveDeskAuthorization) {
				MoveDeskDialogSection(currentOrderId, params, context, moveDeskTargets, showMoveDeskDialog)
			}
		}
		// Needs a known order. The dialog's own selection callback closes it through
		// handleSplitOrderSelection.
		if (showSplitOrderDialog.value && currentOrderId != null) {
			CoreAuthorizedOperationContent(restructureAuthorization) {
				SplitOrderDialog(
					currentOrderId,
					params.deskId,
					{ showSplitOrderDialog.value = false },
					{ splitOrderId: Long ->
						handleSplitOrderSelection(currentOrderId, params, showSplitOrderDialog, splitOrderId)
					}
				)
			}
		}

		val cancelTargetOrderId = cancelOrderId.value
		if (showCancelOrderDialog.value && cancelTargetOrderId != null) {
			val cancelSubmitting = cancelOrderSubmitting.value
			// Voiding asks for the void permission. The reason and the two booleans reach
			// onCancellationConfirmed, where they arrive as returnInventory and
			// cancelPrintKitchen.
			val onConfirmCancel = authorizedCallback3(
				"pos_tableOrder_voidOrder",
				cancelTargetOrderId
			) { reason: String, first: Boolean, second: Boolean ->
				onCancellationConfirmed(
					params,
					cancelTargetOrderId,
					coroutineScope,
					cancelOrderSubmitting,
					dataScopeToken,
					context,
					guestTicketEnabled,
					showCancelOrderDialog,
					cancelOrderId,
					reason,
					first,
					second
				)
			}
			CancelOrderDialog(
				cancelTargetOrderId,
				ShopNoteType.CANCEL_REASON,
				{
					showCancelOrderDialog.value = false
					cancelOrderId.value = null
				},
				onConfirmCancel,
				{ onSettleRequested(params, showCancelOrderDialog, cancelOrderId) },
				cancelSubmitting
			)
		}

		if (showDishRemarkDialog.value) {
			// The shown remark is resolved from the settled rows and the dish list with both
			// selection ids.
			val dishRemark = OrderDishRemarkResolver.resolveForOrderDetail(
				settledSelectedItems,
				selectedDishItemId.value,
				dishes,
				selectedDishId.value
			)
			// Ids from the stored refund fields are preferred, and the selected dish fills in when
			// they are null. The line id passed on is the item id, or the package item id when
			// there is no item id.
			val remarkItemId = refundDishItemId.value ?: selectedRefundDish.value?.itemId
			val remarkPackageItemId = refundDishPackageItemId.value ?: selectedRefundDish.value?.packageItemId
			CoreAuthorizedOperationContent(dishRemarkAuthorization) {
				DishRemarkDialogSection(
					currentOrderId,
					remarkItemId ?: remarkPackageItemId,
					remarkItemId,
					remarkPackageItemId,
					dishRemark,
					params,
					showDishRemarkDialog
				)
			}
		}

		// Same preservation rule as the refund effect; otherwise the selection is re-resolved
		// against the current list on every recomposition.
		val currentRefundDish = if (preserveRefundDishSelection(showRefundDishDialog.value, dishes.isEmpty())) {
			selectedRefundDish.value
		} else {
			resolveCurrentRefundDish(selectedRefundDish.value, dishes)
		}
		if (showRefundDishDialog.value) {
			// The target comes from the resolved dish first, then from the stored loose fields,
			// and is otherwise empty.
			val dishName: String?
			val refundableQuantity: Int?
			val itemId: Long?
			val packageItemId: Long?
			if (currentRefundDish != null) {
				dishName = currentRefundDish.name
				refundableQuantity = currentRefundDish.refundableQuantity
				itemId = currentRefundDish.itemId
				packageItemId = currentRefundDish.packageItemId
			} else if (refundDishName.value != null) {
				dishName = refundDishName.value
				refundableQuantity = refundDishQuantity.value
				itemId = refundDishItemId.value
				packageItemId = refundDishPackageItemId.value
			} else {
				dishName = null
				refundableQuantity = null
				itemId = null
				packageItemId = null
			}
			// The dialog needs a name, a quantity and at least one of the two ids. Without them
			// the flag is turned off, so the dialog does not stay requested.
			if (dishName != null && refundableQuantity != null && (itemId != null || packageItemId != null)) {
				CoreAuthorizedOperationContent(refundDishAuthorization) {
					RefundDishDialogSection(
						dishName,
						refundableQuantity,
						currentOrderId,
						coroutineScope,
						dataScopeToken,
						packageItemId,
						itemId,
						context,
						params,
						selectedDishId,
						selectedDishItemId,
						refundDishSubmitting,
						showRefundDishDialog,
						editModeSelectedId,
						editMode,
						selectedRefundDish,
						refundDishName,
						refundDishQuantity,
						refundDishItemId,
						refundDishPackageItemId
					)
				}
			} else {
				showRefundDishDialog.value = false
			}
		}
	}
}

// Readers and writers for the order detail page's composable state.
private fun readString2(state: MutableState<String?>): String? = state.value

private fun readLong5(state: MutableState<Long?>): Long? = state.value

private fun readString8(state: MutableState<String?>): String? = state.value

private fun readLong11(state: MutableState<Long?>): Long? = state.value

private fun readLong15(state: MutableState<Long?>): Long? = state.value

private fun readString18(state: MutableState<String?>): String? = state.value

fun readInt21(state: MutableState<Int>): Int = state.value

fun writeInt22(state: MutableState<Int>, value: Int) {
    state.value = value
}

fun readDiningType(state: MutableState<StartOrderDiningType>): StartOrderDiningType = state.value

fun readLong27(state: MutableState<Long?>): Long? = state.value

private fun readShopPayChannel30(state: MutableState<ShopPayChannelEntity?>): ShopPayChannelEntity? = state.value

private fun readBoolean33(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean34(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShopPayChannel36(state: MutableState<ShopPayChannelEntity?>): ShopPayChannelEntity? = state.value

private fun readBoolean39(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean40(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean42(state: MutableState<Boolean>): Boolean = state.value

fun writeBoolean43(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean45(state: MutableState<Boolean>): Boolean = state.value

fun writeBoolean46(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSettlementProcessing(state: MutableState<Boolean>): Boolean = state.value

fun writeSettlementProcessing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBigDecimal51(state: MutableState<BigDecimal?>): BigDecimal? = state.value

fun readQrisDialog54(state: MutableState<OrderQrisPaymentDialogUiState?>): OrderQrisPaymentDialogUiState? = state.value

fun readPaymentChannelSnapshot57(state: MutableState<OrderPaymentChannelSnapshot?>): OrderPaymentChannelSnapshot? = state.value

fun readRemotePaymentResult60(state: MutableState<RemotePaymentResult?>): RemotePaymentResult? = state.value

fun readLong63(state: MutableState<Long?>): Long? = state.value

fun readLong66(state: MutableState<Long?>): Long? = state.value

fun readBigDecimal69(state: MutableState<BigDecimal?>): BigDecimal? = state.value

fun readBigDecimal72(state: MutableState<BigDecimal?>): BigDecimal? = state.value

fun readLong75(state: MutableState<Long?>): Long? = state.value

private fun readString78(state: MutableState<String?>): String? = state.value

private fun readReceivedPayment82(state: MutableState<OrderReceivedPaymentUiState?>): OrderReceivedPaymentUiState? = state.value

private fun readBoolean85(state: MutableState<Boolean>): Boolean = state.value

fun writeBoolean86(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRefundMethod88(state: MutableState<OrderRefundMethod?>): OrderRefundMethod? = state.value

private fun readString91(state: MutableState<String?>): String? = state.value

private fun readBoolean94(state: MutableState<Boolean>): Boolean = state.value

fun writeBoolean95(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean97(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean98(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readSettlementDiscount100(state: MutableState<OrderSettlementDiscount?>): OrderSettlementDiscount? = state.value

fun readDiscountMap103(state: MutableState<Map<Long, BigDecimal>>): Map<Long, BigDecimal> = state.value

private fun readBoolean112(state: MutableState<Boolean>): Boolean = state.value

fun writeBoolean113(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean115(state: MutableState<Boolean>): Boolean = state.value

fun writeBoolean116(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean118(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean119(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean121(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean122(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean124(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean125(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean127(state: MutableState<Boolean>): Boolean = state.value

fun writeBoolean128(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMoveDeskList130(state: MutableState<List<OrderMoveDeskUiState>>): List<OrderMoveDeskUiState> = state.value

private fun readBoolean133(state: MutableState<Boolean>): Boolean = state.value

fun writeBoolean134(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean136(state: MutableState<Boolean>): Boolean = state.value

fun writeBoolean137(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean139(state: MutableState<Boolean>): Boolean = state.value

fun writeBoolean140(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLong142(state: MutableState<Long?>): Long? = state.value

private fun readEditMode145(state: MutableState<OrderActionEditMode?>): OrderActionEditMode? = state.value

private fun readBoolean148(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean149(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean151(state: MutableState<Boolean>): Boolean = state.value

fun writeBoolean152(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean154(state: MutableState<Boolean>): Boolean = state.value

fun writeBoolean155(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLong157(state: MutableState<Long?>): Long? = state.value

private fun readString160(state: MutableState<String?>): String? = state.value

private fun readDishState163(state: MutableState<OrderDishUiState?>): OrderDishUiState? = state.value

private fun readString166(state: MutableState<String?>): String? = state.value

private fun readInt169(state: MutableState<Int?>): Int? = state.value

private fun readLong172(state: MutableState<Long?>): Long? = state.value

private fun readLong175(state: MutableState<Long?>): Long? = state.value

/**
 * 订单号存在且就餐方式有变化时，才异步切换当前订单的就餐方式。
 */
private fun changeQuickOrderDiningType(
    orderId: Long?,
    scope: CoroutineScope,
    diningTypeState: MutableState<StartOrderDiningType>,
    params: OrderDetailPageParams,
    context: Context,
    diningType: StartOrderDiningType
): Unit {
    // The holder is read at call time, so tapping the dining type already held does nothing. The
    // update runs in an isolated launch on the passed scope.
    if (orderId != null && diningType != readDiningType(diningTypeState)) {
        launchIsolated(scope) {
            updateQuickOrderDiningType(orderId, diningType, params, context, diningTypeState)
        }
    }
}

private fun readLong181(state: MutableState<Long?>): Long? = state.value

/**
 * 通知外部登记的支付完成回调，回调异常时记录日志。
 */
fun notifyPaymentCompleted(params: OrderDetailPageParams, orderId: Long, paymentId: Long? = null) {
    // runCatching also catches CancellationException, so it is rethrown to keep cancellation
    // working. Any other failure from the callback is only logged with both ids.
    runCatching { params.onPaymentCompleted?.invoke(orderId) }
        .onFailure {
            if (it is CancellationException) throw it
            CoreLogger.e("mPayment", "支付已完成但页面刷新回调失败 orderId=$orderId paymentId=$paymentId", it)
        }
}

/**
 * 有订单号且结算未在处理中时，先标记处理中，再异步执行结算操作。
 */
private fun completeOrderSettlement(
    params: OrderDetailPageParams,
    scope: CoroutineScope,
    processingState: MutableState<Boolean>,
    context: Context,
    lifecycleScope: LifecycleCoroutineScope,
    pendingChangeAmount: BigDecimal,
    summary: OrderSettlementSummary,
    settlementDiscount: MutableState<OrderSettlementDiscount>,
    manualAdditionalFeeAmounts: MutableState<Map<Long, BigDecimal>>,
    selectedEraseConfigId: MutableState<Long?>,
    dialogState: OrderSettlementDialogState,
    printCheckoutTicket: Boolean,
    enteredChangeAmount: BigDecimal
): Unit {
    // A null order id silently drops the request. Otherwise the processing flag blocks a second
    // completion while one is running.
    val orderId = params.pageState.orderId ?: return
    if (!readSettlementProcessing(processingState)) {
        writeSettlementProcessing(processingState, true)
        // The same processingState is passed in that was set to true just above.
        // pendingChangeAmount and enteredChangeAmount are separate arguments and go into the task
        // at different positions, so their order here must match the task's parameter list.
        launchIsolated(scope) {
            SettlementCompletion(params, orderId, context, lifecycleScope, enteredChangeAmount, pendingChangeAmount, summary, settlementDiscount, manualAdditionalFeeAmounts, selectedEraseConfigId, dialogState, printCheckoutTicket, processingState)
                .invoke(this)
        }
    }
}

/**
 * Saves a discount for the current order. Only on success does it update the local discount, the
 * selected option and the erase choice, and then tell the page the order changed. discountSaving
 * blocks overlapping saves and is reset in finally, also on cancellation. eraseConfigId defaults
 * to null, so callers that pass none reset the erase choice to null on a successful save.
 */
private fun persistSettlementDiscount(
    params: OrderDetailPageParams,
    scope: CoroutineScope,
    selectedEraseConfigId: MutableState<Long?>,
    discountSaving: MutableState<Boolean>,
    context: Context,
    settlementReceivedPayments: List<OrderSettlementPaymentLine>,
    runtimeSettlementDinerCount: MutableState<Int>,
    manualAdditionalFeeAmounts: MutableState<Map<Long, BigDecimal>>,
    activeSettlementDiscount: MutableState<OrderSettlementDiscount>,
    selectedDiscountId: MutableState<String?>,
    discount: OrderSettlementDiscount,
    eraseConfigId: Long? = null
) {
    val orderId = params.pageState.orderId ?: return
    if (discountSaving.value) return
    discountSaving.value = true
    scope.launchIsolated {
        try {
            // The failure result of orderActionWithNotice ends the coroutine here with no further
            // message.
            val saved = orderActionWithNotice(
                context,
                "保存订单优惠 orderId=$orderId",
                R.string.pos_save_failed_please_try_again
            ) {
                saveSettlementDiscount(
                    discountOrderId = orderId,
                    discount = discount,
                    settlementReceivedPayments = settlementReceivedPayments,
                    eraseConfigId = eraseConfigId,
                    runtimeSettlementDinerCount = runtimeSettlementDinerCount,
                    manualAdditionalFeeAmounts = manualAdditionalFeeAmounts
                )
            }.getOrElse {
                // 执行出错时直接结束，不再追加提示
                return@launchIsolated
            }
            if (saved) {
                activeSettlementDiscount.value = discount
                // The selected option is re-derived from the saved discount and the current option
                // list rather than taken from the tap.
                selectedDiscountId.value = resolveSelectedDiscountId(
                    discount,
                    params.pageState.discountOptions
                )
                selectedEraseConfigId.value = eraseConfigId
                params.onOrderChanged?.invoke(orderId)
            } else {
                // A save that finished but returned false shows the generic failure notice and
                // leaves every holder unchanged.
                CoreProminentNoticeManager.showError(
                    context.getString(R.string.pos_save_failed_please_try_again)
                )
            }
        } finally {
            discountSaving.value = false
        }
    }
}

/**
 * Clears the pending discount step and saves an empty OrderSettlementDiscount. No erase id is
 * passed, so a successful cancel also resets the erase choice to null.
 */
private fun cancelSettlementDiscount(
    dialogState: OrderSettlementDialogState,
    params: OrderDetailPageParams,
    scope: CoroutineScope,
    selectedEraseConfigId: MutableState<Long?>,
    discountSaving: MutableState<Boolean>,
    context: Context,
    settlementReceivedPayments: List<OrderSettlementPaymentLine>,
    runtimeSettlementDinerCount: MutableState<Int>,
    manualAdditionalFeeAmounts: MutableState<Map<Long, BigDecimal>>,
    activeSettlementDiscount: MutableState<OrderSettlementDiscount>,
    selectedDiscountId: MutableState<String?>
) {
    dialogState.pendingDiscountOptionId = null
    dialogState.pendingDiscountCancel = false
    persistSettlementDiscount(
        params = params,
        scope = scope,
        selectedEraseConfigId = selectedEraseConfigId,
        discountSaving = discountSaving,
        context = context,
        settlementReceivedPayments = settlementReceivedPayments,
        runtimeSettlementDinerCount = runtimeSettlementDinerCount,
        manualAdditionalFeeAmounts = manualAdditionalFeeAmounts,
        activeSettlementDiscount = activeSettlementDiscount,
        selectedDiscountId = selectedDiscountId,
        discount = OrderSettlementDiscount()
    )
}

/**
 * Handles a tap on a discount option. It records the option and whether it is the one already
 * applied, then does one of three things: opens the authorization prompt, cancels the applied
 * option, or only marks a new preset as selected without saving it. It does nothing while paying
 * is disabled or a save is running.
 */
private fun handleDiscountClick(
    params: OrderDetailPageParams,
    dialogState: OrderSettlementDialogState,
    discountSaving: MutableState<Boolean>,
    selectedDiscountId: MutableState<String?>,
    activeSettlementDiscount: MutableState<OrderSettlementDiscount>,
    scope: CoroutineScope,
    selectedEraseConfigId: MutableState<Long?>,
    context: Context,
    settlementReceivedPayments: List<OrderSettlementPaymentLine>,
    runtimeSettlementDinerCount: MutableState<Int>,
    manualAdditionalFeeAmounts: MutableState<Map<Long, BigDecimal>>,
    discountOptionId: String
) {
    if (!params.workflowUiState.payEnabled || discountSaving.value) return

    val currentDiscount = activeSettlementDiscount.value
    // The option counts as applied only when both the selected id and the current discount agree.
    // For example, a selected id whose discount was replaced on reload is treated as a new pick.
    val isCurrentSelectedDiscount =
        selectedDiscountId.value == discountOptionId &&
            currentDiscount.matchesDiscountOption(discountOptionId)

    // Stored before the branch, so the authorization callbacks can tell a cancel of the current
    // manual discount or free order from a new one.
    dialogState.pendingDiscountOptionId = discountOptionId
    dialogState.pendingDiscountCancel = isCurrentSelectedDiscount
    when {
        // 手动折扣和免单需要弹权限输入框。
        discountOptionId == "manual_discount" || discountOptionId == "free_order" ->
            dialogState.discountAuthorizationVisible = true

        // 当前已经选中的预设折扣再次点击视为取消。
        isCurrentSelectedDiscount -> cancelSettlementDiscount(
            dialogState = dialogState,
            params = params,
            scope = scope,
            selectedEraseConfigId = selectedEraseConfigId,
            discountSaving = discountSaving,
            context = context,
            settlementReceivedPayments = settlementReceivedPayments,
            runtimeSettlementDinerCount = runtimeSettlementDinerCount,
            manualAdditionalFeeAmounts = manualAdditionalFeeAmounts,
            activeSettlementDiscount = activeSettlementDiscount,
            selectedDiscountId = selectedDiscountId
        )

        else -> {
            // 普通折扣只更新页面的选中状态。
            selectedDiscountId.value = discountOptionId
        }
    }
}

/**
 * Resets all eight QRIS holders. Clearing the dialog state hides the scan dialog and lets the
 * resume effect consider the order again.
 */
fun clearQrisPaymentState(
    qrisDialogState: MutableState<OrderQrisPaymentDialogUiState?>,
    channelSnapshotState: MutableState<OrderPaymentChannelSnapshot?>,
    remoteResultState: MutableState<RemotePaymentResult?>,
    pendingOrderIdState: MutableState<Long?>,
    deskIdState: MutableState<Long?>,
    paidAmountState: MutableState<BigDecimal>,
    changeAmountState: MutableState<BigDecimal>,
    createdAtState: MutableState<Long?>
) {
    qrisDialogState.value = null
    channelSnapshotState.value = null
    remoteResultState.value = null
    pendingOrderIdState.value = null
    deskIdState.value = null
    paidAmountState.value = BigDecimal.ZERO
    changeAmountState.value = BigDecimal.ZERO
    createdAtState.value = null
}

/**
 * Shared success path. It clears the QRIS holders first so the dialog closes, shows the success
 * notice, tries the customer display result screen, and then notifies the page.
 */
private suspend fun deliverConfirmedOnlinePayment(
    context: Context,
    params: OrderDetailPageParams,
    qrisDialogState: MutableState<OrderQrisPaymentDialogUiState?>,
    channelSnapshotState: MutableState<OrderPaymentChannelSnapshot?>,
    remoteResultState: MutableState<RemotePaymentResult?>,
    pendingOrderIdState: MutableState<Long?>,
    deskIdState: MutableState<Long?>,
    paidAmountState: MutableState<BigDecimal>,
    changeAmountState: MutableState<BigDecimal>,
    createdAtState: MutableState<Long?>,
    orderId: Long,
    result: RemotePaymentResult
) {
    clearQrisPaymentState(
        qrisDialogState = qrisDialogState,
        channelSnapshotState = channelSnapshotState,
        remoteResultState = remoteResultState,
        pendingOrderIdState = pendingOrderIdState,
        deskIdState = deskIdState,
        paidAmountState = paidAmountState,
        changeAmountState = changeAmountState,
        createdAtState = createdAtState
    )
    CoreProminentNoticeManager.showSuccess(
        context.getString(CoreR.string.core_common_payment_successful)
    )
    // Cancellation is rethrown. Other display failures are logged only, since the payment is
    // already confirmed.
    runCatching {
        CustomerDisplayManager.showPaymentResult(
            context.getString(CoreR.string.core_common_payment_successful),
            context.getString(CoreR.string.core_ui_payment_received),
            true
        )
    }.onFailure {
        if (it is CancellationException) throw it
        CoreLogger.e(
            "mPayment",
            "在线支付已成功但副屏结果展示失败 orderId=$orderId paymentId=${result.id}",
            it
        )
    }
    notifyPaymentCompleted(params, orderId, result.id)
}

/**
 * Publishes and enqueues the confirmed scan payment for the session, then runs the shared success
 * path with the session's order id and remote payment.
 */
suspend fun completeConfirmedQrisPayment(
    context: Context,
    params: OrderDetailPageParams,
    qrisDialogState: MutableState<OrderQrisPaymentDialogUiState?>,
    channelSnapshotState: MutableState<OrderPaymentChannelSnapshot?>,
    remoteResultState: MutableState<RemotePaymentResult?>,
    pendingOrderIdState: MutableState<Long?>,
    deskIdState: MutableState<Long?>,
    paidAmountState: MutableState<BigDecimal>,
    changeAmountState: MutableState<BigDecimal>,
    createdAtState: MutableState<Long?>,
    session: QrisPendingSession
) {
    RemoteConfirmedPaymentProjectionCoordinator.publishAndEnqueueScanPayment(session)
    deliverConfirmedOnlinePayment(
        context = context,
        params = params,
        qrisDialogState = qrisDialogState,
        channelSnapshotState = channelSnapshotState,
        remoteResultState = remoteResultState,
        pendingOrderIdState = pendingOrderIdState,
        deskIdState = deskIdState,
        paidAmountState = paidAmountState,
        changeAmountState = changeAmountState,
        createdAtState = createdAtState,
        orderId = session.orderId,
        result = session.remotePayment
    )
}

// Checks the active QRIS payment for the order, refreshes it, and updates the
// dialog state and customer display. The refreshing flag is cleared at the end
// as long as the same order and remote payment are still shown.
internal suspend fun refreshActiveQrisPayment(
    context: Context,
    params: OrderDetailPageParams,
    dialogState: MutableState<OrderQrisPaymentDialogUiState?>,
    channelSnapshotState: MutableState<OrderPaymentChannelSnapshot?>,
    remotePaymentState: MutableState<RemotePaymentResult?>,
    orderIdState: MutableState<Long?>,
    deskIdState: MutableState<Long?>,
    amountState: MutableState<BigDecimal>,
    changeAmountState: MutableState<BigDecimal>,
    createdAtState: MutableState<Long?>
) {
    // Only an idle QRIS dialog is refreshed. CDCP dialogs, and any dialog that is loading,
    // confirming, canceling, refreshing or blocked by an error, are skipped.
    val dialog = dialogState.value ?: return
    if (dialog.channelCode != PaymentChannelCode.QRIS_V1) return
    if (dialog.loading || dialog.confirming || dialog.canceling || dialog.refreshing || dialog.blockingErrorMessage != null) return

    val orderId = orderIdState.value ?: return
    val remote = remotePaymentState.value ?: return
    val shopId = remote.shopId
    // Loaded with the shop id of the payment on screen. With no stored session the refresh ends
    // here.
    val session = withContext(Dispatchers.IO) {
        QrisPendingSessionStore.load(shopId = shopId, orderId = orderId)
    } ?: return
    val sessionRemote = session.remotePayment
    val expectedRemoteId = remotePaymentState.value?.id
    // A session from another source, or for another payment id, throws IllegalStateException with
    // this message before any state changes. The try below does not cover this check.
    check(session.source == QrisSessionSource.POS && sessionRemote.id == expectedRemoteId) {
        "QRIS_REFRESH_ACTIVE_SESSION_MISMATCH"
    }
    // The countdown is cleared and refreshing is set for as long as the request runs.
    dialogState.value = dialog.copy(refreshSecondsRemaining = null, refreshing = true)
    // Used by the error path and by clearRefreshingIfCurrent to skip writes once the page shows
    // another order or payment.
    val isStillCurrent: () -> Boolean = {
        orderIdState.value == orderId && remotePaymentState.value?.let { current ->
            current.shopId == shopId && current.id == sessionRemote.id
        } == true
    }
    // Local helper, so the finally block and the normal path share the same guarded reset.
    fun clearRefreshingIfCurrent() {
        if (!isStillCurrent()) return
        dialogState.value = dialogState.value?.copy(refreshing = false)
    }
    try {
        val result = QrisPaymentRefreshCoordinator.refresh(session)
        // AlreadyPaid finishes through the confirmed-payment path with the paid session. Refreshed
        // swaps in the new QR code, restarts the countdown from the session's creation time and
        // updates the customer display.
        when (result) {
            is QrisPaymentRefreshResult.AlreadyPaid -> {
                val paidSession = result.paidSession
                // The paid session replaces the remembered payment and creation time before
                // completion runs.
                remotePaymentState.value = paidSession.remotePayment
                createdAtState.value = paidSession.createdAtMillis
                completeConfirmedQrisPayment(
                    context = context,
                    params = params,
                    qrisDialogState = dialogState,
                    channelSnapshotState = channelSnapshotState,
                    remoteResultState = remotePaymentState,
                    pendingOrderIdState = orderIdState,
                    deskIdState = deskIdState,
                    paidAmountState = amountState,
                    changeAmountState = changeAmountState,
                    createdAtState = createdAtState,
                    session = paidSession
                )
            }

            is QrisPaymentRefreshResult.Refreshed -> {
                val activeSession = result.activeSession
                val newRemote = activeSession.remotePayment
                // A missing QR code becomes empty content in both the dialog and the display.
                val refreshedContent = newRemote.qrCode.orEmpty()
                remotePaymentState.value = newRemote
                createdAtState.value = activeSession.createdAtMillis
                dialogState.value = dialogState.value?.copy(
                    loading = false,
                    qrContent = refreshedContent,
                    refreshSecondsRemaining = qrisPaymentRefreshSecondsRemaining(
                        createdAtMillis = activeSession.createdAtMillis,
                        nowMillis = System.currentTimeMillis()
                    ),
                    refreshing = false,
                    payNo = newRemote.payNo
                )
                CustomerDisplayManager.showPayment(
                    CustomerDisplayPayload(
                        title = context.getString(R.string.pos_qris_payment),
                        payName = newRemote.payName.orEmpty().ifBlank { dialog.payName },
                        memberAmountDueText = formatCurrency(activeSession.amount),
                        qrContent = refreshedContent,
                        paymentChannelCode = PaymentChannelCode.QRIS_V1.value
                    )
                )
            }
        }
    } catch (throwable: Throwable) {
        try {
            // Cancellation is rethrown from inside the inner try, so the finally still clears the
            // refreshing flag when the page still shows the same payment.
            if (throwable is CancellationException) throw throwable
            CoreLogger.e(
                tag = "mPayment",
                message = "QRIS 自动核验或换码失败 orderId=$orderId",
                throwable = throwable
            )
            val persisted = withContext(Dispatchers.IO) {
                QrisPendingSessionStore.load(shopId = shopId, orderId = orderId)
            }
            // A page that has moved to another payment during the reload is left untouched.
            if (!isStillCurrent()) return
            // When the outcome needs confirmation, the dialog is blocked with a message: local
            // save failed for RemotePaymentCreatedLocalStateException, update in progress
            // otherwise. Stored pay number and QR code are kept when available.
            if (throwable.requiresPaymentResultConfirmation()) {
                if (persisted != null) {
                    val persistedRemote = persisted.remotePayment
                    remotePaymentState.value = persistedRemote
                    createdAtState.value = persisted.createdAtMillis
                }
                dialogState.value = dialogState.value?.let { current ->
                    current.copy(
                        refreshSecondsRemaining = null,
                        refreshing = false,
                        blockingErrorMessage = context.getString(
                            if (throwable is RemotePaymentCreatedLocalStateException) {
                                com.selvero.xyxpos.core.R.string.core_business_local_save_failed
                            } else {
                                com.selvero.xyxpos.core.R.string.core_business_update_in_progress
                            }
                        ),
                        payNo = persisted?.remotePayment?.payNo ?: current.payNo,
                        qrContent = persisted?.remotePayment?.qrCode ?: current.qrContent
                    )
                }
            } else {
                // Other failures block with a load error when nothing is stored. Otherwise the
                // dialog falls back to the stored payment's QR code.
                if (persisted == null) {
                    dialogState.value = dialogState.value?.copy(
                        refreshSecondsRemaining = null,
                        refreshing = false,
                        blockingErrorMessage = context.getString(R.string.pos_payment_details_load_failed)
                    )
                } else {
                    // The fallback uses the current time as the creation time, so the countdown is
                    // computed as for a freshly created payment.
                    val now = System.currentTimeMillis()
                    val persistedRemote = persisted.remotePayment
                    remotePaymentState.value = persistedRemote
                    createdAtState.value = now
                    dialogState.value = dialogState.value?.copy(
                        loading = false,
                        refreshing = false,
                        qrContent = persistedRemote.qrCode.orEmpty(),
                        refreshSecondsRemaining = qrisPaymentRefreshSecondsRemaining(
                            createdAtMillis = now,
                            nowMillis = now
                        ),
                        payNo = persistedRemote.payNo
                    )
                }
            }
        } finally {
            clearRefreshingIfCurrent()
        }
        return
    }
    // Normal completion also clears the refreshing flag, behind the same current-payment check.
    clearRefreshingIfCurrent()
}

/**
 * Creates the remote online payment for an order. Steps, in order: check the channel, refuse when
 * a pending session exists, capture the channel snapshot, mark the order as processing and report
 * the session handle, create the payment, verify its required fields, persist the pending session,
 * then fill the QRIS holders and the customer display. Failures after the remote payment exists
 * are thrown as RemotePaymentCreatedLocalStateException with the order and payment ids.
 */
private suspend fun requestQrisPayment(
    context: Context,
    payChannelById: Map<Long, PayChannelEntity>,
    selectedEraseConfigId: MutableState<Long?>,
    qrisPendingPaymentSnapshot: MutableState<OrderPaymentChannelSnapshot?>,
    qrisPendingOrderId: MutableState<Long?>,
    qrisPendingOrderDeskId: MutableState<Long?>,
    qrisPendingPayAmount: MutableState<BigDecimal>,
    qrisPendingChangeAmount: MutableState<BigDecimal>,
    qrisPendingRemotePayment: MutableState<RemotePaymentResult?>,
    qrisPaymentCreatedAtMs: MutableState<Long?>,
    qrisShopName: MutableState<String>,
    qrisDialogState: MutableState<OrderQrisPaymentDialogUiState?>,
    paymentChannel: ShopPayChannelEntity,
    paymentMethod: PayChannelEntity?,
    orderId: Long,
    orderDeskId: Long?,
    payAmount: BigDecimal,
    changeAmount: BigDecimal,
    onSessionReady: (OrderPaymentSessionHandle) -> Unit
) {
    // Only QRIS and CDCP channels are accepted. Anything else fails with the not-configured
    // message.
    val paymentChannelCode = when (PaymentChannelCode.fromValue(paymentMethod?.code)) {
        PaymentChannelCode.QRIS_V1 -> PaymentChannelCode.QRIS_V1
        PaymentChannelCode.CDCP_V1 -> PaymentChannelCode.CDCP_V1
        else -> error(context.getString(CoreR.string.core_ui_payment_method_not_configured))
    }
    val isCdcpPayment = paymentChannelCode == PaymentChannelCode.CDCP_V1
    val existingPendingSession = withContext(Dispatchers.IO) {
        QrisPendingSessionStore.load(orderId)
    }
    // An unfinished session for this order blocks a new one; the existing one has to be resumed
    // first.
    if (existingPendingSession != null) {
        error(context.getString(CoreR.string.core_common_this_order_has_an_unfinished_online_payment_resume_it_first))
    }

    val pendingSnapshot = OrderPaymentChannelSnapshot.capture(
        paymentMethod = paymentChannel,
        payChannel = paymentMethod
    )
    val paymentSession = withContext(Dispatchers.IO) {
        OrderUtil.markPaymentProcessing(
            orderId = orderId,
            requestedAmount = payAmount,
            amountMode = OrderPaymentRequestAmountMode.WITHIN_REMAINING,
            selectedEraseConfigId = selectedEraseConfigId.value
        )
    }
    // The handle is passed out before the remote call, so the caller can release the processing
    // mark if a later step fails.
    onSessionReady(paymentSession)
    val requestMethodLabel = paymentChannel.resolvePaymentMethodLabel(payChannelById).ifBlank {
        context.getString(if (isCdcpPayment) CoreR.string.core_common_cdcp_payment else R.string.pos_qris_payment)
    }
    val remotePayment = PaymentRemoteRepository.createCommonPayment(
        orderId = orderId,
        amount = payAmount,
        paymentMethod = paymentChannel,
        payChannel = paymentMethod,
        source = PaymentRequestSource.POS,
        fallbackPayStatus = PayStatus.UNPAID
    )
    // QRIS needs a payment id, a transaction id and a QR code. CDCP needs only the id and the
    // transaction id.
    val requiredPaymentData = when (paymentChannelCode) {
        PaymentChannelCode.QRIS_V1 ->
            remotePayment.id != null &&
                !remotePayment.transactionId.isNullOrBlank() &&
                !remotePayment.qrCode.isNullOrBlank()

        PaymentChannelCode.CDCP_V1 ->
            remotePayment.id != null &&
                !remotePayment.transactionId.isNullOrBlank()

        else -> false
    }
    if (!requiredPaymentData) {
        throw RemotePaymentCreatedLocalStateException(
            orderId = orderId,
            paymentId = remotePayment.id,
            cause = IllegalStateException(context.getString(R.string.pos_the_payment_information_is_incomplete_please_initiate_payment_again))
        )
    }
    // Taken after the remote call. The same time goes into the stored session and the refresh
    // countdown.
    val requestCreatedAtMillis = System.currentTimeMillis()
    // A failed save is rethrown wrapped, since the payment now exists remotely but is not stored
    // locally. Cancellation is rethrown unchanged.
    try {
        withContext(Dispatchers.IO) {
            QrisPendingSessionStore.save(
                QrisPendingSession(
                    shopId = remotePayment.shopId,
                    orderId = orderId,
                    methodId = paymentChannel.id,
                    amount = payAmount,
                    changeAmount = changeAmount,
                    deskId = orderDeskId,
                    source = QrisSessionSource.POS,
                    channelSnapshot = pendingSnapshot,
                    remotePayment = remotePayment,
                    createdAtMillis = requestCreatedAtMillis
                )
            )
        }
    } catch (cause: Throwable) {
        if (cause is CancellationException) throw cause
        throw RemotePaymentCreatedLocalStateException(
            orderId = orderId,
            paymentId = remotePayment.id,
            cause = cause
        )
    }
    // The holders are filled only after the session is stored. The new dialog state replaces the
    // loading dialog set by launchQrisPayment.
    qrisPendingPaymentSnapshot.value = pendingSnapshot
    qrisPendingOrderId.value = orderId
    qrisPendingOrderDeskId.value = orderDeskId
    qrisPendingPayAmount.value = payAmount
    qrisPendingChangeAmount.value = changeAmount
    qrisPendingRemotePayment.value = remotePayment
    qrisPaymentCreatedAtMs.value = requestCreatedAtMillis
    qrisDialogState.value = OrderQrisPaymentDialogUiState(
        channelCode = paymentChannelCode,
        title = requestMethodLabel,
        shopName = qrisShopName.value,
        payName = requestMethodLabel,
        amount = payAmount,
        qrContent = if (isCdcpPayment) "" else remotePayment.qrCode.orEmpty(),
        loading = false,
        refreshSecondsRemaining = if (isCdcpPayment) null else qrisPaymentRefreshSecondsRemaining(
            createdAtMillis = requestCreatedAtMillis,
            nowMillis = requestCreatedAtMillis
        ),
        payNo = remotePayment.payNo
    )
    // The customer display shows the QR code for QRIS, or for CDCP a terminal prompt subtitle and
    // no QR code.
    CustomerDisplayManager.showPayment(
        CustomerDisplayPayload(
            title = context.getString(
                if (isCdcpPayment) CoreR.string.core_common_terminal_payment else R.string.pos_qris_payment
            ),
            memberAmountDueText = formatCurrency(payAmount),
            qrContent = if (isCdcpPayment) "" else remotePayment.qrCode.orEmpty(),
            subtitle = if (isCdcpPayment) context.getString(CoreR.string.core_common_complete_payment_on_the_payment_terminal) else "",
            paymentChannelCode = paymentChannelCode.value,
            payName = requestMethodLabel
        )
    )
}

/**
 * Starts an online payment from the payment dialog. It validates the channel and shows a loading
 * dialog at once with the order, desk and amounts already set. It then requests the payment on the
 * given scope, holding the requesting flag until the attempt ends.
 */
private fun launchQrisPayment(
    payChannelMap: Map<Long, PayChannelEntity>,
    context: Context,
    scope: CoroutineScope,
    qrisPaymentChannelSnapshot: MutableState<OrderPaymentChannelSnapshot?>,
    qrisPaymentOrderId: MutableState<Long?>,
    qrisPaymentDeskId: MutableState<Long?>,
    qrisPaymentAmount: MutableState<BigDecimal>,
    qrisPaymentChangeAmount: MutableState<BigDecimal>,
    qrisRemotePayment: MutableState<RemotePaymentResult?>,
    qrisPaymentCreatedAtMillis: MutableState<Long?>,
    qrisShopName: MutableState<String>,
    qrisPaymentDialogState: MutableState<OrderQrisPaymentDialogUiState?>,
    params: OrderDetailPageParams,
    paymentRequesting: MutableState<Boolean>,
    selectedEraseConfigId: MutableState<Long?>,
    paymentMethod: ShopPayChannelEntity,
    orderId: Long,
    orderDeskId: Long?,
    payAmount: BigDecimal,
    changeAmount: BigDecimal
) {
    // The method's channel id is looked up in the channel map. An unknown or unsupported code
    // shows an error and starts nothing.
    val paymentChannel = paymentMethod.channelId?.let(payChannelMap::get)
    val paymentChannelCode = PaymentChannelCode.fromValue(paymentChannel?.code)
    val resolvedPaymentChannelCode = when (paymentChannelCode) {
        PaymentChannelCode.QRIS_V1 -> PaymentChannelCode.QRIS_V1
        PaymentChannelCode.CDCP_V1 -> PaymentChannelCode.CDCP_V1
        else -> {
            CoreProminentNoticeManager.showError(
                context.getString(CoreR.string.core_ui_payment_method_not_configured)
            )
            return
        }
    }
    val remotePaymentTitle = paymentMethod.resolvePaymentMethodLabel(payChannelMap).ifBlank {
        if (resolvedPaymentChannelCode == PaymentChannelCode.CDCP_V1) {
            context.getString(CoreR.string.core_common_cdcp_payment)
        } else {
            context.getString(PosR.string.pos_qris_payment)
        }
    }
    // Snapshot, remote payment and creation time are nulled, so values from an earlier payment
    // cannot be matched by the result or refresh effects during loading.
    setQrisPaymentChannelSnapshot(qrisPaymentChannelSnapshot, null)
    setQrisPaymentOrderId(qrisPaymentOrderId, orderId)
    setQrisPaymentDeskId(qrisPaymentDeskId, orderDeskId)
    setQrisPaymentAmount(qrisPaymentAmount, payAmount)
    setQrisPaymentChangeAmount(qrisPaymentChangeAmount, changeAmount)
    setQrisRemotePayment(qrisRemotePayment, null)
    setQrisPaymentCreatedAtMillis(qrisPaymentCreatedAtMillis, null)
    setQrisPaymentDialogState(
        qrisPaymentDialogState,
        OrderQrisPaymentDialogUiState(
            channelCode = resolvedPaymentChannelCode,
            title = remotePaymentTitle,
            shopName = getQrisShopName(qrisShopName),
            payName = remotePaymentTitle,
            amount = payAmount,
            loading = true
        )
    )
    scope.launchIsolated {
        setPaymentRequesting(paymentRequesting, true)
        // Set through onSessionReady only after the processing mark exists, so a failure before
        // that point hands null to the reset.
        var createdSession: OrderPaymentSessionHandle? = null
        try {
            requestQrisPayment(
                context = context,
                payChannelById = payChannelMap,
                selectedEraseConfigId = selectedEraseConfigId,
                qrisPendingPaymentSnapshot = qrisPaymentChannelSnapshot,
                qrisPendingOrderId = qrisPaymentOrderId,
                qrisPendingOrderDeskId = qrisPaymentDeskId,
                qrisPendingPayAmount = qrisPaymentAmount,
                qrisPendingChangeAmount = qrisPaymentChangeAmount,
                qrisPendingRemotePayment = qrisRemotePayment,
                qrisPaymentCreatedAtMs = qrisPaymentCreatedAtMillis,
                qrisShopName = qrisShopName,
                qrisDialogState = qrisPaymentDialogState,
                paymentChannel = paymentMethod,
                paymentMethod = paymentChannel,
                orderId = orderId,
                orderDeskId = orderDeskId,
                payAmount = payAmount,
                changeAmount = changeAmount,
                onSessionReady = { createdSession = it }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // When the outcome is unknown the payment may exist remotely and has to be confirmed later.
            val resultUnknown = e.requiresPaymentResultConfirmation()
            if (!resultUnknown) {
                // Release the created session even if the surrounding coroutine is being cancelled.
                val cleanupResult = try {
                    withContext(NonCancellable + Dispatchers.IO) {
                        OrderUtil.resetPaymentProcessing(createdSession)
                    }
                    Result.success(Unit)
                } catch (cleanupError: Throwable) {
                    if (cleanupError is CancellationException) throw cleanupError
                    Result.failure(cleanupError)
                }
                cleanupResult.exceptionOrNull()?.let { cleanupError ->
                    CoreLogger.e(
                        "mPayment",
                        "\u8ba2\u5355\u9875\u5728\u7ebf\u652f\u4ed8\u5931\u8d25\u540e\u91ca\u653e\u77ed\u4f1a\u8bdd\u5931\u8d25 orderId=$orderId",
                        cleanupError
                    )
                }
                // Only a known failure hands the order back to settlement. An unknown result
                // leaves the processing mark and the stored session in place.
                params.onPaymentReturnedToSettlement?.invoke(orderId)
            }
            // The QRIS holders are cleared in both cases, closing the dialog. An unknown result
            // shows the paying notice instead of an error.
            clearQrisPaymentState(
                qrisPaymentDialogState,
                qrisPaymentChannelSnapshot,
                qrisRemotePayment,
                qrisPaymentOrderId,
                qrisPaymentDeskId,
                qrisPaymentAmount,
                qrisPaymentChangeAmount,
                qrisPaymentCreatedAtMillis
            )
            CoreLogger.e(
                "mPayment",
                "\u8ba2\u5355\u9875\u521b\u5efa\u5728\u7ebf\u7ec8\u7aef\u652f\u4ed8\u672a\u5b8c\u6210 orderId=$orderId resultUnknown=$resultUnknown",
                e
            )
            if (resultUnknown) {
                CoreProminentNoticeManager.showInfo(context.getString(CoreR.string.core_paying))
            } else {
                CoreProminentNoticeManager.showError(
                    resolvePaymentFailureMessage(context, e, PosR.string.pos_payment_failed_try_again)
                )
            }
        } finally {
            // Runs on success, failure and cancellation alike.
            setPaymentRequesting(paymentRequesting, false)
        }
    }
}

// Edit fields are only filled for items that already carry a submitted order item or package item id.
private fun updateSettledSelection(
    selectedLineIdState: MutableState<Long?>,
    selectionKeyState: MutableState<String?>,
    editingLineIdState: MutableState<Long?>,
    editModeState: MutableState<OrderActionEditMode>,
    editNameState: MutableState<String?>,
    editCountState: MutableState<Int?>,
    orderItemIdState: MutableState<Long?>,
    orderPackageItemIdState: MutableState<Long?>,
    selectedItem: StartOrderSelectedItemUiState?,
    selectionKey: String?
) {
    // The line id and the key are written first. A null item then clears every edit field and sets
    // the mode to NONE.
    selectedLineIdState.value = selectedItem?.lineId
    selectionKeyState.value = selectionKey
    if (selectedItem == null) {
        editingLineIdState.value = null
        editModeState.value = OrderActionEditMode.NONE
        editNameState.value = null
        editCountState.value = null
        orderItemIdState.value = null
        orderPackageItemIdState.value = null
    } else {
        editingLineIdState.value = selectedItem.lineId
        // An item with neither id has not been submitted. It stays selected but gets mode NONE and
        // no name or count.
        val hasSettledIdentity = selectedItem.orderItemId != null || selectedItem.orderPackageItemId != null
        editModeState.value = if (hasSettledIdentity) {
            OrderActionEditMode.EDIT_SUBMITTED
        } else {
            OrderActionEditMode.NONE
        }
        editNameState.value = if (hasSettledIdentity) selectedItem.name else null
        editCountState.value = if (hasSettledIdentity) selectedItem.count else null
        orderItemIdState.value = selectedItem.orderItemId
        orderPackageItemIdState.value = selectedItem.orderPackageItemId
    }
}

/**
 * Chooses between the settled-order panel and the selected-dish panel. Names as they stand: index
 * is passed on as the total count, shouldShowTotal as guest-ticket enabled, shouldShowPayment as
 * kitchen-ticket enabled. showPrintSettingsState is the holder the member click sets, which the
 * caller supplies as the member bind flag.
 */
@Composable
private fun OrderDetailDishPanel(
    isSettledOrder: Boolean,
    params: OrderDetailPageParams,
    deskInfoState: StartOrderOpenDeskInfoUiState,
    pageState: OrderPageUiState,
    pendingList: List<StartOrderSelectedItemUiState>,
    index: Int,
    shouldShowTotal: Boolean,
    shouldShowPayment: Boolean,
    bottomActionState: OrderBottomActionUiState,
    operation: CoreAuthorizedOperation,
    selectionKeyState: MutableState<String?>,
    selectedLineIdState: MutableState<Long?>,
    orderId: Long?,
    context: Context,
    scope: CoroutineScope,
    summaryList: List<OrderDishUiState>,
    showPrintSettingsState: MutableState<Boolean>,
    editingLineIdState: MutableState<Long?>,
    editModeState: MutableState<OrderActionEditMode>,
    editNameState: MutableState<String?>,
    editCountState: MutableState<Int?>,
    orderItemIdState: MutableState<Long?>,
    orderPackageItemIdState: MutableState<Long?>,
    selectedDishState: MutableState<OrderDishUiState?>
) {
    if (isSettledOrder) {
        SettledOrderSelectedPanel(
            splitOrderTabs = params.splitOrderTabs,
            onSplitOrderSelected = params.onSplitOrderSelected,
            deskInfoState = deskInfoState,
            orderRemarkText = pageState.orderRemarkText,
            selectedItems = pendingList,
            dishes = params.pageState.dishes,
            dishBatches = params.pageState.dishBatches,
            selectedLineId = readSelectedLineId(selectedLineIdState),
            selectedDishId = readSelectionKey(selectionKeyState),
            totalCount = index,
            orderedItemAmount = formatCurrency(pageState.orderedItemAmount),
            originalTotalAmountText = pageState.originalTotalAmountText,
            guestTicketEnabled = shouldShowTotal,
            kitchenTicketEnabled = shouldShowPayment,
            printingEnabled = params.printingEnabled,
            hasDesk = params.deskId != null,
            bottomActionState = bottomActionState,
            onMemberClick = authorizedOperationEntry(
                operation = operation,
                action = { writePrintDialogShown(showPrintSettingsState, true) }
            ),
            onGuestTicketChanged = params.printPreferenceState::updateGuestTicketEnabled,
            onKitchenTicketChanged = params.printPreferenceState::updateKitchenTicketEnabled,
            onItemClick = { dish ->
                onDishSelected(
                    params = params,
                    selectionKeyState = selectionKeyState,
                    selectedLineIdState = selectedLineIdState,
                    editingLineIdState = editingLineIdState,
                    editModeState = editModeState,
                    editNameState = editNameState,
                    editCountState = editCountState,
                    orderItemIdState = orderItemIdState,
                    orderPackageItemIdState = orderPackageItemIdState,
                    dish = dish
                )
            },
            onSelectedItemClick = { item ->
                // Tapping the already selected line clears the selection.
                val currentLineId = readSelectedLineId(selectedLineIdState)
                val nextSelection = if (currentLineId == item.lineId) null else item
                updateSettledSelection(
                    selectedLineIdState = selectedLineIdState,
                    selectionKeyState = selectionKeyState,
                    editingLineIdState = editingLineIdState,
                    editModeState = editModeState,
                    editNameState = editNameState,
                    editCountState = editCountState,
                    orderItemIdState = orderItemIdState,
                    orderPackageItemIdState = orderPackageItemIdState,
                    selectedItem = nextSelection,
                    selectionKey = null
                )
            },
            onManageClick = { params.onRequestAddDish?.invoke() },
            onPrinterSettingsClick = authorizedAction("pos_settings_printer", orderId) {
                // Pre-check printing needs the printer settings permission and reports whether the
                // job was queued.
                submitPreCheckPrint(orderId, context, scope)
            },
            onSquareUpClick = { params.onRequestSettle?.invoke() },
            modifier = Modifier
                .width(590.sdp())
                .fillMaxHeight()
        )
    } else {
        OrderDetailSelectedPanel(
            splitOrderTabs = params.splitOrderTabs,
            onSplitOrderSelected = params.onSplitOrderSelected,
            pageState = pageState,
            deskInfoState = deskInfoState,
            settledItems = summaryList,
            selectedDishId = readSelectionKey(selectionKeyState),
            onRestoreDish = { dish ->
                val current = readSelectionKey(selectionKeyState)
                val next = current.toggleSelection(dish.id)
                writeSelectionKey(selectionKeyState, next)
                if (next != null) {
                    // The editing line id is derived from the hash of the selection key string.
                    writeEditingLineId(editingLineIdState, next.hashCode().toLong())
                    writeEditMode(editModeState, OrderActionEditMode.EDIT_SUBMITTED)
                    writeSelectedDish(selectedDishState, dish)
                } else {
                    writeEditingLineId(editingLineIdState, null)
                    writeEditMode(editModeState, OrderActionEditMode.NONE)
                    writeSelectedDish(selectedDishState, null)
                }
            },
            bottomActionState = bottomActionState,
            onMemberClick = authorizedOperationEntry(
                operation = operation,
                action = { writePrintDialogShown(showPrintSettingsState, true) }
            ),
            onManageClick = { params.onRequestAddDish?.invoke() },
            onSquareUpClick = { params.onRequestSettle?.invoke() },
            modifier = Modifier
                .width(590.sdp())
                .fillMaxHeight()
        )
    }
}

/**
 * Toggles the settled selection. Tapping the selected dish clears it. Any other dish is resolved
 * against the settlement items and package data; if it resolves to nothing, the selection is
 * cleared too, because the key is only kept for a resolved item.
 */
private fun onDishSelected(
    params: OrderDetailPageParams,
    selectionKeyState: MutableState<String?>,
    selectedLineIdState: MutableState<Long?>,
    editingLineIdState: MutableState<Long?>,
    editModeState: MutableState<OrderActionEditMode>,
    editNameState: MutableState<String?>,
    editCountState: MutableState<Int?>,
    orderItemIdState: MutableState<Long?>,
    orderPackageItemIdState: MutableState<Long?>,
    dish: OrderDishUiState
) {
    val current = readSelectionKey(selectionKeyState)
    if (current == dish.id) {
        updateSettledSelection(
            selectedLineIdState = selectedLineIdState,
            selectionKeyState = selectionKeyState,
            editingLineIdState = editingLineIdState,
            editModeState = editModeState,
            editNameState = editNameState,
            editCountState = editCountState,
            orderItemIdState = orderItemIdState,
            orderPackageItemIdState = orderPackageItemIdState,
            selectedItem = null,
            selectionKey = null
        )
    } else {
        val selectedItem = resolveSettledSelectedItem(
            dish = dish,
            items = params.pageState.settlementItems,
            packageItems = params.pageState.settlementPackageItems,
            packageChildrenByItemId = params.pageState.settlementPackageChildrenByItemId
        )
        updateSettledSelection(
            selectedLineIdState = selectedLineIdState,
            selectionKeyState = selectionKeyState,
            editingLineIdState = editingLineIdState,
            editModeState = editModeState,
            editNameState = editNameState,
            editCountState = editCountState,
            orderItemIdState = orderItemIdState,
            orderPackageItemIdState = orderPackageItemIdState,
            selectedItem = selectedItem,
            selectionKey = selectedItem?.let { dish.id }
        )
    }
}

/**
 * Queues a pre-check print on IO and reports the outcome. A null order shows the failure message
 * without launching anything.
 */
internal fun submitPreCheckPrint(
    targetOrderId: Long?,
    context: Context,
    scope: CoroutineScope
) {
    if (targetOrderId == null) {
        CoreProminentNoticeManager.showError(
            context.getString(R.string.core_common_failed_to_queue_pre_check_print)
        )
        return
    }
    scope.launchIsolated {
        val submitted = withContext(Dispatchers.IO) {
            submitPreCheckPrintTask(targetOrderId)
        }
        if (submitted) {
            CoreProminentNoticeManager.showSuccess(
                context.getString(R.string.core_common_pre_check_print_queued)
            )
        } else {
            CoreProminentNoticeManager.showError(
                context.getString(R.string.core_common_failed_to_queue_pre_check_print)
            )
        }
    }
}

// Action rail of the order detail page: routes each order action to its flow,
// behind authorization where the action requires it.
@Composable
private fun OrderDetailActionPanel(
        params: OrderDetailPageParams,
        splitOrderDisabled: Boolean,
        refundDishOperation: CoreAuthorizedOperation,
        dishRemarkOperation: CoreAuthorizedOperation,
        orderId: Long?,
        moveTableOperation: CoreAuthorizedOperation,
        coroutineScope: CoroutineScope,
        context: Context,
        remarkOperation: CoreAuthorizedOperation,
        splitOrderOperation: CoreAuthorizedOperation,
        orderSettlementDialogState: OrderSettlementDialogState,
        onOpenCashDrawer: () -> Unit,
        waiterOperation: CoreAuthorizedOperation,
        waiterName: MutableState<String>,
        editMode: MutableState<OrderActionEditMode>,
        refundDishDialogVisible: MutableState<Boolean>,
        dishRemarkDialogVisible: MutableState<Boolean>,
        moveDeskTargets: MutableState<List<OrderMoveDeskUiState>>,
        moveDeskDialogVisible: MutableState<Boolean>,
        orderRemarkDialogVisible: MutableState<Boolean>,
        splitOrderDialogVisible: MutableState<Boolean>,
        pendingCancelOrderId: MutableState<Long?>,
        cancelOrderDialogVisible: MutableState<Boolean>,
        waiterDialogVisible: MutableState<Boolean>,
) {
        // Dish actions show only in EDIT_SUBMITTED mode. All actions need the workflow flag and no
        // running add-dish request.
        val waiterText = waiterName.value
        val printingEnabled = params.printingEnabled
        val hasDesk = params.deskId != null
        val isEditSubmitted = editMode.value == OrderActionEditMode.EDIT_SUBMITTED
        val isCurrentRound = params.workflowUiState.orderDetailActionsEnabled && !params.addDishRequesting
        val splitEnabled = !splitOrderDisabled
        // There are no remember keys, so each block always writes to the dialog holder it captured
        // first. The other keyless blocks below follow the same rule.
        val openRefundDishDialog = remember { { refundDishDialogVisible.value = true } }
        val refundDishAction = authorizedOperationEntry(refundDishOperation, openRefundDishDialog)
        val openDishRemarkDialog = remember { { dishRemarkDialogVisible.value = true } }
        val dishRemarkAction = authorizedOperationEntry(dishRemarkOperation, openDishRemarkDialog)
        // Actions that authorize through their own operation need no permission code here
        val permissionCodeOf = remember {
            { action: OrderDetailAction ->
                when (action) {
                    OrderDetailAction.SPLIT_ORDER,
                    OrderDetailAction.ORDER_REMARK,
                    OrderDetailAction.MOVE_TABLE -> null
                    else -> action.permissionCode
                }
            }
        }
        // Remembered on the operations, scope, order, context, params, dialog state and drawer
        // action. A new params object or order id rebuilds the handler.
        val onActionSelected: (OrderDetailAction) -> Unit =
                remember(
                        moveTableOperation,
                        coroutineScope,
                        orderId,
                        context,
                        params,
                        remarkOperation,
                        splitOrderOperation,
                        orderSettlementDialogState,
                        onOpenCashDrawer,
                ) {
                        { action: OrderDetailAction ->
                                when (action) {
                                        OrderDetailAction.MOVE_TABLE ->
                                                moveTableOperation.begin {
                                                        coroutineScope.launchIsolated {
                                                                // Hidden first so an earlier list is not
                                                                // shown while the targets load.
                                                                moveDeskDialogVisible.value = false
                                                                loadMoveDeskOptions(
                                                                        orderId,
                                                                        context,
                                                                        params,
                                                                        moveDeskTargets,
                                                                        moveDeskDialogVisible
                                                                )
                                                        }
                                                }
                                        OrderDetailAction.ORDER_REMARK ->
                                                remarkOperation.begin {
                                                        orderRemarkDialogVisible.value = true
                                                }
                                        OrderDetailAction.SPLIT_ORDER ->
                                                splitOrderOperation.begin {
                                                        coroutineScope.launchIsolated {
                                                                // Cleared first so a refused split never leaves
                                                                // a split dialog open from an earlier attempt.
                                                                splitOrderDialogVisible.value = false
                                                                if (orderId == null) {
                                                                        Toaster.show(context.getString(R.string.pos_order_split_order_missing))
                                                                } else {
                                                                        splitOrderIfAllowed(orderId, context, splitOrderDialogVisible)
                                                                }
                                                        }
                                                }
                                        // Reprint and rush only open their confirm dialog. The
                                        // work is launched by the dialog host callbacks.
                                        OrderDetailAction.REPRINT ->
                                                if (orderId == null) {
                                                        Toaster.show(context.getString(R.string.pos_no_orders_to_reprint))
                                                } else {
                                                        orderSettlementDialogState.operationDialogState =
                                                                OrderOperationDialogUiState(OrderOperationDialogType.REPRINT)
                                                }
                                        OrderDetailAction.VOID_ORDER ->
                                                if (orderId == null) {
                                                        CoreProminentNoticeManager.showError(
                                                                context.getString(R.string.pos_void_failed_reason,
                                                                        context.getString(R.string.pos_status_update_failed_local_status_unchanged))
                                                        )
                                                } else {
                                                        // A blocked split order only gets an error;
                                                        // otherwise the cancel dialog opens for it.
                                                        coroutineScope.launchIsolated {
                                                                showCancelOrderIfAllowed(
                                                                        orderId,
                                                                        context,
                                                                        pendingCancelOrderId,
                                                                        cancelOrderDialogVisible
                                                                )
                                                        }
                                                }
                                        OrderDetailAction.OPEN_CASH_DRAWER -> onOpenCashDrawer()
                                        OrderDetailAction.RUSH -> {
                                                if (orderId == null) {
                                                        CoreProminentNoticeManager.showError(
                                                                        context.getString(
                                                                                R.string.pos_rush_failed_reason,
                                                                                context.getString(R.string.pos_rush_failed),
                                                                        )
                                                        )
                                                } else {
                                                        orderSettlementDialogState.operationDialogState =
                                                                OrderOperationDialogUiState(OrderOperationDialogType.RUSH)
                                                }
                                        }
                                }
                        }
                }
        // Wraps the handler, so each action first passes the permission chosen for it by
        // permissionCodeOf.
        val authorizedOnActionSelected = authorizedCallbackBy(orderId, permissionCodeOf, onActionSelected)
        val openWaiterDialog = remember {
            { waiterDialogVisible.value = true }
        }
        val waiterAction = authorizedOperationEntry(waiterOperation, openWaiterDialog)

        // The rail is 149 sdp wide and fills the available height.
        OrderDetailActionRail(
                waiterText = waiterText,
                printingEnabled = printingEnabled,
                hasDesk = hasDesk,
                dishActionsVisible = isEditSubmitted,
                actionsEnabled = isCurrentRound,
                splitEnabled = splitEnabled,
                onRefundDish = refundDishAction,
                onDishRemark = dishRemarkAction,
                onAction = authorizedOnActionSelected,
                onWaiterClick = waiterAction,
                modifier = Modifier.width(sdp(149)).fillMaxHeight(),
        )
}

// Settlement area beside the bill: a column holding the order info card and the order summary card
// when settlement cards are shown.
@Composable
private fun RowScope.OrderDetailSettlementPanel(
    params: OrderDetailPageParams,
    showOrderInfoCard: Boolean,
    state: OrderPageUiState,
    visual: OrderSettlementVisualUiState,
    discountOptions: List<OrderDiscountOptionUiState>,
    payChannelMap: Map<Long, PayChannelEntity>,
    paymentLocked: MutableState<Boolean>,
    selectedDiscountId: MutableState<String?>,
    discountState: MutableState<OrderSettlementDiscount>,
    discountDialogState: OrderSettlementDialogState,
    selectedEraseConfigId: MutableState<Long?>,
    scope: CoroutineScope,
    context: Context,
    dinerCount: MutableState<Int>,
    receivedPayments: List<OrderSettlementPaymentLine>,
    manualAdditionalFeeAmounts: MutableState<Map<Long, BigDecimal>>,
    selectedPaymentId: MutableState<Long?>,
    decision: CheckoutAmountDecision,
    settlement: OrderSettlementSummary,
    operatorId: Long?,
    showChangeAmount: Boolean,
    checkoutStatusText: String?,
    completeOrderAvailable: Boolean,
    changeAmount: BigDecimal,
    onOrderCompleted: ((BigDecimal) -> Unit)?,
    eraseOptions: List<OrderEraseOptionUiState>,
    manualAdditionalFeeItems: List<OrderManualAdditionalFeeUiState>,
    printCheckoutTicket: Boolean,
    completingOrder: MutableState<Boolean>,
    paymentDialogChannel: MutableState<ShopPayChannelEntity?>,
    paymentDialogVisible: MutableState<Boolean>,
    memberPaymentChannel: MutableState<ShopPayChannelEntity?>,
    memberPaymentDialogVisible: MutableState<Boolean>,
    revokeInFlight: MutableState<Boolean>,
    selectedReceivedPayment: MutableState<OrderReceivedPaymentUiState?>,
    revokeDialogVisible: MutableState<Boolean>,
) {
    // A fixed 24 sdp gap separates this panel from the dish panel. The column takes the remaining
    // width.
    Spacer(modifier = Modifier.width(24.sdp()))
    Column(
        modifier = Modifier.fillMaxHeight().weight(1f),
        verticalArrangement = Arrangement.spacedBy(12.sdp()),
    ) {
        // Nothing is shown while the workflow hides the settlement cards.
        if (params.workflowUiState.showSettlementCards) {
            Row(
                modifier = Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // 左列：订单信息卡
                if (showOrderInfoCard) {
                    // The MutableState holders themselves are passed into the click handlers, so
                    // each handler reads and writes their current values when invoked. Payment
                    // input is enabled only when payment is not locked, visual and workflow both
                    // allow paying, no add-dish request is running and the order is not being
                    // completed.
                    OrderInfoCard(
                        discountOptions = discountOptions,
                        paymentMethods = state.paymentMethods,
                        payChannels = payChannelMap,
                        selectedPaymentMethodId = selectedPaymentId.value,
                        onDiscountClick = { option: OrderDiscountOptionUiState ->
                            handleDiscountClick(
                                params,
                                discountDialogState,
                                paymentLocked,
                                selectedDiscountId,
                                discountState,
                                scope,
                                selectedEraseConfigId,
                                context,
                                receivedPayments,
                                dinerCount,
                                manualAdditionalFeeAmounts,
                                option.id,
                            )
                        },
                        onPaymentMethodClick = { channel: ShopPayChannelEntity ->
                            onPaymentMethodClick(
                                params,
                                payChannelMap,
                                decision,
                                context,
                                settlement,
                                selectedPaymentId,
                                completingOrder,
                                paymentDialogChannel,
                                paymentDialogVisible,
                                memberPaymentChannel,
                                memberPaymentDialogVisible,
                                channel,
                            )
                        },
                        enabled = !paymentLocked.value && visual.paymentControlsEnabled &&
                            params.workflowUiState.payEnabled &&
                            !params.addDishRequesting &&
                            !completingOrder.value,
                        modifier = Modifier.width(584.sdp()).fillMaxHeight(),
                    )
                    Spacer(modifier = Modifier.width(24.sdp()))
                }
                // The selected id counts only while it still matches the current discount state.
                // When the selection is null or stale, the summary offers no discount revoke.
                val matchedDiscountId = selectedDiscountId.value?.takeIf {
                    discountState.value.matchesDiscountOption(it)
                }
                // Changing the erase choice needs the erase permission. It saves through the
                // discount path with the erase id set.
                val onEraseOptionSelected = authorizedCallback(
                    "pos_tableOrder_eraseAmount",
                    operatorId,
                ) { eraseConfigId: Long ->
                    // The discount is read when the erase option is picked, so the erase choice is
                    // saved together with the latest discount.
                    persistSettlementDiscount(
                        params,
                        scope,
                        selectedEraseConfigId,
                        paymentLocked,
                        context,
                        receivedPayments,
                        dinerCount,
                        manualAdditionalFeeAmounts,
                        discountState,
                        selectedDiscountId,
                        discountState.value,
                        eraseConfigId,
                    )
                }
                // Remembered, so the confirmation wrapper keeps one suspend function across
                // recompositions. The save result is returned to the caller.
                val saveAdditionalFees: suspend (Map<Long, BigDecimal>) -> Boolean = remember(
                    params,
                    context,
                    receivedPayments,
                    discountState,
                    dinerCount,
                    selectedEraseConfigId,
                    manualAdditionalFeeAmounts,
                ) {
                    val save = SaveAdditionalFeeAction(
                        params,
                        context,
                        receivedPayments,
                        discountState,
                        dinerCount,
                        selectedEraseConfigId,
                        manualAdditionalFeeAmounts,
                    )
                    val request: suspend (Map<Long, BigDecimal>) -> Boolean = { amounts -> save(amounts) }
                    request
                }
                // Controls use the same guards as the info card except the workflow payEnabled
                // flag. Revoking a payment also needs an order and no revoke already in flight.
                // Completing needs completeOrderAvailable and an unlocked payment.
                val controlsEnabled = !paymentLocked.value &&
                    visual.paymentControlsEnabled &&
                    !params.addDishRequesting &&
                    !completingOrder.value
                OrderSummaryCard(
                    totalDueText = state.totalDueText,
                    billRows = state.billRows,
                    receivedAmountText = state.receivedAmountText,
                    receivedRows = state.receivedRows,
                    revokedRows = state.revokedRows,
                    eraseOptions = eraseOptions,
                    manualAdditionalFees = manualAdditionalFeeItems,
                    printCheckoutTicket = printCheckoutTicket,
                    remainingAmountText = state.remainingAmountText,
                    showRemainingAmount = decision.status == CheckoutAmountStatus.PAYMENT_DUE,
                    onPrintCheckoutTicketChange = params.printPreferenceState::updateCheckoutTicketEnabled,
                    onEraseOptionSelected = onEraseOptionSelected,
                    // Revoking the matched discount goes through the same authorization prompt as
                    // choosing that option again.
                    onDiscountRevoke = matchedDiscountId?.let { discountId ->
                        {
                            handleDiscountClick(
                                params,
                                discountDialogState,
                                paymentLocked,
                                selectedDiscountId,
                                discountState,
                                scope,
                                selectedEraseConfigId,
                                context,
                                receivedPayments,
                                dinerCount,
                                manualAdditionalFeeAmounts,
                                discountId,
                            )
                        }
                    },
                    onManualAdditionalFeesChanged = authorizedSuspendingConfirmation(
                        "pos_tableOrder_setAdditionalFee",
                        operatorId,
                        saveAdditionalFees,
                    ),
                    onReceivedRowRevoke = { receivedPayment: OrderReceivedPaymentUiState ->
                        selectedReceivedPayment.value = receivedPayment
                        revokeDialogVisible.value = true
                    },
                    // The change or completion text shows only once checkout counts as completed.
                    primaryActionText = checkoutStatusText.takeIf { showChangeAmount },
                    primaryActionEnabled = completeOrderAvailable && !paymentLocked.value,
                    primaryActionLoading = completingOrder.value,
                    onPrimaryAction = authorizedAction(
                        "pos_tableOrder_completeOrder",
                        operatorId,
                    ) {
                        onSettleClick(
                            operatorId,
                            decision,
                            discountDialogState,
                            changeAmount,
                            onOrderCompleted,
                            completingOrder,
                        )
                    },
                    editable = controlsEnabled,
                    receivedRevocable = visual.revokePaymentEnabled &&
                        operatorId != null &&
                        controlsEnabled &&
                        !revokeInFlight.value,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                )
            }
        }
    }
}

// Selects a payment method and, when the order can be paid, opens the scan or member payment dialog.
private fun onPaymentMethodClick(
    params: OrderDetailPageParams,
    payChannelMap: Map<Long, PayChannelEntity>,
    decision: CheckoutAmountDecision,
    context: Context,
    summary: OrderSettlementSummary,
    selectedPayChannelIdState: MutableState<Long?>,
    requestingState: MutableState<Boolean>,
    scanChannelState: MutableState<ShopPayChannelEntity?>,
    scanDialogVisibleState: MutableState<Boolean>,
    memberChannelState: MutableState<ShopPayChannelEntity?>,
    memberDialogVisibleState: MutableState<Boolean>,
    method: ShopPayChannelEntity
) {
    // The selection is recorded before any check, so even a refused tap highlights the method.
    selectedPayChannelIdState.value = method.id
    val orderId = params.pageState.orderId
    val payChannel = method.channelId?.let { payChannelMap[it] }
    val paymentMethodEnabled = method.isPaymentMethodEnabled(payChannelMap)
    val scanPayment = method.isScanPayment(payChannelMap)
    val memberPayment = method.isMemberPayment(payChannelMap)
    val canAttemptFromCurrentDevice = PaymentBackendCommands.canAttemptFromCurrentDevice()
    val canCompleteOfflinePayment = method.canCompleteOfflinePayment(payChannel)
    // By operator precedence, the tap is refused when pay and settle are both disabled, a request
    // runs, the order is unknown, nothing is due, or the method is disabled. A refused tap is only
    // logged.
    if (!params.workflowUiState.payEnabled && !params.workflowUiState.settleEnabled ||
        requestingState.value || orderId == null ||
        decision.status != CheckoutAmountStatus.PAYMENT_DUE || !paymentMethodEnabled
    ) {
        CoreLogger.w(
            "mPayment",
            "\u652f\u4ed8\u65b9\u5f0f\u70b9\u51fb\u672a\u8fdb\u5165\u6536\u6b3e methodId=${method.id}" +
                " scanPayment=$scanPayment member=$memberPayment stage=${params.workflowUiState.stage}" +
                " payEnabled=${params.workflowUiState.payEnabled}" +
                " settleEnabled=${params.workflowUiState.settleEnabled}" +
                " requesting=${requestingState.value} orderId=$orderId" +
                " remaining=${summary.remainingAmount} enabled=$paymentMethodEnabled"
        )
    } else {
        // When only settling is enabled, the page is asked to enter settlement before the dialog
        // opens.
        if (!params.workflowUiState.payEnabled) {
            params.onRequestSettle?.invoke()
        }
        // Offline, a method that cannot complete offline shows a toast. Otherwise scan methods and
        // ordinary methods open the scan dialog, and member methods open the member dialog.
        if (!canAttemptFromCurrentDevice && !canCompleteOfflinePayment) {
            Toaster.show(context.getString(com.selvero.xyxpos.core.R.string.core_common_offline_online_payments_unavailable))
        } else if (scanPayment) {
            scanChannelState.value = method
            scanDialogVisibleState.value = true
        } else if (memberPayment) {
            memberChannelState.value = method
            memberDialogVisibleState.value = true
        } else {
            scanChannelState.value = method
            scanDialogVisibleState.value = true
        }
    }
}

/**
 * Forwards an option tap to handleDiscountClick, with the option id moved to the last argument.
 */
private fun onDiscountOptionClick(
    optionId: String,
    params: OrderDetailPageParams,
    dialogState: OrderSettlementDialogState,
    discountSaving: MutableState<Boolean>,
    selectedDiscountId: MutableState<String?>,
    activeSettlementDiscount: MutableState<OrderSettlementDiscount>,
    scope: CoroutineScope,
    selectedEraseConfigId: MutableState<Long?>,
    context: Context,
    settlementReceivedPayments: List<OrderSettlementPaymentLine>,
    runtimeSettlementDinerCount: MutableState<Int>,
    manualAdditionalFeeAmounts: MutableState<Map<Long, BigDecimal>>
) {
    handleDiscountClick(
        params,
        dialogState,
        discountSaving,
        selectedDiscountId,
        activeSettlementDiscount,
        scope,
        selectedEraseConfigId,
        context,
        settlementReceivedPayments,
        runtimeSettlementDinerCount,
        manualAdditionalFeeAmounts,
        optionId
    )
}

// Shows the change dialog when change is due, otherwise settles the order directly.
private fun onSettleClick(
    orderId: Long?,
    decision: CheckoutAmountDecision,
    dialogState: OrderSettlementDialogState,
    changeAmount: BigDecimal,
    onSettle: ((BigDecimal) -> Unit)?,
    requestingState: MutableState<Boolean>
) {
    // Ignored while a completion runs or with no order. CHANGE_DUE opens the change dialog with
    // the amount; other statuses settle at once.
    if (!requestingState.value && orderId != null) {
        if (decision.status == CheckoutAmountStatus.CHANGE_DUE) {
            dialogState.operationDialogState =
                OrderOperationDialogUiState(OrderOperationDialogType.CHANGE, changeAmount)
        } else {
            // With no change due, onSettle receives a zero change amount.
            onSettle?.invoke(BigDecimal.ZERO)
        }
    }
}

/**
 * The operation dialog cannot be closed while a settlement request runs.
 */
private fun dismissOperationDialog(
    dialogState: OrderSettlementDialogState,
    requestingState: MutableState<Boolean>
) {
    if (!requestingState.value) {
        dialogState.operationDialogState = null
    }
}

private fun confirmOperationDialog(
    orderId: Long?,
    dialogState: OrderSettlementDialogState,
    scope: CoroutineScope,
    context: Context,
    printGuestTicket: Boolean,
    printKitchenTicket: Boolean
) {
    // The dialog closes even when orderId is null. In that case no reprint is launched.
    dialogState.operationDialogState = null
    if (orderId != null) {
        scope.launchIsolated {
            // reportReprintResult receives the two ticket choices from the reprint dialog.
            reportReprintResult(orderId, printGuestTicket, printKitchenTicket, context)
        }
    }
}

private fun retryOperationDialog(
    orderId: Long?,
    dialogState: OrderSettlementDialogState,
    scope: CoroutineScope,
    context: Context
) {
    // Confirming the rush closes the dialog and launches the rush for the order.
    dialogState.operationDialogState = null
    if (orderId != null) {
        scope.launchIsolated {
            reportRushResult(orderId, context)
        }
    }
}

/**
 * Whole-order discount dialog. currencySymbol receives the default reason text from the caller,
 * and orderAmount must be non-null because it is dereferenced with !!. Confirming builds the
 * discount from mode, value and remark, closes the dialog, clears the pending step and saves. No
 * erase id is passed, so a successful save resets the erase choice.
 */
@Composable
private fun WholeDiscountDialogContent(
    orderAmount: BigDecimal?,
    quickReasons: List<String>,
    currencySymbol: String?,
    dialogState: OrderSettlementDialogState,
    orderId: Long?,
    selectedEraseConfigId: MutableState<Long?>,
    params: OrderDetailPageParams,
    discountSaving: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    runtimeSettlementDinerCount: MutableState<Int>,
    settlementReceivedPayments: List<OrderSettlementPaymentLine>,
    manualAdditionalFeeAmounts: MutableState<Map<Long, BigDecimal>>,
    discountState: MutableState<OrderSettlementDiscount>,
    selectedDiscountId: MutableState<String?>
) {
    val uiState = OrderWholeDiscountDialogUiState(
        "",
        orderAmount!!,
        discountState.value,
        quickReasons,
        currencySymbol,
        com.selvero.xyxpos.pos.R.string.pos_discount
    )
    // Dismiss closes the dialog and forgets the pending option without saving.
    val onDismiss = remember(dialogState) {
        {
            dialogState.wholeDiscountDialogVisible = false
            dialogState.pendingDiscountOptionId = null
            dialogState.pendingDiscountCancel = false
        }
    }
    val onConfirm = remember(
        orderAmount,
        dialogState,
        selectedEraseConfigId,
        params,
        discountSaving,
        scope,
        context,
        runtimeSettlementDinerCount,
        settlementReceivedPayments,
        manualAdditionalFeeAmounts,
        discountState,
        selectedDiscountId
    ) {
        { modeId: String, inputValue: BigDecimal, remark: String? ->
            val discount = OrderSettlementCalculator.buildWholeOrderDiscount(
                orderAmount!!,
                modeId,
                inputValue,
                remark
            )
            dialogState.wholeDiscountDialogVisible = false
            dialogState.pendingDiscountOptionId = null
            dialogState.pendingDiscountCancel = false
            persistSettlementDiscount(
                params,
                scope,
                selectedEraseConfigId,
                discountSaving,
                context,
                settlementReceivedPayments,
                runtimeSettlementDinerCount,
                manualAdditionalFeeAmounts,
                discountState,
                selectedDiscountId,
                discount
            )
        }
    }
    // The confirm goes through the discount permission with the three dialog values.
    OrderWholeDiscountDialog(
        uiState,
        onDismiss,
        authorizedCallback3("pos_tableOrder_discountOrder", orderId, onConfirm)
    )
}

/**
 * Free-order dialog. The free discount is built from the order amount and the reason and saved
 * through the same path as whole discounts, so a successful save also resets the erase choice.
 */
@Composable
private fun FreeOrderDialogContent(
    orderAmount: BigDecimal?,
    quickReasons: List<String>,
    currencySymbol: String?,
    dialogState: OrderSettlementDialogState,
    orderId: Long?,
    selectedEraseConfigId: MutableState<Long?>,
    params: OrderDetailPageParams,
    discountSaving: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    runtimeSettlementDinerCount: MutableState<Int>,
    settlementReceivedPayments: List<OrderSettlementPaymentLine>,
    manualAdditionalFeeAmounts: MutableState<Map<Long, BigDecimal>>,
    discountState: MutableState<OrderSettlementDiscount>,
    selectedDiscountId: MutableState<String?>
) {
    val uiState = OrderFreeOrderDialogUiState(
        "",
        orderAmount!!,
        quickReasons,
        currencySymbol,
        com.selvero.xyxpos.pos.R.string.pos_comp
    )
    // Prefills the reason when the current discount is already a free order.
    val currentReason = if (discountState.value.type == OrderSettlementDiscountType.FREE) {
        discountState.value.reason
    } else {
        null
    }
    val onDismiss = remember(dialogState) {
        {
            dialogState.freeOrderDialogVisible = false
            dialogState.pendingDiscountOptionId = null
            dialogState.pendingDiscountCancel = false
        }
    }
    val onConfirm = remember(
        orderAmount,
        dialogState,
        selectedEraseConfigId,
        params,
        discountSaving,
        scope,
        context,
        runtimeSettlementDinerCount,
        settlementReceivedPayments,
        manualAdditionalFeeAmounts,
        discountState,
        selectedDiscountId
    ) {
        { reason: String ->
            val discount = OrderSettlementCalculator.buildFreeOrderDiscount(orderAmount!!, reason)
            dialogState.freeOrderDialogVisible = false
            dialogState.pendingDiscountOptionId = null
            dialogState.pendingDiscountCancel = false
            persistSettlementDiscount(
                params,
                scope,
                selectedEraseConfigId,
                discountSaving,
                context,
                settlementReceivedPayments,
                runtimeSettlementDinerCount,
                manualAdditionalFeeAmounts,
                discountState,
                selectedDiscountId,
                discount
            )
        }
    }
    // The reason field starts with the current free-order reason, or empty.
    OrderFreeOrderDialog(
        uiState,
        currentReason.orEmpty(),
        onDismiss,
        authorizedCallback("pos_tableOrder_freeOrder", orderId, onConfirm)
    )
}

// Confirms the entered amount for the selected channel: QRIS goes to the scan flow, others are paid directly.
private fun submitOrderPayment(
    params: OrderDetailPageParams,
    method: ShopPayChannelEntity,
    payChannelMap: Map<Long, PayChannelEntity>,
    summary: OrderSettlementSummary,
    scope: CoroutineScope,
    requestingState: MutableState<Boolean>,
    scanDialogVisibleState: MutableState<Boolean>,
    scanChannelState: MutableState<ShopPayChannelEntity?>,
    context: Context,
    qrisShowDialogState: MutableState<OrderPaymentChannelSnapshot?>,
    qrisAmountState: MutableState<Long?>,
    qrisReceivedState: MutableState<Long?>,
    qrisRemainingState: MutableState<BigDecimal>,
    qrisActiveOrderIdState: MutableState<BigDecimal>,
    qrisActiveOrderNoState: MutableState<RemotePaymentResult?>,
    qrisActivePayChannelIdState: MutableState<Long?>,
    qrisActiveChannelNameState: MutableState<String>,
    qrisPictureState: MutableState<OrderQrisPaymentDialogUiState?>,
    payingState: MutableState<Long?>,
    lifecycleScope: LifecycleCoroutineScope,
    payAmount: BigDecimal
) {
    // Ignored while another request runs. A missing data-scope token also ends it silently.
    if (requestingState.value) {
        return
    }
    val orderId = params.pageState.orderId
    val deskId = params.deskId
    val token: ShopDataScopeToken = ShopDataScope.captureTokenOrNull() ?: return
    if (orderId != null) {
        val scanPayment = method.isScanPayment(payChannelMap)
        // Scan payments must be positive and not above what remains. For example, with 50.00
        // remaining an entry of 60.00 is refused with no message.
        if (scanPayment && (payAmount <= BigDecimal.ZERO || payAmount > summary.remainingAmount)) {
            return
        }
        val payChannel = method.channelId?.let { payChannelMap[it] }
        val amountMode = method.paymentRequestAmountMode(payChannel)
        // Change is only computed for methods not limited to the remaining amount. Entering 100.00
        // against 80.00 remaining gives 20.00 before normalizeMoney; otherwise change is zero.
        val changeAmount = if (amountMode != OrderPaymentRequestAmountMode.WITHIN_REMAINING &&
            payAmount > summary.remainingAmount
        ) {
            payAmount.subtract(summary.remainingAmount).normalizeMoney()
        } else {
            BigDecimal.ZERO
        }
        // The payment dialog is closed before either flow starts.
        scanDialogVisibleState.value = false
        scanChannelState.value = null
        if (scanPayment) {
            // The scan flow always passes zero change.
            launchQrisPayment(
                payChannelMap,
                context,
                scope,
                qrisShowDialogState,
                qrisAmountState,
                qrisReceivedState,
                qrisRemainingState,
                qrisActiveOrderIdState,
                qrisActiveOrderNoState,
                qrisActivePayChannelIdState,
                qrisActiveChannelNameState,
                qrisPictureState,
                params,
                requestingState,
                payingState,
                method,
                orderId,
                deskId,
                payAmount,
                BigDecimal.ZERO
            )
            return
        }
        // Other methods run OrderPaymentSubmission with the computed amount mode and change.
        scope.launchIsolated {
            OrderPaymentSubmission(
                method,
                payChannel,
                context,
                orderId,
                payAmount,
                lifecycleScope,
                token,
                amountMode,
                deskId,
                payChannelMap,
                changeAmount,
                requestingState,
                payingState,
                params
            ).invoke(this)
        }
    }
}

// Confirms a member payment; a member has to be selected first.
private fun submitMemberPayment(
    params: OrderDetailPageParams,
    memberId: Long?,
    context: Context,
    method: ShopPayChannelEntity,
    payChannelMap: Map<Long, PayChannelEntity>,
    scope: CoroutineScope,
    requestingState: MutableState<Boolean>,
    memberRequiredState: MutableState<Boolean>,
    memberDialogVisibleState: MutableState<Boolean>,
    memberChannelState: MutableState<ShopPayChannelEntity?>,
    payingState: MutableState<Long?>,
    payAmount: BigDecimal
) {
    if (requestingState.value) {
        return
    }
    val orderId = params.pageState.orderId
    val deskId = params.deskId
    if (orderId == null) {
        Toaster.show(context.getString(com.selvero.xyxpos.pos.R.string.pos_the_payment_information_is_incomplete_please_initiate_payment_again))
        return
    }
    // Without a member, the select dialog is raised and a toast asks for one. The member payment
    // dialog stays open.
    if (memberId == null) {
        memberRequiredState.value = true
        Toaster.show(context.getString(com.selvero.xyxpos.pos.R.string.pos_please_select_a_member))
        return
    }
    val payChannel = method.channelId?.let { payChannelMap[it] }
    // The member dialog and channel are cleared before runMemberPayment is launched.
    memberDialogVisibleState.value = false
    memberChannelState.value = null
    scope.launchIsolated {
        runMemberPayment(
            context,
            method,
            payChannelMap,
            payAmount,
            orderId,
            memberId,
            deskId,
            requestingState,
            payChannel,
            payingState,
            params
        )
    }
}

/**
 * Diner count dialog. It opens at the current count floored at 1, and the confirm goes through the
 * edit-order-info permission to OrderDetailDinerCountSubmit, which receives the diner holder.
 */
@Composable
private fun DinerNumberDialogSection(
    activeOrderId: Long?,
    params: OrderDetailPageParams,
    context: Context,
    dinerNumber: MutableState<Int>,
    shouldShowDinerDialog: MutableState<Boolean>,
) {
    val dialogKey = "orderId=$activeOrderId deskId=${params.deskId}"
    val initialDinerNumber = dinerNumber.value.coerceAtLeast(1)
    val updateDinerNumber: suspend (Int) -> Boolean = remember(activeOrderId, context, dinerNumber, params) {
        val submit = OrderDetailDinerCountSubmit(activeOrderId, context, params, dinerNumber)
        val action: suspend (Int) -> Boolean = { dinerCount -> submit(dinerCount) }
        action
    }
    val confirmDinerNumber = authorizedSuspendingConfirmation(
        "pos_tableOrder_editOrderInfo",
        activeOrderId,
        updateDinerNumber,
    )
    val closeDinerDialog = remember { { shouldShowDinerDialog.value = false } }
    OrderDinerNumberDialog(initialDinerNumber, closeDinerDialog, confirmDinerNumber, dialogKey)
}
/**
 * Move-desk dialog over the loaded targets. The confirm needs the move permission for the order
 * and source desk pair and then runs MoveOrderToDeskAction.
 */
@Composable
private fun MoveDeskDialogSection(
    activeOrderId: Long?,
    params: OrderDetailPageParams,
    context: Context,
    moveDeskOptions: MutableState<List<OrderMoveDeskUiState>>,
    shouldShowDeskMoveDialog: MutableState<Boolean>,
) {
    val deskOptions = moveDeskOptions.value
    val dialogKey = "orderId=$activeOrderId sourceDeskId=${params.deskId}"
    val authorizationSubject = activeOrderId to params.deskId
    val moveDesk: suspend (OrderMoveDeskUiState) -> Boolean = remember(activeOrderId, context, params) {
        val move = MoveOrderToDeskAction(activeOrderId, context, params)
        val action: suspend (OrderMoveDeskUiState) -> Boolean = { target -> move(target) }
        action
    }
    val confirmMoveDesk = authorizedSuspendingConfirmation(
        "pos_tableOrder_moveDesk",
        authorizationSubject,
        moveDesk,
    )
    val closeMoveDeskDialog = remember { { shouldShowDeskMoveDialog.value = false } }
    OrderMoveDeskDialog(deskOptions, closeMoveDeskDialog, confirmMoveDesk, dialogKey)
}
// Picking the active order reloads it; any other order is opened as a split order.
private fun handleSplitOrderSelection(
    activeOrderId: Long?,
    params: OrderDetailPageParams,
    shouldShowSplitOrderDialog: MutableState<Boolean>,
    targetOrderId: Long,
) {
    // The dialog closes first. A null active order also goes to onSplitOrderSelected.
    shouldShowSplitOrderDialog.value = false
    if (activeOrderId == null || targetOrderId != activeOrderId) {
        params.onSplitOrderSelected?.invoke(targetOrderId)
    } else {
        params.onOrderChanged?.invoke(targetOrderId)
    }
}
/**
 * Settle option of the cancel dialog. It closes the dialog, clears its target and asks the page to
 * enter settlement.
 */
private fun onSettleRequested(
    params: OrderDetailPageParams,
    shouldShowSettleDialog: MutableState<Boolean>,
    pendingSettleOrderId: MutableState<Long?>,
) {
    shouldShowSettleDialog.value = false
    pendingSettleOrderId.value = null
    params.onRequestSettle?.invoke()
}
/**
 * Starts the void for the target order once. The cancelling flag blocks repeats, the page is told
 * a local cancellation is in progress before the launch, and cancelOrderAction receives the flag
 * and dialog holders to finish with.
 */
private fun onCancellationConfirmed(
    params: OrderDetailPageParams,
    cancelOrderId: Long,
    sessionScope: CoroutineScope,
    isCancelling: MutableState<Boolean>,
    shopScope: ShopDataScopeToken,
    context: Context,
    printGuestTicket: Boolean,
    showCancelOrderDialog: MutableState<Boolean>,
    pendingCancelReasonOrderId: MutableState<Long?>,
    reason: String,
    returnInventory: Boolean,
    cancelPrintKitchen: Boolean,
) {
    if (isCancelling.value) return
    isCancelling.value = true
    params.onLocalCancellationChanged?.invoke(cancelOrderId, true)
    sessionScope.launchIsolated {
        cancelOrderAction(
            cancelOrderId,
            shopScope,
            context,
            params,
            reason,
            returnInventory,
            printGuestTicket,
            cancelPrintKitchen,
            showCancelOrderDialog,
            pendingCancelReasonOrderId,
            isCancelling,
        )
    }
}
/**
 * Dish remark dialog with two paths. The authorized submit saves the remark by item ids; the plain
 * confirm forwards it to the page for the targeted line and closes the dialog.
 */
@Composable
private fun DishRemarkDialogSection(
    activeOrderId: Long?,
    targetLineId: Long?,
    targetOrderItemId: Long?,
    targetPackageItemId: Long?,
    currentRemark: String?,
    params: OrderDetailPageParams,
    shouldShowRemarkDialog: MutableState<Boolean>,
) {
    // The order item id takes precedence over the package item id when the remark is saved.
    val editRemarkAction: suspend (String) -> Unit = remember(targetOrderItemId, targetPackageItemId) {
        { remark: String -> saveDishRemark(remark, targetOrderItemId, targetPackageItemId) }
    }
    val savedRemarkAction = authorizedSuspendingAction(
        "pos_tableOrder_editOrderInfo",
        activeOrderId,
        editRemarkAction,
    )
    val closeRemarkDialog = remember { { shouldShowRemarkDialog.value = false } }
    // The remark is forwarded only when a line is targeted. The dialog closes whether or not it
    // was forwarded.
    val savedRemark = remember(targetLineId, params) {
        { remark: String ->
            if (targetLineId != null) {
                params.onOrderGoodsRemarkChanged?.invoke(targetLineId, remark)
            }
            shouldShowRemarkDialog.value = false
        }
    }
    DishRemarkDialog(
        currentRemark = currentRemark.orEmpty(),
        onDismiss = closeRemarkDialog,
        onConfirm = savedRemark,
        onSubmit = savedRemarkAction
    )
}
/**
 * Refund dialog for one dish, capped at maxRefundQuantity. The confirm needs the refund
 * permission, and the dialog is read-only while a refund runs.
 */
@Composable
private fun RefundDishDialogSection(
    targetDishName: String,
    maxRefundQuantity: Int,
    activeOrderId: Long?,
    sessionScope: CoroutineScope,
    shopScope: ShopDataScopeToken,
    targetPackageItemId: Long?,
    targetOrderItemId: Long?,
    context: Context,
    params: OrderDetailPageParams,
    selectedDishId: MutableState<String?>,
    selectedDishItemId: MutableState<Long?>,
    isRefunding: MutableState<Boolean>,
    shouldShowRefundDialog: MutableState<Boolean>,
    editModeSelectedId: MutableState<Long?>,
    editMode: MutableState<OrderActionEditMode>,
    selectedRefundDish: MutableState<OrderDishUiState?>,
    refundDishName: MutableState<String?>,
    refundDishQuantity: MutableState<Int?>,
    refundDishItemId: MutableState<Long?>,
    refundDishPackageItemId: MutableState<Long?>,
) {
    val refundingNow = isRefunding.value
    val dishReturnAction = remember(sessionScope, shopScope, targetPackageItemId, targetOrderItemId, activeOrderId, context, params) {
        { returnCount: Int, note: String, returnOptions: DishReturnOptions ->
            refundAction(
                sessionScope,
                isRefunding,
                context,
                params,
                shopScope,
                targetPackageItemId,
                targetOrderItemId,
                activeOrderId,
                shouldShowRefundDialog,
                editModeSelectedId,
                editMode,
                selectedDishId,
                selectedDishItemId,
                selectedRefundDish,
                refundDishName,
                refundDishQuantity,
                refundDishItemId,
                refundDishPackageItemId,
                returnCount,
                note,
                returnOptions
            )
        }
    }
    val confirmDishReturn = authorizedCallback3(
        "pos_tableOrder_refundDish",
        activeOrderId,
        dishReturnAction,
    )
    // The dialog stays open while a refund is in flight.
    val closeRefundDialog = remember { { if (!isRefunding.value) shouldShowRefundDialog.value = false } }
    RefundDishDialog(
        dishName = targetDishName,
        quantity = maxRefundQuantity,
        onDismiss = closeRefundDialog,
        onConfirm = confirmDishReturn,
        readOnly = refundingNow
    )
}
/**
 * Launches the dish return with the targeted ids and the selection holders. Once the dialog has
 * closed, the code below also drops the stored refund fields.
 */
private fun refundAction(
    sessionScope: CoroutineScope,
    isRefunding: MutableState<Boolean>,
    context: Context,
    params: OrderDetailPageParams,
    shopScope: ShopDataScopeToken,
    targetPackageItemId: Long?,
    targetOrderItemId: Long?,
    activeOrderId: Long?,
    shouldShowRefundDialog: MutableState<Boolean>,
    editModeSelectedId: MutableState<Long?>,
    editMode: MutableState<OrderActionEditMode>,
    selectedDishId: MutableState<String?>,
    selectedDishItemId: MutableState<Long?>,
    selectedRefundDish: MutableState<OrderDishUiState?>,
    refundDishName: MutableState<String?>,
    refundDishQuantity: MutableState<Int?>,
    refundDishItemId: MutableState<Long?>,
    refundDishPackageItemId: MutableState<Long?>,
    returnCount: Int,
    note: String,
    returnOptions: DishReturnOptions
) {
    // This guard drops any confirm that arrives while a refund is already running. The flag is set
    // before the coroutine launches, so two taps in quick succession start only one request. The
    // same state object goes to submitReturnDish, which clears it when the request ends.
    if (isRefunding.value) return
    isRefunding.value = true
    sessionScope.launchIsolated {
        submitReturnDish(
            context = context,
            currentOrderId = activeOrderId,
            orderActionToken = shopScope,
            refundPackageItemId = targetPackageItemId,
            quantity = returnCount,
            reason = note,
            returnOptions = returnOptions,
            refundItemId = targetOrderItemId,
            onOrderChanged = params.onOrderChanged,
            showRefundDishDialog = shouldShowRefundDialog,
            editModeSelectedId = editModeSelectedId,
            editMode = editMode,
            selectedDishId = selectedDishId,
            selectedRefundDish = selectedRefundDish,
            refundDishSubmitting = isRefunding
        )
        // A successful return closes the dialog; the stored refund line is then dropped too.
        if (!shouldShowRefundDialog.value) {
            selectedDishItemId.value = null
            refundDishName.value = null
            refundDishQuantity.value = null
            refundDishItemId.value = null
            refundDishPackageItemId.value = null
        }
    }
}
/**
 * Shows at most one operation dialog, chosen by the state type; a null state shows nothing. The
 * change dialog is read-only while submitting and confirms with the entered change amount.
 */
@Composable
fun OrderOperationDialogHost(
    state: OrderOperationDialogUiState?,
    submitting: Boolean,
    onDismiss: () -> Unit,
    onReprintConfirm: (Boolean, Boolean) -> Unit,
    onRushConfirm: () -> Unit,
    onChangeConfirm: (BigDecimal) -> Unit,
) {
    when (state?.type) {
        null -> Unit
        OrderOperationDialogType.REPRINT -> OrderReprintSelectionDialog(
            onDismiss = onDismiss,
            onConfirm = onReprintConfirm,
        )

        OrderOperationDialogType.RUSH -> OrderOperationConfirmDialog(
            title = stringResource(R.string.pos_rush_confirm_title),
            message = stringResource(R.string.pos_rush_confirm_message),
            confirmText = stringResource(R.string.pos_confirm_rush),
            onDismiss = onDismiss,
            onConfirm = onRushConfirm,
        )

        OrderOperationDialogType.CHANGE -> OrderChangeDialog(
            changeAmount = state.changeAmount,
            readOnly = submitting,
            onDismiss = onDismiss,
            onConfirm = onChangeConfirm,
        )
    }
}

/**
 * Queues the chosen guest and kitchen tickets for the order. It returns success, or the failure,
 * which is also logged.
 */
suspend fun executeOrderReprint(
    orderId: Long,
    printGuestTicket: Boolean,
    printKitchenTicket: Boolean,
): Result<Unit> = runCatching {
    enqueueOrderPrintRequests(orderId, printGuestTicket, printKitchenTicket)
}.onFailure { error ->
    // Cancellation is propagated instead of being reported as a failure
    if (error is CancellationException) throw error
    CoreLogger.e("OrderPrint", "订单补打任务提交失败 orderId=$orderId", error)
}

/**
 * Asks OrderUtil to rush the order on IO. A rejected request becomes a failure whose message is
 * rejectedReason, through check.
 */
suspend fun executeOrderRush(orderId: Long, rejectedReason: String = ""): Result<Unit> = runCatching {
    val accepted = withContext(Dispatchers.IO) {
        OrderUtil.urgeDish(orderId)
    }
    check(accepted) { rejectedReason }
}.onFailure { error ->
    // Cancellation is propagated instead of being reported as a failure
    if (error is CancellationException) throw error
    CoreLogger.e("OrderRush", "订单催菜失败 orderId=$orderId", error)
}

private fun <T> getQrisShopName(state: State<T>): T = state.value

private fun <T> readSelectedLineId(state: State<T>): T = state.value

private fun <T> readSelectionKey(state: State<T>): T = state.value

private fun <T> setPaymentRequesting(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setQrisPaymentAmount(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setQrisPaymentChangeAmount(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setQrisPaymentChannelSnapshot(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setQrisPaymentCreatedAtMillis(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setQrisPaymentDeskId(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setQrisPaymentDialogState(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setQrisPaymentOrderId(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setQrisRemotePayment(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> writeEditMode(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> writeEditingLineId(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> writePrintDialogShown(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> writeSelectedDish(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> writeSelectionKey(state: MutableState<T>, value: T) {
    state.value = value
}
