package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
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
import com.selvero.xyxpos.core.data.order.OrderSettlementSummary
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
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private lateinit var DEFERRED_ORDER_SETTLEMENT_SUMMARY: OrderSettlementSummary

@Composable
fun OrderDetailPageParams.OrderDetailPageContentBody() {
	val params = this
	val context = LocalContext.current
	val lifecycleOwner = LocalLifecycleOwner.current
	val onOpenCashDrawer = rememberCashDrawerAction()

	val lifecycleScope = lifecycleOwner.lifecycleScope
	val coroutineScope = rememberCoroutineScope()
	val shopNotes by ShopInfoManager.shopNoteState.collectAsStateWithLifecycle()
	val visualState = OrderSettlementVisualUiState.resolve(params.workflowUiState)
	val useSelectedOrderLayout = visualState.useSelectedOrderLayout
	val showPaymentControls = visualState.showPaymentControls
	// The dish selection is keyed on order and desk, so switching to another order or desk clears
	// it.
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
	// A new order revision or a new server-side discount discards any local discount pick and
	// re-derives it from the page state.
	val selectedDiscountId = remember(
		params.pageState.orderId,
		params.pageState.orderRevision,
		params.pageState.settlementDiscount,
		params.pageState.discountOptions
	) {
		mutableStateOf(
			params.pageState.settlementDiscount
				.resolveSelectedDiscountId(params.pageState.discountOptions)
		)
	}
	val selectedPaymentMethodId = remember(
		params.pageState.orderId,
		params.pageState.orderRevision,
		params.pageState.selectedPaymentMethodId,
		params.pageState.paymentMethods
	) {
		mutableStateOf(params.pageState.selectedPaymentMethodId)
	}
	// Received payments are deduplicated by payment id. This matters because an empty or non-empty
	// list gates manual fees, order splitting and fee editing below.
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
	val selectedDinerCount = remember(
		params.pageState.orderId,
		params.pageState.settlementDinerCount
	) {
		// The diner count is kept at 1 or more, so a stored 0 is shown and calculated as 1.
		mutableStateOf(params.pageState.settlementDinerCount.coerceAtLeast(1))
	}
	// Guest tickets apply only to desk orders (deskId set). All three ticket kinds also require
	// printing to be enabled.
	val guestTicketEnabled = params.printingEnabled &&
			params.deskId != null &&
			params.printPreferenceState.guestTicketEnabled
	val kitchenTicketEnabled = params.printingEnabled &&
			params.printPreferenceState.kitchenTicketEnabled
	val checkoutTicketEnabled = params.printingEnabled &&
			params.printPreferenceState.checkoutTicketEnabled

	val selectedDiningType = remember(
		params.pageState.orderId,
		params.pageState.orderType
	) {
		// When the order type maps to no dining type, the dining type chosen on the start-order
		// page is used.
		mutableStateOf(
			StartOrderDiningType.fromOrderType(OrderType.fromValue(params.pageState.orderType))
				?: params.startOrderPageState.selectedDiningType
		)
	}
	// This is keyed only on the settlement config, so the chosen erase option survives order
	// changes that keep the same config.
	val selectedEraseConfigId = remember(
		params.pageState.settlementConfig
	) {
		mutableStateOf(params.pageState.resolveDefaultEraseConfigId())
	}
	val paymentDialogChannel = remember { mutableStateOf<ShopPayChannelEntity?>(null) }
	val showPaymentDialog = remember { mutableStateOf(false) }
	val memberPaymentChannel = remember { mutableStateOf<ShopPayChannelEntity?>(null) }
	val showMemberPaymentDialog = remember { mutableStateOf(false) }
	val showMemberSelectDialog = remember { mutableStateOf(false) }
	val memberSelectSubmitting = remember { mutableStateOf(false) }
	val settlementSubmitting = remember { mutableStateOf(false) }
	val confirmedChangeAmount = remember(
		params.pageState.orderId,
		params.pageState.confirmedChangeAmount
	) {
		// A negative confirmed change is shown and used as zero.
		mutableStateOf(
			params.pageState.confirmedChangeAmount.coerceAtLeast(BigDecimal.ZERO)
		)
	}
	val qrisPaymentDialogState = remember { mutableStateOf<OrderQrisPaymentDialogUiState?>(null) }
	val qrisPaymentChannelSnapshot = remember { mutableStateOf<OrderPaymentChannelSnapshot?>(null) }
	val qrisRemotePayment = remember { mutableStateOf<RemotePaymentResult?>(null) }
	val qrisPaymentOrderId = remember { mutableStateOf<Long?>(null) }
	val qrisPaymentDeskId = remember { mutableStateOf<Long?>(null) }
	val qrisPaymentAmount = remember { mutableStateOf(BigDecimal.ZERO) }
	val qrisPaymentChangeAmount = remember { mutableStateOf(BigDecimal.ZERO) }
	val qrisPaymentCreatedAtMillis = remember { mutableStateOf<Long?>(null) }
	val qrisShopName = remember { mutableStateOf("QRIS Merchant") }
	val latestQrisResultEvent = QrisPaymentResultBridge.resultEvent.collectAsStateWithLifecycle()
	val selectedReceivedPayment = remember { mutableStateOf<OrderReceivedPaymentUiState?>(null) }
	val showPaymentRevokeDialog = remember { mutableStateOf(false) }
	val pendingRefundMethod = remember { mutableStateOf<OrderRefundMethod?>(null) }
	val pendingRefundRemark = remember { mutableStateOf("") }
	val refundSubmitting = remember { mutableStateOf(false) }
	// The busy flag resets per order, so a stuck flag from another order does not lock this panel.
	val settlementPanelBusy = remember(params.pageState.orderId) {
		mutableStateOf(false)
	}
	val localSettlementDiscount = remember(
		params.pageState.orderId,
		params.pageState.orderRevision,
		params.pageState.settlementDiscount
	) {
		mutableStateOf(params.pageState.settlementDiscount)
	}
	val localManualAdditionalFeeAmounts = remember(
		params.pageState.orderId,
		params.pageState.manualAdditionalFeeAmounts
	) {
		mutableStateOf(params.pageState.manualAdditionalFeeAmounts)
	}

	// With payment controls hidden, the available discount is zero and nothing is calculated.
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
	val discountReasonOptions = remember(shopNotes) {
		shopNotes.toShopNoteTexts(ShopNoteType.TABLE_OR_ORDER_DISCOUNT_REASON)
	}
	val discountReasonDefault = remember(shopNotes) {
		shopNotes.toDefaultShopNoteText(ShopNoteType.TABLE_OR_ORDER_DISCOUNT_REASON)
	}
	val freeReasonOptions = remember(shopNotes) { shopNotes.toShopNoteTexts(ShopNoteType.FREE_REASON) }
	val freeReasonDefault = remember(shopNotes) { shopNotes.toDefaultShopNoteText(ShopNoteType.FREE_REASON) }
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
	val moveDeskTargets = remember { mutableStateOf<List<Any>>(emptyList()) }
	val showSplitOrderDialog = remember { mutableStateOf(false) }
	val cancelOrderSubmitting = remember { mutableStateOf(false) }
	val showCancelOrderDialog = remember { mutableStateOf(false) }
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
	val selectedRefundDish = remember { mutableStateOf<OrderDishUiState?>(null) }
	val refundDishName = remember { mutableStateOf<String?>(null) }
	val refundDishQuantity = remember { mutableStateOf<Int?>(null) }
	val refundDishItemId = remember { mutableStateOf<Long?>(null) }
	val refundDishPackageItemId = remember { mutableStateOf<Long?>(null) }

	val currentOrderId = params.pageState.orderId
	val onQuickOrderDiningTypeChange: (StartOrderDiningType) -> Unit = { diningType ->
		changeQuickOrderDiningType(currentOrderId, coroutineScope, selectedDiningType, params, context, diningType)
	}

	val dinerAuthorization = rememberAuthorizedOperation(
		"pos_tableOrder_editOrderInfo",
		currentOrderId to params.deskId
	)
	// The request is consumed once, and the diner dialog opens only after authorization succeeds.
	CoreLaunchedEffect(params.topBarController?.guestDialogRequested) {
		val topBarController = params.topBarController
		if (topBarController != null && topBarController.consumeGuestDialogRequest()) {
			dinerAuthorization.begin { showDinerNumberDialog.value = true }
		}
	}

	CoreLaunchedEffect(params.topBarController?.diningTypeRequestVersion) {
		params.topBarController?.requestedDiningType?.let(onQuickOrderDiningTypeChange)
	}

	val cancelOrderId = remember { mutableStateOf<Long?>(null) }

	CoreLaunchedEffect(useSelectedOrderLayout, showPaymentControls) {
		if (!useSelectedOrderLayout) {
			return@CoreLaunchedEffect
		}
		// Let the first frame render before loading payment data.
		withFrameNanos { }
		// The QRIS shop name always loads once the selected layout is shown. Payment channels are
		// preloaded on the IO dispatcher only when payment controls are visible.
		launch { loadQrisShopName(qrisShopName) }
		if (showPaymentControls) {
			launch(Dispatchers.IO) { preloadPaymentChannels() }
		}
	}

	val dishes = params.pageState.dishes
	// The data-scope token is captured once per order id. Refund, cancel and refund-confirm
	// operations carry it, so they stay tied to the scope captured when this order was opened.
	val dataScopeToken = remember(currentOrderId) { ShopDataScope.captureToken() }

	CoreLaunchedEffect(
		dishes,
		selectedRefundDish.value?.id,
		showRefundDishDialog.value
	) {
		// When this returns true, the current refund selection is kept as is, even if the dish
		// list no longer contains it.
		if (preserveRefundDishSelection(showRefundDishDialog.value, dishes.isEmpty())) {
			return@CoreLaunchedEffect
		}
		val selectedDish = selectedRefundDish.value ?: return@CoreLaunchedEffect
		val activeDish = resolveCurrentRefundDish(selectedDish, dishes)
		// If the selected dish is gone from the list, every dish selection is cleared and the
		// refund and remark dialogs are closed together. This stops them from acting on a missing
		// dish.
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

	// Settled items are built only for the selected layout with an empty dish list. In every other
	// case the list is empty.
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

	val selectedTotalCount = if (useSelectedOrderLayout) {
		params.pageState.orderedItemCount
	} else {
		0
	}
	val resolvedSelectedDiscountId = selectedDiscountId.value
	// Options are recomputed whenever the selected id changes, and each one's selected flag is set
	// from it. Hidden payment controls give no options.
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
	val payChannelMap = remember(params.pageState.payChannels) {
		params.pageState.payChannels.associateBy { it.id }
	}

	// Resume a POS QRIS session that was still pending when the page was left.
	CoreLaunchedEffect(
		params.workflowUiState.stage,
		currentOrderId,
		qrisShopName.value
	) {
		// Only the PAY and CHECKOUT stages can resume a pending session. The effect also re-runs
		// when the shop name loads, but it stops early once a QRIS dialog is already showing.
		if (
			params.workflowUiState.stage != OrderWorkflowStage.PAY &&
			params.workflowUiState.stage != OrderWorkflowStage.CHECKOUT
		) {
			return@CoreLaunchedEffect
		}
		val orderId = currentOrderId ?: return@CoreLaunchedEffect
		if (qrisPaymentDialogState.value != null) {
			return@CoreLaunchedEffect
		}
		val pendingSession = withContext(Dispatchers.IO) {
			QrisPendingSessionStore.loadPending(orderId)
		} ?: return@CoreLaunchedEffect
		// Sessions started from other sources are left to their own screens.
		if (pendingSession.source != QrisSessionSource.POS) {
			return@CoreLaunchedEffect
		}
		// Cancellation is rethrown so that leaving the effect is not logged or treated as a failed
		// check.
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
		// A null result covers both "not completed locally" and a failed check. In both cases the
		// QRIS dialog is restored rather than the session being cleared, so a failed check never
		// marks a payment as done.
		if (localPaymentsResult.getOrNull() == null) {
			val channelCode = PaymentChannelCode.fromValue(
				pendingSession.channelSnapshot.transactionChannelCode
			) ?: return@CoreLaunchedEffect
			// CDCP sessions show no QR code and no refresh countdown. For other channels the
			// countdown is computed from the session's creation time and the current clock.
			val isCdcp = channelCode == PaymentChannelCode.CDCP_V1
			val createdAtMillis = pendingSession.createdAtMillis
			qrisPaymentChannelSnapshot.value = pendingSession.channelSnapshot
			qrisRemotePayment.value = pendingSession.remotePayment
			qrisPaymentOrderId.value = pendingSession.orderId
			qrisPaymentDeskId.value = pendingSession.deskId
			qrisPaymentAmount.value = pendingSession.amount
			qrisPaymentChangeAmount.value = pendingSession.changeAmount
			qrisPaymentCreatedAtMillis.value = createdAtMillis
			val payName = pendingSession.remotePayment.payName.orEmpty().ifBlank {
				context.getString(
					if (isCdcp) CoreR.string.core_common_cdcp_payment else R.string.pos_qris_payment
				)
			}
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
		// Reaching here means the payment already completed locally, so the leftover session is
		// cleared. A cleanup failure is only logged, and completion is still reported for the
		// order.
		val cleanupResult = try {
			withContext(Dispatchers.IO) {
				clearCompletedQrisSession(pendingSession, orderId)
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
		notifyPaymentCompleted(params, orderId, pendingSession.remotePayment.id)
	}

	// The summary exists only in the selected layout. It is recalculated from the local discount,
	// fees, diner count and erase choice, so edits show before the server state refreshes.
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
			// The lifecycle status and the recorded summary are passed alongside the calculated
			// one, which decides what is displayed.
			resolveOrderSettlementForDisplay(
				params.pageState.lifecycleStatus,
				params.pageState.recordedSettlementSummary,
				calculatedSummary
			)
		}
	} else {
		null
	}
	val summary = settlementSummary ?: DEFERRED_ORDER_SETTLEMENT_SUMMARY
	val amountStatusDecision = remember(
		summary.receivedAmount,
		summary.totalDueAmount,
		confirmedChangeAmount.value,
		params.pageState.settlementMoney
	) {
		// The status decision covers the amount due, the amount received and the confirmed change.
		// It drives the status text, confirm availability and checkout completion below.
		CheckoutAmountStatusResolver.resolve(
			summary.totalDueAmount,
			summary.receivedAmount,
			confirmedChangeAmount.value,
			params.pageState.settlementMoney
		)
	}
	// The decision carries change in minor units. It is converted back using the order's money
	// settings.
	val resolvedCheckoutChangeAmount =
		params.pageState.settlementMoney.fromMinorUnit(amountStatusDecision.changeDueMinor)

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
	val checkoutCompleted = remember(
		params.workflowUiState.stage,
		params.workflowUiState.payEnabled,
		params.pageState.orderId,
		amountStatusDecision.status
	) {
		// Checkout counts as completed only in the CHECKOUT stage, with paying enabled, an order
		// id present, and no payment still due.
		params.workflowUiState.stage == OrderWorkflowStage.CHECKOUT &&
				params.workflowUiState.payEnabled &&
				params.pageState.orderId != null &&
				amountStatusDecision.status != CheckoutAmountStatus.PAYMENT_DUE
	}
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
	// These texts come straight from page state. They are used only when no settlement summary is
	// available.
	val copiesText = stringResource(R.string.pos_copies_in_total_format, params.pageState.orderedItemCount)
	val totalText = stringResource(
		CoreR.string.core_common_total_format,
		formatCurrency(params.pageState.orderedItemAmount, params.pageState.settlementMoney)
	)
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

	// Without a summary, only member, diner count and text fields are overridden. With one, bill
	// rows, received rows, amounts and counts all come from the summary.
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
				itemCountText = copiesText,
				itemAmountText = totalText,
				settlementDinerCount = selectedDinerCount.value
			)
		}
	} else {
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
				itemCountText = summaryCopiesText,
				itemAmountText = summaryTotalText,
				orderedItemCount = settlementSummary.orderedItemCount,
				orderedItemAmount = settlementSummary.discountedGoodsAmount,
				originalTotalAmountText = settlementSummary.toOriginalTotalAmountText(),
				settlementDinerCount = selectedDinerCount.value
			)
		}
	}
	// Local service staff and waiter values override the ones derived from page state, so a waiter
	// change shows without waiting for a page refresh.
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
			waiterName = waiterName.value
		)
	}
	val bottomActionState = OrderBottomActionUiState.resolve(
		params.workflowUiState,
		false,
		settlementSubmitting.value,
		params.addDishRequesting
	)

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
		// The guest count is shown on the customer display only for desk orders.
		val guestCountText = if (params.deskId != null) openDeskInfoState.guestCountText else ""
		// Outside CHECKOUT and PAY the customer display shows the dish list, or the idle screen
		// when there are no lines. In those two stages it shows the full settlement with bill and
		// payment lines.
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
					amountLines = amountLines,
					paymentLines = paymentLines
				)
			)
		}
	}

	// Change and completion texts appear only once checkout counts as completed. A payment still
	// due never shows a status text.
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
	val canConfirmSettlement = remember(
		amountStatusDecision.status,
		canCompleteSettlement,
		settlementSubmitting.value
	) {
		!settlementSubmitting.value && canCompleteSettlement
	}
	// Confirmation is null unless the status allows settling and settlement can complete. The long
	// key list rebuilds the lambda whenever any captured value changes.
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
	// Splitting is blocked in terminal stages and once any payment has been received.
	val splitOrderDisabled = !params.pageState.canSplitOrder ||
			params.workflowUiState.stage == OrderWorkflowStage.SETTLE ||
			params.workflowUiState.stage == OrderWorkflowStage.REFUSE ||
			params.workflowUiState.stage == OrderWorkflowStage.CANCEL ||
			params.workflowUiState.stage == OrderWorkflowStage.RETURN ||
			params.workflowUiState.stage == OrderWorkflowStage.VOID ||
			receivedPayments.isNotEmpty()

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
		// Observation runs only while the lifecycle is at least STARTED. It is cancelled below
		// that and restarted on return. It also restarts whenever the payment id, creation time or
		// any dialog status flag changes.
		lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
			observeQrisPayment(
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
			)
		}
	}

	// Handles the payment result pushed for the QRIS payment currently shown on this page.
	CoreLaunchedEffect(
		latestQrisResultEvent.value?.sequence,
		qrisPaymentOrderId.value,
		qrisPaymentChannelSnapshot.value?.paymentMethodId,
		qrisRemotePayment.value?.id
	) {
		// A pushed result is applied only if it comes from POS, matches the current shop and
		// order, and a QRIS payment is active on this page.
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
		// A failure reading the stored session is logged and treated as no session. The event then
		// matches only against the active payment.
		val persistedSession = try {
			withContext(Dispatchers.IO) {
				loadPersistedQrisSession(event, orderId)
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
		// The event's payment id may match either the payment shown in the dialog or the one in
		// the stored session. Otherwise the event is ignored.
		val paymentMatches = activePaymentId == paymentId || persistedPayment?.id == paymentId
		if (!paymentMatches) {
			return@CoreLaunchedEffect
		}
		when (resolveOnlineTerminalPaymentRecoveryAction(event.result)) {
			// On a terminal failure, the settlement state restore is attempted. Whether or not it
			// succeeds, local QRIS state is cleared, the page is told to return to settlement, and
			// an error notice is shown.
			OnlineTerminalPaymentRecoveryAction.RETURN_TO_SETTLEMENT -> {
				val restoreResult = try {
					withContext(Dispatchers.IO) {
						restoreSettlementAfterTerminalFailure(event, orderId, paymentId)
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
				params.onPaymentReturnedToSettlement?.invoke(orderId)
				CoreProminentNoticeManager.showError(
					context.getString(R.string.pos_payment_failed_try_again)
				)
			}
			OnlineTerminalPaymentRecoveryAction.COMPLETE_ACTIVE_PAYMENT -> {
				// The stored session's payment and channel snapshot take precedence over the
				// in-memory ones.
				val completedPayment = persistedPayment ?: activePayment
				val channelSnapshot = persistedSession?.channelSnapshot ?: qrisPaymentChannelSnapshot.value
				// Without a channel snapshot no session can be completed. The confirmed payment is
				// published and delivered directly, and its name falls back to the dialog title
				// when the pay name is blank.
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
				// With no stored session, one is rebuilt from in-memory state. A missing creation
				// time falls back to the current time.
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
				// The dialog is put into the confirming state and refreshing is stopped before
				// completion starts.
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

	// The order-info, waiter and remark operations share one authorization code but are separate
	// instances. Each dialog authorizes on its own.
	val orderInfoAuthorization = rememberAuthorizedOperation("pos_tableOrder_editOrderInfo", currentOrderId)
	val discountAuthorization = rememberAuthorizedOperation("pos_tableOrder_discountOrder", currentOrderId)
	val freeOrderAuthorization = rememberAuthorizedOperation("pos_tableOrder_freeOrder", currentOrderId)
	val waiterAuthorization = rememberAuthorizedOperation("pos_tableOrder_editOrderInfo", currentOrderId)
	val remarkAuthorization = rememberAuthorizedOperation("pos_tableOrder_editOrderInfo", currentOrderId)
	val moveDeskAuthorization = rememberAuthorizedOperation("pos_tableOrder_moveDesk", currentOrderId)
	val restructureAuthorization = rememberAuthorizedOperation("pos_tableOrder_restructureOrder", currentOrderId)
	// The key includes the selected dish and its item ids, so the operation is tied to that dish,
	// not just to the order.
	val dishRemarkAuthorization = rememberAuthorizedOperation(
		"pos_tableOrder_editOrderInfo",
		listOf(
			currentOrderId,
			refundDishItemId.value,
			refundDishPackageItemId.value,
			selectedRefundDish.value
		)
	)
	// The refund-dish key also carries the data-scope token alongside the dish ids.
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

		// Only the manual-discount and free-order options need a prompt. Any other pending option
		// id shows none.
		val pendingAuthorizationCode = when (settlementDialogState.pendingDiscountOptionId) {
			"manual_discount" -> "pos_tableOrder_discountOrder"
			"free_order" -> "pos_tableOrder_freeOrder"
			else -> null
		}
		if (settlementDialogState.discountAuthorizationVisible && pendingAuthorizationCode != null) {
			val pendingOperation = if (pendingAuthorizationCode == "pos_tableOrder_freeOrder") {
				freeOrderAuthorization
			} else {
				discountAuthorization
			}
			CoreAuthorizePendingOperation(
				pendingAuthorizationCode,
				currentOrderId,
				{
					// Dismissing clears all pending discount state, so a later prompt does not
					// reuse a stale option or cancel flag.
					settlementDialogState.discountAuthorizationVisible = false
					settlementDialogState.pendingDiscountOptionId = null
					settlementDialogState.pendingDiscountCancel = false
				},
				{
					// After authorization, a pending cancel removes the discount. Otherwise the
					// dialog matching the pending option opens.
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
		if (showPaymentDialog.value && paymentChannel != null) {
			// The payment dialog is built against the summary's remaining amount.
			val paymentDialogUiState = paymentChannel.toPaymentDialogUiState(payChannelMap, summary.remainingAmount)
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

		val memberChannel = memberPaymentChannel.value
		if (showMemberPaymentDialog.value && memberChannel != null) {
			// The member id is read at composition, so payment uses the member selected when the
			// dialog last recomposed.
			val memberId = selectedMemberId.value
			val memberPaymentDialogUiState = memberChannel.toMemberPaymentDialogUiState(
				memberId,
				selectedMemberName.value,
				summary.remainingAmount
			)
			val onSelectMember = authorizedOperationEntry(orderInfoAuthorization) {
				showMemberSelectDialog.value = true
			}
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
			// Refund methods that need manual confirmation get no authorization code. All others
			// require the refund-payment permission.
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
					// Dismissal is ignored while a revoke is submitting, so the selection cannot
					// be cleared mid-request.
					if (!refundSubmitting.value) {
						showPaymentRevokeDialog.value = false
						selectedReceivedPayment.value = null
					}
				},
				onRevoke,
				submitting = revokeSubmitting
			)
		}

		val refundMethod = pendingRefundMethod.value
		val refundPayment = selectedReceivedPayment.value
		// The refund confirm dialog shows whenever both a pending method and a selected payment
		// are set.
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
				submitting = refundConfirmSubmitting
			)
		}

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
				DinerNumberDialogContent(currentOrderId, params, context, selectedDinerCount, showDinerNumberDialog)
			}
		}
		if (showMoveDeskDialog.value) {
			CoreAuthorizedOperationContent(moveDeskAuthorization) {
				MoveDeskDialogContent(currentOrderId, params, context, moveDeskTargets, showMoveDeskDialog)
			}
		}
		// Splitting requires an existing order id.
		if (showSplitOrderDialog.value && currentOrderId != null) {
			CoreAuthorizedOperationContent(restructureAuthorization) {
				SplitOrderDialog(
					currentOrderId,
					params.deskId,
					{ showSplitOrderDialog.value = false },
					{ splitOrderId: Long ->
						completeSplitOrder(currentOrderId, params, showSplitOrderDialog, splitOrderId)
					}
				)
			}
		}

		val cancelTargetOrderId = cancelOrderId.value
		if (showCancelOrderDialog.value && cancelTargetOrderId != null) {
			val cancelSubmitting = cancelOrderSubmitting.value
			val onConfirmCancel = authorizedCallback3(
				"pos_tableOrder_voidOrder",
				cancelTargetOrderId
			) { reason: String, first: Boolean, second: Boolean ->
				submitCancelOrder(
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
				{ finishCancelOrder(params, showCancelOrderDialog, cancelOrderId) },
				cancelSubmitting
			)
		}

		if (showDishRemarkDialog.value) {
			val dishRemark = OrderDishRemarkResolver.resolveForOrderDetail(
				settledSelectedItems,
				selectedDishItemId.value,
				dishes,
				selectedDishId.value
			)
			// Stored refund ids take precedence over the selected dish's ids. The id passed first
			// is the item id, or the package item id when there is none.
			val remarkItemId = refundDishItemId.value ?: selectedRefundDish.value?.itemId
			val remarkPackageItemId = refundDishPackageItemId.value ?: selectedRefundDish.value?.packageItemId
			CoreAuthorizedOperationContent(dishRemarkAuthorization) {
				DishRemarkDialogContent(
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

		// This mirrors the effect that syncs the refund-dish selection, but it runs during
		// composition. The dialog therefore reads the current dish even before that effect has
		// caught up with a changed dish list.
		val currentRefundDish = if (preserveRefundDishSelection(showRefundDishDialog.value, dishes.isEmpty())) {
			selectedRefundDish.value
		} else {
			resolveCurrentRefundDish(selectedRefundDish.value, dishes)
		}
		if (showRefundDishDialog.value) {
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
			// The refund dialog needs a name, a refundable quantity and at least one of item id or
			// package item id. Without them the dialog flag is turned off rather than opening a
			// dialog with nothing to refund.
			if (dishName != null && refundableQuantity != null && (itemId != null || packageItemId != null)) {
				CoreAuthorizedOperationContent(refundDishAuthorization) {
					RefundDishDialogContent(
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
