/*
 * Runs one start-order submission from the page. The entry checks claim an atomic gate and
 * validate quantities, then an isolated coroutine builds submit items, checks inventory limits,
 * creates the order and branches on the result. A pending-approval result clears the inventory
 * locks and returns. A saved result builds a page snapshot, publishes success, updates the
 * customer display, prints and reports the outcome. The local flag terminalStatePersisted decides
 * whether a later failure is only logged as post-commit or shown to the user as a failed submit;
 * both the coroutine's finally block and the job's completion handler release the
 * business-operation token and the gate.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderCreateResult
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderPageUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderOpenDeskInfoUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState
import com.hjq.toast.Toaster
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Start-order submission entry point: validates the selection, marks the business operation,
 * and runs the persist, presentation and failure paths in an isolated coroutine.
 */
fun submitStartOrder(
    context: Context,
    deskId: Long?,
    tableName: String,
    quickOrderType: OrderType,
    quickOrderInfo: StartOrderOpenDeskInfoUiState,
    selectedItems: List<StartOrderSelectedItemUiState>,
    products: List<StartOrderProductUiState>,
    inventoryLockOwnerId: String,
    submissionOrderId: Long,
    inventoryLockShopToken: ShopDataScopeToken,
    inventoryLockRepository: LocalTableOrderRepository,
    printGuestTicket: Boolean,
    printKitchenTicket: Boolean,
    printingEnabled: Boolean,
    submitting: Boolean,
    submitGate: AtomicBoolean,
    onSubmittingChange: (Boolean) -> Unit,
    coroutineScope: CoroutineScope,
    onSuccess: (Long, OrderPageUiState?) -> Unit,
    onPendingApproval: () -> Unit,
) {
    // compareAndSet lets only one caller move the gate from false to true, so a repeated tap while
    // a submission is running returns with no effect.
    if (submitting || !submitGate.compareAndSet(false, true)) return
    if (selectedItems.hasInvalidQuantity()) {
        // The gate is released here because no coroutine is launched whose finally block would
        // release it.
        submitGate.set(false)
        Toaster.show(context.getString(R.string.pos_order_weight_hint))
        return
    }
    onSubmittingChange(true)

    // The token is handed back to markBusinessOperationFinished, which is called from both the
    // finally block and the completion handler below.
    val businessOperationToken = CorePageTransitionGate.markBusinessOperationStarted()
    val itemCount = selectedItems.size
    val trace = CoreFlowTrace.startDiagnostic(
        "order.create",
        "orderId=$submissionOrderId deskId=$deskId owner=$inventoryLockOwnerId token=$inventoryLockShopToken items=$itemCount"
    )
    // The trace's context element is passed in, so the coroutine runs with the trace in its
    // context.
    val job = coroutineScope.launchIsolated(trace.contextElement()) {
        // Set to true once the order is pending approval or saved; after that, exceptions are
        // logged as post-commit failures instead of being shown as a failed submit.
        var terminalStatePersisted = false
        try {
            trace.event("page.coroutine_enter")
            val submitStart = System.nanoTime()
            CoreLogger.perf("PageTrace", "start_order_submit_begin deskId=$deskId items=${selectedItems.size}")
            val (productItems, setMealEntries) = withContext(Dispatchers.Default) {
                buildStartOrderSubmitItems(selectedItems, products)
            }
            // If both lists are empty, nothing is sent and no message is shown; the finally block
            // still resets the gate and the submitting state.
            if (productItems.isEmpty() && setMealEntries.isEmpty()) {
                return@launchIsolated
            }
            trace.event("page.items_ready")

            // A non-null result is the user-facing reason the stock is limited, and the submit
            // stops; null lets creation go ahead.
            val inventoryLimitedMessage = withContext(Dispatchers.IO) {
                inventoryLimitMessage(
                    token = inventoryLockShopToken,
                    context = context,
                    inventoryLockOwnerId = inventoryLockOwnerId,
                    repository = inventoryLockRepository,
                    submitItems = productItems,
                    submitPackageItems = setMealEntries
                )
            }
            trace.event("page.inventory_checked", "limited=${inventoryLimitedMessage != null}")
            if (inventoryLimitedMessage != null) {
                Toaster.show(inventoryLimitedMessage)
                return@launchIsolated
            }

            val orderCreateResult = withContext(Dispatchers.IO) {
                createResult(
                    submitTrace = trace,
                    deskId = deskId,
                    submitItems = productItems,
                    submitPackageItems = setMealEntries,
                    submissionOrderId = submissionOrderId,
                    context = context,
                    quickOrderType = quickOrderType,
                    quickOrderInfo = quickOrderInfo,
                    tableName = tableName
                )
            }
            trace.event("page.order_command.end", "result=${orderCreateResult::class.java.simpleName}")
            // The safe cast leaves null for every result other than Saved.
            val orderCreateStaging = orderCreateResult as? OrderCreateResult.Saved
            if (orderCreateResult is OrderCreateResult.PendingApproval) {
                // The flag is set before the locks are cleared, so a failure while clearing is
                // logged rather than reported as a failed submit.
                terminalStatePersisted = true
                // NonCancellable lets the lock clearing finish even if the scope is cancelled
                // meanwhile.
                withContext(NonCancellable + Dispatchers.IO) {
                    clearStartOrderInventoryLocks(
                        inventoryLockShopToken = inventoryLockShopToken,
                        inventoryLockOwnerId = inventoryLockOwnerId
                    )
                }
                onPendingApproval()
                CoreProminentNoticeManager.showSuccess(
                    context.getString(CoreR.string.core_common_submitted_awaiting_approval)
                )
                return@launchIsolated
            }
            // Any result that is neither PendingApproval nor Saved is thrown to the generic catch,
            // which shows the submit error because the flag is still false.
            if (orderCreateStaging == null) {
                throw IllegalStateException("订单创建失败")
            }
            val order = orderCreateStaging.order
            val syncIssue = orderCreateStaging.syncIssue
            val orderId = order.id ?: throw IllegalStateException("订单创建后缺少订单 ID")
            // With deskId 12 and tableName "A3" the customer sees "A3"; with no desk and takeNo
            // "027" it is "027"; otherwise orderSn is used, or an empty string when that is null.
            val customerFacingOrderNo = when {
                deskId != null -> tableName
                !order.takeNo.isNullOrBlank() -> order.takeNo.orEmpty()
                else -> order.orderSn.orEmpty()
            }
            val customerDisplayOrderReferenceType = resolveCustomerDisplayOrderReferenceType(
                deskId = deskId,
                orderType = quickOrderType
            )
            // The elapsed time is nanoseconds divided by 1_000_000, so 250_000_000 ns logs 250.
            CoreLogger.perf("PageTrace", "start_order_submit_persisted orderId=$orderId elapsedMs=${(System.nanoTime() - submitStart) / 1_000_000L}")
            // A sync issue means the order was saved but a follow-up step did not finish; the
            // warning is shown now, and the issue is passed to notifyStartOrderOutcome as well.
            if (syncIssue != null) {
                CoreLogger.e(
                    "QuickOrder",
                    "订单已提交但后续通知未完成 orderId=$orderId issue=$syncIssue error=${orderCreateStaging.diagnosticMessage}"
                )
                CoreProminentNoticeManager.showWarning(
                    context.getString(CoreR.string.core_order_submitted_notification_failed)
                )
            }

            trace.event("page.presentation.begin")
            terminalStatePersisted = true
            // A failed page snapshot must not fail the already saved order; the page falls back to no state.
            val successPageState = try {
                // The scope is checked before and after the load; if either check throws, the
                // catch turns it into a null page state.
                ShopDataScope.requireUnchanged(inventoryLockShopToken)
                // The snapshot returned with the result is used when present; otherwise the state
                // is loaded by orderId.
                val pageState = orderCreateStaging.snapshot
                    ?.let { OrderPageStateFactory.loadCommittedOrderPageState(it) }
                    ?: OrderPageStateFactory.loadSubmittedOrderPageState(orderId)
                ShopDataScope.requireUnchanged(inventoryLockShopToken)
                pageState
            } catch (exception: Exception) {
                // Cancellation is rethrown so this catch cannot swallow it.
                if (exception is CancellationException) throw exception
                logOrderPagePostCommitFailure(
                    "QuickOrder",
                    "订单已保存但页面快照构建失败 orderId=$orderId",
                    exception
                )
                null
            }
            trace.event("page.presentation.end", "ready=${successPageState != null}")
            trace.event("page.success_publish.begin", "orderId=$orderId")
            onSuccess(orderId, successPageState)
            trace.event("page.success_publish.end", "orderId=$orderId")
            // The submitting state is cleared right after success is published, before the display
            // and printing steps; the finally block clears it again.
            onSubmittingChange(false)
            try {
                CustomerDisplayManager.showOrderResult(
                    context.getString(CoreR.string.core_ui_order_submitted),
                    context.getString(CoreR.string.core_ui_thank_you_please_wait_for_your_order),
                    customerFacingOrderNo,
                    true,
                    customerDisplayOrderReferenceType
                )
            } catch (throwable: Throwable) {
                // A failure of the customer display is only logged, because the order is already
                // saved.
                if (throwable is CancellationException) throw throwable
                logOrderPagePostCommitFailure(
                    "QuickOrder",
                    "订单已保存但客显结果展示失败 orderId=$orderId",
                    throwable
                )
            }
            CoreLogger.perf("PageTrace", "start_order_submit_route_requested orderId=$orderId elapsedMs=${(System.nanoTime() - submitStart) / 1_000_000L}")

            // NonCancellable lets printing finish even if the page scope is cancelled; the failure
            // value it returns is reported in the next step.
            val printFailure = withContext(NonCancellable + Dispatchers.IO) {
                // Qualified, since the local value below carries the same name.
                com.selvero.xyxpos.pos.order.printFailure(
                    submittedOrderId = orderId,
                    inventoryLockOwnerId = inventoryLockOwnerId,
                    inventoryLockShopToken = inventoryLockShopToken,
                    printingEnabled = printingEnabled,
                    context = context,
                    deskId = deskId,
                    printGuestTicket = printGuestTicket,
                    printKitchenTicket = printKitchenTicket,
                    selectedItems = selectedItems,
                    products = products
                )
            }
            // The outcome notice runs on the main dispatcher, immediately when the coroutine is
            // already there, and is shielded from cancellation.
            withContext(NonCancellable + Dispatchers.Main.immediate) {
                notifyStartOrderOutcome(
                    context = context,
                    submittedOrderId = orderId,
                    printFailure = printFailure,
                    syncIssue = syncIssue
                )
            }
        } catch (throwable: CancellationException) {
            // Cancellation is rethrown before the generic catch, so it neither shows an error nor
            // is logged as a failure.
            throw throwable
        } catch (throwable: Throwable) {
            // After the order is saved, a failure is logged only, because showing "failed, try
            // again" could lead to a duplicate order.
            if (terminalStatePersisted) {
                logOrderPagePostCommitFailure(
                    "QuickOrder",
                    "order saved but post commit task failed deskId=$deskId tableName=$tableName",
                    throwable
                )
            } else {
                CoreLogger.e("QuickOrder", "点餐提交失败 deskId=$deskId tableName=$tableName", throwable)
                // The user message is taken from the throwable, and the generic retry string is
                // the fallback.
                CoreProminentNoticeManager.showError(
                    throwable.toInventoryAwareSubmitMessage(
                        context,
                        context.getString(R.string.pos_order_failed_try_again)
                    )
                )
            }
        } finally {
            // This block runs on every exit path, including the early returns for empty items and
            // limited inventory.
            trace.event("page.operation_finally", "terminalPersisted=$terminalStatePersisted")
            CorePageTransitionGate.markBusinessOperationFinished(businessOperationToken)
            submitGate.set(false)
            onSubmittingChange(false)
        }
    }
    // The handler runs when the job completes, even if the body's finally block never ran, so the
    // token and the gate are released on that path too.
    job.invokeOnCompletion {
        CorePageTransitionGate.markBusinessOperationFinished(businessOperationToken)
        submitGate.set(false)
    }
}
