/*
 * Finishes a settlement for one order by handing four callbacks to
 * OrderSettlementCompletionFlow.run. The commit callback writes the settlement on the IO
 * dispatcher and, when that returns true, opens the cash drawer. A failed commit shows an error
 * notice. A successful commit clears the dialog, queues printing, updates the customer display and
 * moves to the next unfinished order in the group. The Compose states passed in are shared with
 * the UI: the discount, fee and erase states feed the commit, and paymentRequesting is reset when
 * the flow finishes.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayOrderReferenceType
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementSummary
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.cashdrawer.openCheckoutCashDrawer
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.pos.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds everything one settlement attempt needs; one instance is tied to a single
 * settlementOrderId and the change and summary values it was built with.
 */
internal class SettlementCompletion(
    private val params: OrderDetailPageParams,
    private val settlementOrderId: Long,
    private val context: android.content.Context,
    private val cashDrawerScope: androidx.lifecycle.LifecycleCoroutineScope,
    private val enteredChangeAmount: java.math.BigDecimal?,
    private val pendingChangeAmount: java.math.BigDecimal?,
    private val settlementSummary: OrderSettlementSummary,
    private val activeSettlementDiscount: androidx.compose.runtime.MutableState<OrderSettlementDiscount>,
    private val manualAdditionalFeeAmounts: androidx.compose.runtime.MutableState<Map<Long, java.math.BigDecimal>>,
    private val selectedEraseConfigId: androidx.compose.runtime.MutableState<Long?>,
    private val settlementDialogState: com.selvero.xyxpos.pos.order.OrderSettlementDialogState,
    private val printCheckoutTicket: Boolean,
    private val paymentRequesting: androidx.compose.runtime.MutableState<Boolean>,
) {
        /**
         * dialogScope is only the receiver for queuing print requests after a successful commit;
         * the commit and its callbacks run in the calling coroutine.
         */
        suspend fun invoke(dialogScope: CoroutineScope) {
            // Read once so the customer display reference and its type both follow the same desk
            // decision.
            val deskId = params.deskId
            // The local-settlement flag for this order is set to true before the commit and set
            // back to false in onFinished.
            OrderSettlementCompletionFlow.run(
                commit = {
                    val shopScopeToken = ShopDataScope.captureToken()
                    val database = CoreDatabaseManager.database
                    params.onLocalSettlementChanged?.invoke(settlementOrderId, true)
                    withContext(Dispatchers.IO) {
                        // Runs off the main thread and returns whether the settlement completed.
                        // The shop token and database are read before the switch, and that same
                        // token is passed to the cash drawer.
                        commitSettlement(
                            settlementOrderId = settlementOrderId,
                            currentDeskId = deskId,
                            database = database,
                            settlementSummary = settlementSummary,
                            enteredChangeAmount = enteredChangeAmount,
                            settlementToken = shopScopeToken,
                            activeSettlementDiscount = activeSettlementDiscount,
                            manualAdditionalFeeAmounts = manualAdditionalFeeAmounts,
                            selectedEraseConfigId = selectedEraseConfigId
                        )
                    }.also { completed ->
                        if (completed) {
                            // Runs only when the commit returned true. The change amount is the
                            // entered amount, else the pending amount, else zero; for example,
                            // entered null and pending 5.00 gives 5.00.
                            openCheckoutCashDrawer(
                                context = context,
                                scope = cashDrawerScope,
                                shopToken = shopScopeToken,
                                orderId = settlementOrderId,
                                changeGiven = enteredChangeAmount ?: pendingChangeAmount ?: java.math.BigDecimal.ZERO
                            )
                        }
                    }
                },
                onCommitFailed = { error ->
                    if (error != null) {
                        // error can be null, and then nothing is logged but the notice below is
                        // still shown.
                        CoreLogger.e(
                            tag = "OrderSettlement",
                            message = "结算提交失败 orderId=$settlementOrderId totalDue=${settlementSummary.totalDueAmount}",
                            throwable = error
                        )
                    }
                    val failureMessage = if (settlementSummary.totalDueAmount <= java.math.BigDecimal.ZERO) {
                        // A total due of zero or below, such as 0.00, gets the zero-total checkout
                        // message; a positive total, such as 12.50, gets the generic retry
                        // message.
                        context.getString(CoreR.string.core_ui_zero_total_checkout_failed)
                    } else {
                        context.getString(
                            R.string.pos_save_failed_please_try_again
                        )
                    }
                    CoreProminentNoticeManager.showError(failureMessage)
                },
                afterCommitted = {
                    settlementDialogState.operationDialogState = null
                    CoreProminentNoticeManager.showSuccess(context.getString(CoreR.string.core_ui_order_settled))
                    dialogScope.runCatching {
                        // Wrapped in runCatching because the order is already settled at this
                        // point, so a print-queue failure must not abort the rest of the
                        // follow-up.
                        enqueueOrderPrintRequests(
                            settlementOrderId,
                            false,
                            false,
                            printCheckoutTicket
                        )
                    }
                        .onFailure { error ->
                            if (error is CancellationException) {
                                // runCatching also catches cancellation; rethrowing keeps
                                // coroutine cancellation from being treated as a print failure.
                                throw error
                            }
                            CoreLogger.e(
                                tag = "OrderSettlement",
                                message = "结算已完成但打印任务提交失败 orderId=$settlementOrderId",
                                throwable = error
                            )
                            // Tells staff the order was saved even though its print job was not
                            // queued.
                            CoreProminentNoticeManager.showWarning(context.getString(CoreR.string.core_common_saved_print_job_not_queued))
                        }
                    val completionCustomerDisplayReference = if (deskId != null) {
                        // Orders with a desk show the table name on the customer display.
                        params.tableName
                    } else {
                        // Orders without a desk show the take number, falling back to the table
                        // name when the take number is null or blank.
                        params.pageState.takeNo.orEmpty().ifBlank { params.tableName }
                    }
                    CustomerDisplayManager.showOrderCompletion(
                        welcomeText = context.getString(CoreR.string.core_ui_order_settled),
                        messageText = context.getString(CoreR.string.core_ui_we_look_forward_to_seeing_you_again),
                        orderReference = completionCustomerDisplayReference,
                        orderReferenceType = if (deskId != null) {
                            // TABLE pairs with the table name chosen above for orders with a desk.
                            CustomerDisplayOrderReferenceType.TABLE
                        } else {
                            // PICKUP pairs with the take number, or the table-name fallback,
                            // chosen for orders without a desk.
                            CustomerDisplayOrderReferenceType.PICKUP
                        }
                    )
                    val nextOrderId = OrderGroupCompletionCoordinator.loadNextUnfinishedOrderId(settlementOrderId)
                    OrderGroupCompletionCoordinator.continueOrFinish(
                        context = context,
                        currentOrderId = settlementOrderId,
                        nextOrderId = nextOrderId,
                        onOrderSelected = params.onSplitOrderSelected
                    )
                },
                onFollowUpFailed = { error ->
                    CoreLogger.e(
                        tag = "OrderSettlement",
                        message = "结算流程页面收尾异常 orderId=$settlementOrderId",
                        throwable = error
                    )
                },
                onFinished = {
                    paymentRequesting.value = false
                    params.onLocalSettlementChanged?.invoke(settlementOrderId, false)
                },
            )
        }
}
