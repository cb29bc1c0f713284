/*
 * Holds the order page's add-dish submission flow and the helpers around it: reading displayed
 * quantities, re-checking a refund selection, the add-dish bottom bar, print enqueuing,
 * customer-display reference types, order source, held-order recall and clearing, and mapping a
 * stored order to a workflow stage. Submission runs in order: a gate check, then building requests
 * off the main thread, locking inventory under a shared mutex, and running the add-dish command
 * without cancellation. After that it publishes the refreshed page state, and post-commit effects
 * (lock finalization and printing) run at most once. Callers share the mutex, the AtomicBoolean
 * flags and the shop token across calls, so those objects carry the lock session's state between
 * submissions.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.pos.bean.order.OrderDishUiState
import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.snapshots.Snapshot
import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayOrderReferenceType
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderAddDishBlockedException
import com.selvero.xyxpos.core.data.order.OrderAddDishResult
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.pos.bean.order.OrderPageUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState
import com.selvero.xyxpos.pos.device.PosDeviceMode
import com.hjq.toast.Toaster
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.print.model.PrinterSceneType
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus

// Parses a quantity shown as "x<digits>" (e.g. "x3"); anything else counts as 1.
fun String.toDisplayQuantity(): Int {
    // Worked cases: "X3" gives 3 because the prefix check ignores case, "x12kg" gives 12, and "x0"
    // is raised to 1. A bare "x" or a digit run too large for Int parses to null and also gives 1.
    val text = trim()
    if (!text.startsWith("x", ignoreCase = true)) return 1
    return text.drop(1).takeWhile { it.isDigit() }.toIntOrNull()?.coerceAtLeast(1) ?: 1
}

/**
 * Looks the selected dish up again by id in the current list, so a stale selection is dropped. It
 * returns null when nothing is selected, when the id is gone, or when the current copy has no
 * refundable quantity left, is fully refunded or is not financially effective.
 */
fun resolveCurrentRefundDish(
    selectedDish: OrderDishUiState?,
    currentDishes: List<OrderDishUiState>
): OrderDishUiState? {
    val selectedId = selectedDish?.id ?: return null
    return currentDishes.firstOrNull {
        it.id == selectedId &&
            it.refundableQuantity > 0 &&
            !it.fullyRefunded &&
            it.isFinanciallyEffective()
    }
}

/**
 * Stateless bar with three rows: optional ticket-choice chips, item count with total, and the
 * action row. Every user action goes out through the callbacks; the parent owns all state,
 * including the chip values.
 */
@Composable
fun AddDishBottomBar(
    itemCount: Int,
    totalAmountText: String,
    printGuestTicket: Boolean,
    printKitchenTicket: Boolean,
    showTicketOptions: Boolean,
    showGuestTicketOption: Boolean,
    bottomActionState: OrderBottomActionUiState,
    onPrintGuestTicketChange: (Boolean) -> Unit,
    onPrintKitchenTicketChange: (Boolean) -> Unit,
    onSubmit: () -> Unit,
    onSubmitAndSettle: () -> Unit,
    onAddDishClick: () -> Unit,
    onSettleClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.sdp, Color(0xFFE4E4E4))
            .padding(horizontal = 24.sdp, vertical = 12.sdp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The guest chip needs both flags, while the kitchen chip shows whenever ticket options
        // are shown.
        if (showTicketOptions) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.sdp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (showGuestTicketOption) {
                    StartOrderCheckChip(
                        R.string.core_common_guest_check,
                        printGuestTicket,
                        onPrintGuestTicketChange
                    )
                }
                StartOrderCheckChip(
                    R.string.core_common_kitchen_ticket,
                    printKitchenTicket,
                    onPrintKitchenTicketChange
                )
            }
            Spacer(modifier = Modifier.height(12.sdp))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.core_common_items_2),
                color = Color(0x9919191C),
                fontSize = 22.ssp
            )
            Text(
                text = itemCount.toString(),
                color = Color(0xFF19191C),
                fontSize = 22.ssp,
                fontWeight = FontWeight.SemiBold
            )
            // The weighted spacer takes all free width, pushing the total label and amount to the
            // right edge.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = stringResource(R.string.core_common_total_2),
                color = Color(0x9919191C),
                fontSize = 22.ssp
            )
            Text(
                text = totalAmountText,
                color = Color(0xFFFF5C00),
                fontSize = 24.ssp,
                fontWeight = FontWeight.SemiBold
            )
        }
        Spacer(modifier = Modifier.height(14.sdp))
        // Only four action types are forwarded; any other action the row emits is ignored by the
        // else branch.
        OrderBottomActionRow(
            state = bottomActionState,
            onAction = { action ->
                when (action) {
                    OrderBottomActionType.ENTER_ADD_DISH -> onAddDishClick()
                    OrderBottomActionType.SUBMIT_ADDED_DISH -> onSubmit()
                    OrderBottomActionType.ENTER_SETTLEMENT -> onSettleClick()
                    OrderBottomActionType.SUBMIT_ADDED_DISH_AND_SETTLE -> onSubmitAndSettle()
                    else -> Unit
                }
            }
        )
    }
}

/**
 * Starts an add-dish submission for an existing order in coroutineScope and returns at once;
 * results arrive through onPendingApproval, onSuccess and notices. submitGate and the submitting
 * flag keep one submission in flight. inventoryLockClosed, inventoryLocksPublished and
 * inventoryLockMutex are shared with whatever else manages the same inventory lock session. A
 * failure before a terminal decision is persisted shows an error. A failure after it is only
 * logged, because the order change already stands.
 */
fun submitAddDishOrder(
    context: Context,
    deskId: Long?,
    orderId: Long?,
    baseOrderRevision: Int,
    tableName: String,
    selectedItems: List<StartOrderSelectedItemUiState>,
    products: List<StartOrderProductUiState>,
    inventoryLockOwnerId: String,
    inventoryLockShopToken: ShopDataScopeToken,
    inventoryLockRepository: LocalTableOrderRepository,
    inventoryLockMutex: Mutex,
    inventoryLockClosed: AtomicBoolean,
    inventoryLocksPublished: AtomicBoolean,
    submitGate: AtomicBoolean,
    printGuestTicket: Boolean,
    printKitchenTicket: Boolean,
    printingEnabled: Boolean,
    submitting: Boolean,
    onSubmittingChange: (Boolean) -> Unit,
    onPendingApproval: (List<StartOrderSelectedItemUiState>) -> Unit,
    onSuccess: (Long, List<StartOrderSelectedItemUiState>, OrderPageUiState?) -> Unit,
    coroutineScope: CoroutineScope
) {
    // Without an order id nothing happens, and no gate or flag is touched.
    val oid = orderId ?: return
    if (submitting) return
    // The compare-and-set lets only one concurrent caller through. Every exit after this point
    // must reset the gate to false.
    if (!submitGate.compareAndSet(false, true)) return
    if (selectedItems.hasInvalidQuantity()) {
        // No job will be launched to reset the gate, so it is released here. The submitting flag
        // was never set to true.
        submitGate.set(false)
        Toaster.show(context.getString(R.string.pos_order_weight_hint))
        return
    }
    onSubmittingChange(true)
    // This id is marked finished both in the job's outer finally and in the completion handler, so
    // the transition gate is released on every completion path.
    val pageOperationId = CorePageTransitionGate.markBusinessOperationStarted()
    val payloadCount = selectedItems.size
    val flowTrace = CoreFlowTrace.startDiagnostic(
        "order.add_dish",
        "orderId=$oid deskId=$deskId owner=$inventoryLockOwnerId token=$inventoryLockShopToken items=$payloadCount"
    )
    val pageJob = coroutineScope.launchIsolated(flowTrace.contextElement()) pageJob@{
        flowTrace.event("page.coroutine_enter")
        // This flag decides whether a later failure is shown to the user as an error or only
        // logged as a post-commit failure.
        var terminalDecisionPersisted = false
        // Set only from the command's committed result. completeCommittedEffects clears it on
        // entry, so finalization and printing run once even though both the Saved branch and the
        // finally can call it.
        var successResult: OrderAddDishResult.Saved? = null

        // Finalizes the inventory locks and queues the tickets for a saved order, at most once.
        suspend fun completeCommittedEffects() {
            val saved = successResult ?: return
            successResult = null
            // A finalize failure is captured rather than thrown, so printing still runs.
            // Cancellation is the only exception rethrown.
            val finalizeFailure: Exception? = try {
                finalizeSubmittedInventoryLocks(inventoryLockOwnerId, "append_items", inventoryLockShopToken)
                null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                error
            }
            if (finalizeFailure == null) {
                // The published flag is cleared only after a successful finalize; if finalize
                // fails it stays true.
                inventoryLocksPublished.set(false)
            } else {
                logOrderPagePostCommitFailure(
                    "OrderInv",
                    "add dish saved but inventory finalize failed orderId=$oid owner=$inventoryLockOwnerId " +
                        "token=$inventoryLockShopToken",
                    finalizeFailure
                )
            }
            try {
                // Printing is skipped when printing is disabled or the device is in waiter mode.
                if (printingEnabled && !PosDeviceMode.isWaiterDevice(context)) {
                    enqueueOrderPrintRequests(
                        oid,
                        printGuestTicket,
                        printKitchenTicket,
                        detailId = saved.detailId,
                        labelItems = selectedItems,
                        labelProducts = products,
                        expectedShopToken = inventoryLockShopToken
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                logOrderPagePostCommitFailure(
                    "QuickOrder",
                    "加菜已保存但打印任务提交失败 orderId=$oid detailId=${saved.detailId} token=$inventoryLockShopToken",
                    error
                )
            }
        }

        try {
            try {
                // Checks that the shop scope still matches the token captured for this lock
                // session before any requests are built.
                ShopDataScope.requireUnchanged(inventoryLockShopToken)
                // Request building runs on the Default dispatcher. It yields items that take
                // inventory locks and package items that are only checked.
                val (lockedRequests, checkOnlyRequests) = withContext(Dispatchers.Default) {
                    buildSubmitItemsAndPackages(selectedItems, products)
                }
                // With nothing to submit the job ends quietly; the outer finally still resets the
                // gate and the submitting flag.
                if (lockedRequests.isEmpty() && checkOnlyRequests.isEmpty()) {
                    return@pageJob
                }
                var inventoryCheckMessage: String? = null
                flowTrace.event("page.items_ready")
                flowTrace.event("page.inventory_mutex.wait")
                // The mutex is held across locking, the stock check and the command, so these
                // steps never interleave with other users of the same lock session.
                inventoryLockMutex.lock()
                val addDishResult = try {
                    flowTrace.event("page.inventory_mutex.acquired")
                    // Checked after acquiring the mutex, so a session closed while this job waited
                    // aborts. It aborts as a cancellation, which skips the error notice.
                    if (inventoryLockClosed.get()) {
                        throw CancellationException("inventory lock session closed")
                    }
                    val lockResult = withContext(Dispatchers.IO) {
                        addDishLockRequests(
                            lockShopToken = inventoryLockShopToken,
                            inventoryLockRepository = inventoryLockRepository,
                            pendingItems = lockedRequests,
                            pendingPackageItems = checkOnlyRequests
                        )
                    }
                    // Marked published right after the lock requests are added and before the
                    // stock sync, so the flag reflects existing locks even if the sync throws.
                    inventoryLocksPublished.set(true)
                    inventoryCheckMessage = withContext(Dispatchers.IO) {
                        syncAddDishInventory(
                            context = context,
                            inventoryLockOwnerId = inventoryLockOwnerId,
                            lockRequests = lockResult,
                            submitScopeToken = inventoryLockShopToken
                        )
                    }

                    // A null message means stock is sufficient. Any message skips the command and
                    // is shown as a toast after the mutex is released.
                    if (inventoryCheckMessage == null) {
                        flowTrace.event("page.inventory_checked", "limited=false")
                        // NonCancellable lets a started command finish even if the page scope is
                        // cancelled, so its persisted outcome is not cut off halfway.
                        withContext(NonCancellable + Dispatchers.IO) {
                            // The command reports a persisted terminal decision and the committed
                            // result through these holders.
                            val terminalPersisted = Ref.BooleanRef()
                            val committedAddDish = Ref.ObjectRef<OrderAddDishResult.Saved?>()
                            runAddDishCommand(
                                submitTrace = flowTrace,
                                deskId = deskId,
                                tableName = tableName,
                                orderId = oid,
                                baseOrderRevision = baseOrderRevision,
                                submitItems = lockedRequests,
                                submitPackageItems = checkOnlyRequests,
                                context = context,
                                submitScopeToken = inventoryLockShopToken,
                                terminalPersisted = terminalPersisted,
                                inventoryLockClosed = inventoryLockClosed,
                                committedAddDish = committedAddDish,
                                inventoryLockOwnerId = inventoryLockOwnerId,
                                inventoryLocksPublished = inventoryLocksPublished
                            ).also {
                                // Copies the command's out-parameters into the job's locals, so
                                // the catch and finally blocks can see them.
                                if (terminalPersisted.element) terminalDecisionPersisted = true
                                committedAddDish.element?.let { successResult = it }
                            }
                        }
                    } else {
                        // Placeholder only; the non-null stock message returns from the job before
                        // this result is inspected.
                        OrderAddDishResult.Failed
                    }
                } finally {
                    // Unlocking in finally releases the mutex on exceptions and cancellation as
                    // well.
                    inventoryLockMutex.unlock()
                }

                if (inventoryCheckMessage != null) {
                    Toaster.show(inventoryCheckMessage)
                    return@pageJob
                }
                when (addDishResult) {
                    // error() throws IllegalStateException into the generic catch. There,
                    // terminalDecisionPersisted chooses between logging and showing the failure
                    // notice.
                    OrderAddDishResult.Failed -> error("加菜保存失败")

                    is OrderAddDishResult.PendingApproval -> {
                        onPendingApproval(selectedItems)
                        CoreProminentNoticeManager.showSuccess(
                            context.getString(com.selvero.xyxpos.core.R.string.core_common_submitted_awaiting_approval)
                        )
                        return@pageJob
                    }

                    is OrderAddDishResult.Saved -> {
                        // A sync issue means the add-dish was saved but a follow-up notification
                        // did not complete. A warning replaces the success notice that is
                        // otherwise shown later.
                        val syncIssue = addDishResult.syncIssue
                        if (syncIssue != null) {
                            CoreLogger.e(
                                "QuickOrder",
                                "加菜已提交但后续通知未完成 orderId=$oid " +
                                    "issue=$syncIssue error=${addDishResult.diagnosticMessage}"
                            )
                            CoreProminentNoticeManager.showWarning(
                                context.getString(com.selvero.xyxpos.core.R.string.core_order_submitted_notification_failed)
                            )
                        }
                        val presentationStartedAt = SystemClock.elapsedRealtime()
                        flowTrace.event("page.presentation.begin")
                        // With a command snapshot the page is built from it; otherwise it is
                        // reloaded by order id. A build failure yields null, which onSuccess still
                        // receives.
                        val updatedPage = try {
                            val snapshot = addDishResult.snapshot
                            if (snapshot == null) {
                                OrderPageStateFactory.loadSubmittedOrderPageState(oid)
                            } else {
                                OrderPageStateFactory.loadCommittedOrderPageState(snapshot)
                            }
                        } catch (error: Exception) {
                            if (error is CancellationException) throw error
                            logOrderPagePostCommitFailure(
                                "QuickOrder",
                                "加菜已保存但页面快照构建失败 orderId=$oid",
                                error
                            )
                            null
                        }
                        CoreLogger.perf(
                            "OrderWorkflowTrace",
                            "order_committed_presentation orderId=$oid " +
                                "cost=${SystemClock.elapsedRealtime() - presentationStartedAt}ms ready=${updatedPage != null}"
                        )
                        flowTrace.event("page.presentation.end", "ready=${updatedPage != null}")
                        // Applying both state changes in one mutable snapshot lets composition
                        // observe the new page and the cleared submitting flag together.
                        Snapshot.withMutableSnapshot {
                            flowTrace.event("page.success_publish.begin")
                            onSuccess(oid, selectedItems, updatedPage)
                            onSubmittingChange(false)
                        }
                        flowTrace.event("page.success_publish.end")
                        // A desk id means a table order; anything else is shown as a pickup
                        // reference.
                        val displayReference = if (deskId != null) {
                            CustomerDisplayOrderReferenceType.TABLE
                        } else {
                            CustomerDisplayOrderReferenceType.PICKUP
                        }
                        try {
                            // Display failures are logged and never undo the saved result.
                            // Cancellation is rethrown.
                            CustomerDisplayManager.showOrderResult(
                                context.getString(com.selvero.xyxpos.core.R.string.core_ui_items_added),
                                context.getString(com.selvero.xyxpos.core.R.string.core_ui_added_items_submitted),
                                tableName,
                                true,
                                displayReference,
                                true
                            )
                        } catch (error: Throwable) {
                            if (error is CancellationException) throw error
                            logOrderPagePostCommitFailure(
                                "QuickOrder",
                                "加菜已保存但客显结果展示失败 orderId=$oid",
                                error
                            )
                        }
                        // Post-commit effects run only after the page update is published. Because
                        // successResult is cleared inside, the finally below will not repeat them.
                        withContext(NonCancellable + Dispatchers.IO) {
                            completeCommittedEffects()
                        }
                        try {
                            if (addDishResult.syncIssue == null) {
                                CoreProminentNoticeManager.showSuccess(
                                    context.getString(com.selvero.xyxpos.core.R.string.core_ui_items_added)
                                )
                            }
                        } catch (error: Throwable) {
                            if (error is CancellationException) throw error
                            logOrderPagePostCommitFailure(
                                "QuickOrder",
                                "加菜已保存但成功提示展示失败 orderId=$oid",
                                error
                            )
                        }
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // Once a terminal decision is persisted, the order change stands, so the failure
                // is only logged and no error notice contradicts it.
                if (terminalDecisionPersisted) {
                    logOrderPagePostCommitFailure(
                        "QuickOrder",
                        "加菜终态已保存但页面收尾失败 orderId=$oid deskId=$deskId",
                        error
                    )
                } else {
                    CoreLogger.e("QuickOrder", "加菜提交失败 orderId=$oid deskId=$deskId", error)
                    // A blocked add-dish gets the core_paying string as its notice. Other errors
                    // get an inventory-aware message, falling back to the generic retry text.
                    val message = when (error) {
                        is OrderAddDishBlockedException ->
                            context.getString(com.selvero.xyxpos.core.R.string.core_paying)
                        else -> error.toInventoryAwareSubmitMessage(
                            context,
                            context.getString(R.string.pos_failed_to_add_items_try_again)
                        )
                    }
                    CoreProminentNoticeManager.showError(message)
                }
            } finally {
                // Runs the post-commit effects when the command committed but the Saved branch did
                // not reach them, for example when publishing threw.
                if (successResult != null) {
                    withContext(NonCancellable + Dispatchers.IO) {
                        completeCommittedEffects()
                    }
                }
            }
        } finally {
            flowTrace.event(
                "page.operation_finally",
                "terminalPersisted=$terminalDecisionPersisted"
            )
            // Releases the transition gate, the submit gate and the submitting flag on every path
            // through the job body.
            CorePageTransitionGate.markBusinessOperationFinished(pageOperationId)
            submitGate.set(false)
            onSubmittingChange(false)
        }
    }
    // Repeats the releases on job completion, covering completions where the body's finally did
    // not run, such as a job cancelled before it started.
    pageJob.invokeOnCompletion {
        CorePageTransitionGate.markBusinessOperationFinished(pageOperationId)
        submitGate.set(false)
    }
}

/**
 * Queues the requested tickets and goods labels with the print coordinator on the IO dispatcher.
 * Each job's outcome is recorded instead of thrown, so one failing job does not stop the rest.
 * Label printing is not requested by the caller; it is derived here from labelItems and the
 * coordinator's enabled documents.
 */
internal suspend fun enqueueOrderPrintRequests(
    orderId: Long?,
    printGuestTicket: Boolean,
    printKitchenTicket: Boolean,
    printCheckoutTicket: Boolean = false,
    detailId: Long? = null,
    labelItems: List<StartOrderSelectedItemUiState> = emptyList(),
    labelProducts: List<StartOrderProductUiState> = emptyList(),
    expectedShopToken: ShopDataScopeToken? = null,
) {
    withContext(Dispatchers.IO) {
        // A null order id makes the whole call a no-op.
        val submittedOrderId = orderId ?: return@withContext
        // Without an expected token the current shop scope is captured, so the later check always
        // passes for that case.
        val shopToken = expectedShopToken ?: ShopDataScope.captureToken()
        ShopDataScope.requireUnchanged(shopToken)
        val shopId = shopToken.shopId
        val coordinator = CorePrintCoordinatorStore.get()
        // Printer configuration is consulted only when the active shop matches the token's shop;
        // otherwise labels are skipped and both target flags become false.
        val currentScopeCanReadConfig = ShopDataScope.currentShopIdOrNull() == shopId
        val printGoodsLabel = currentScopeCanReadConfig &&
            labelItems.isNotEmpty() &&
            coordinator.hasEnabledDocument(PrinterSceneType.LABEL, PrinterDocumentType.LABEL_GOODS)
        // Returns early when no ticket is requested and no label applies, so nothing is logged.
        if (!printGuestTicket && !printKitchenTicket && !printCheckoutTicket && !printGoodsLabel) {
            return@withContext
        }
        // True when the ticket is not requested or an enabled document exists. Both flags feed
        // only the log line; the print calls below are made regardless.
        val guestTicketHasValidTarget = !printGuestTicket ||
            (currentScopeCanReadConfig && coordinator.hasEnabledDocument(PrinterSceneType.CASHIER, PrinterDocumentType.CUSTOMER))
        val kitchenTicketHasValidTarget = !printKitchenTicket ||
            (currentScopeCanReadConfig && coordinator.hasEnabledDocument(PrinterSceneType.KITCHEN, PrinterDocumentType.KITCHEN))
        CoreLogger.i(
            "OrderPrint",
            "下单打印准备 orderId=$submittedOrderId guest=$printGuestTicket kitchen=$printKitchenTicket checkout=$printCheckoutTicket labels=$printGoodsLabel customerTarget=$guestTicketHasValidTarget kitchenTarget=$kitchenTicketHasValidTarget"
        )
        val failedJobs = mutableListOf<String>()
        // Counts each ticket call, each label job built and each label item whose build failed.
        // Example: guest and kitchen tickets plus two label items, one failing to build and one
        // building two jobs, gives 2 + 1 + 2 = 5 attempts.
        var attempted = 0
        if (printGuestTicket) {
            attempted += 1
            val success = coordinator.printCustomerOrder(submittedOrderId, detailId, shopId, shopToken)
            if (!success) failedJobs += "客单"
        }
        if (printKitchenTicket) {
            attempted += 1
            val success = coordinator.printKitchenOrder(submittedOrderId, detailId, shopId, shopToken)
            if (!success) failedJobs += "厨单"
        }
        if (printCheckoutTicket) {
            attempted += 1
            val success = coordinator.printBillOrder(submittedOrderId, shopId, shopToken)
            if (!success) failedJobs += "结算单"
        }
        if (printGoodsLabel) {
            // Products are indexed by id. An item whose product is missing fails requireNotNull
            // and is logged and counted as a failed label.
            val productsById = labelProducts.associateBy { it.id }
            labelItems.forEach { item ->
                val product = productsById[item.productId]
                try {
                    OrderGoodsLabelPrintFactory.build(item, requireNotNull(product))
                } catch (cancelled: CancellationException) {
                    // 协程取消必须优先传播，不能和打印数据错误混成普通失败继续循环。
                    throw cancelled
                } catch (throwable: Exception) {
                    CoreLogger.e(
                        "OrderPrint",
                        "标签准备失败 orderId=$submittedOrderId detailId=$detailId shopToken=$shopToken item=$item product=$product",
                        throwable
                    )
                    attempted += 1
                    failedJobs += "标签:${item.name}"
                    return@forEach
                }.forEach { job ->
                    attempted += 1
                    val success = coordinator.printGoodsLabel(
                        goodsId = job.goodsId,
                        lines = job.lines,
                        copies = job.copies,
                        expectedShopId = shopId,
                        expectedShopToken = shopToken
                    )
                    if (!success) failedJobs += "标签:${job.lines.first()}"
                }
            }
        }
        if (failedJobs.isNotEmpty()) {
            CoreLogger.w("OrderPrint", "部分打印任务未入队 orderId=$submittedOrderId failed=${failedJobs.joinToString()}")
        }
        // Logs a separate warning when every attempted job failed, e.g. 5 failures out of 5
        // attempts.
        if (attempted > 0 && failedJobs.size >= attempted) {
            CoreLogger.w("OrderPrint", "全部打印任务入队失败，已转为后台补打 orderId=$submittedOrderId")
        }
    }
}

/**
 * A desk id always wins, so a table order reads as TABLE whatever its type. Without one,
 * NO_TABLE_IN maps to DINE_IN_ORDER and every other type to PICKUP.
 */
internal fun resolveCustomerDisplayOrderReferenceType(
    deskId: Long?,
    orderType: OrderType,
): CustomerDisplayOrderReferenceType {
    val tableId = deskId
    return when {
        tableId != null -> CustomerDisplayOrderReferenceType.TABLE
        orderType == OrderType.NO_TABLE_IN -> CustomerDisplayOrderReferenceType.DINE_IN_ORDER
        else -> CustomerDisplayOrderReferenceType.PICKUP
    }
}

/**
 * 根据设备模式解析本地订单来源。
 *
 * @return 服务员设备返回 WAITER，其余设备默认按收银端来源写入订单。
 */
internal suspend fun resolveLocalOrderSource(context: Context): String = withContext(Dispatchers.IO) {
    if (PosDeviceMode.isWaiterDevice(context)) "WAITER" else "CASHIER"
}

/**
 * 安全取回挂单，成功后回调 onRetrieved 并提示结果。
 *
 * @return 是否成功恢复挂单。
 */
internal suspend fun retrieveHoldOrderSafely(
    context: Context,
    holdId: Long,
    onRetrieved: (OrderInfoEntity) -> Unit,
): Boolean {
    // runCatching also catches cancellation, so onFailure rethrows it. Any other failure is logged
    // and then handled like a null result.
    val result = runCatching {
        withContext(Dispatchers.IO) {
            CoreDatabaseManager.awaitInitialized()
            OrderUtil.retrieveHeldOrder(holdId)
        }
    }.onFailure { if (it is CancellationException) throw it }
    result.exceptionOrNull()?.let { throwable ->
        CoreLogger.e("HoldOrder", "取单失败 holdId=$holdId", throwable)
    }
    val order = result.getOrNull()
    // Covers both a thrown failure and a retrieval that returned no order; both show the same
    // error notice.
    if (order == null) {
        CoreProminentNoticeManager.showError(context.getString(R.string.pos_failed_to_recall_order_try_again))
        return false
    }

    // The callback runs before the success notice and only for a non-null order.
    onRetrieved(order)
    CoreProminentNoticeManager.showSuccess(context.getString(R.string.pos_order_retrieved))
    return true
}

// Clears every held order on the IO dispatcher; a failure is reported through the notice
// and yields false.
suspend fun clearAllHoldOrdersSafely(
    context: Context,
    repository: LocalTableOrderRepository
): Boolean {
    // A failed action comes back as a failure result and is turned into false.
    return orderActionWithNotice(
        context,
        "清空挂单",
        R.string.pos_failed_to_clear_held_orders_try_again
    ) {
        withContext(Dispatchers.IO) {
            repository.clearAllHoldOrders()
        }
        true
    }.getOrDefault(false)
}

/**
 * Maps a recalled order's stored status to the stage the page should open at. No-table and
 * take-out orders still in INIT or PAY open at CHECKOUT; for example, a TAKE_OUT order in INIT
 * goes to CHECKOUT instead of INIT.
 */
fun OrderInfoEntity.toRetrievedOrderWorkflowStage(): OrderWorkflowStage {
    val status = OrderLifecycleStatus.fromStorageValue(orderStatus)
    val isPrepaidTakeoutLike = OrderType.fromValue(orderType) in setOf(
        OrderType.NO_TABLE_IN,
        OrderType.TAKE_OUT
    )
    val isPrePaymentStage = status in setOf(
        OrderLifecycleStatus.INIT,
        OrderLifecycleStatus.PAY
    )
    // Unpaid no-table and take-out orders resume directly at checkout.
    if (isPrepaidTakeoutLike && isPrePaymentStage) {
        return OrderWorkflowStage.CHECKOUT
    }
    // The remaining statuses map one to one, so dine-in INIT stays INIT while PAY opens checkout.
    return when (status) {
        OrderLifecycleStatus.INIT -> OrderWorkflowStage.INIT
        OrderLifecycleStatus.PAY -> OrderWorkflowStage.CHECKOUT
        OrderLifecycleStatus.SETTLE -> OrderWorkflowStage.SETTLE
        OrderLifecycleStatus.REFUSE -> OrderWorkflowStage.REFUSE
        OrderLifecycleStatus.CANCEL -> OrderWorkflowStage.CANCEL
        OrderLifecycleStatus.RETURN -> OrderWorkflowStage.RETURN
        OrderLifecycleStatus.VOID -> OrderWorkflowStage.VOID
    }
}
