package com.selvero.xyxpos.pos.order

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
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderPageUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState
import com.selvero.xyxpos.pos.device.PosDeviceMode
import com.hjq.toast.Toaster
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Submits added dishes for an existing order. A repeat call while one is running returns at once,
 * guarded by the submitting flag and by submitGate. Inventory is locked and checked under
 * inventoryLockMutex, and post-commit effects run at most once.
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
    // A null orderId returns before the gate is taken, so nothing needs resetting.
    val oid = orderId ?: return
    if (submitting) return
    // The compare-and-set makes only one caller win even if two taps pass the submitting check
    // together.
    if (!submitGate.compareAndSet(false, true)) return
    if (hasInvalidQuantity(selectedItems)) {
        // The gate is released here because the coroutine whose finally blocks would reset it is
        // never launched.
        submitGate.set(false)
        Toaster.show(context.getString(R.string.pos_order_weight_hint))
        return
    }
    onSubmittingChange(true)
    val pageOperationId = CorePageTransitionGate.markBusinessOperationStarted()
    val payloadCount = selectedItems.size
    val flowTrace = CoreFlowTrace.startDiagnostic(
        "order.add_dish",
        "orderId=$oid deskId=$deskId owner=$inventoryLockOwnerId token=$inventoryLockShopToken items=$payloadCount"
    )
    val pageJob = coroutineScope.launchIsolated(flowTrace.contextElement()) pageJob@{
        flowTrace.event("page.coroutine_enter")
        var terminalDecisionPersisted = false
        var successResult: OrderAddDishResult.Saved? = null

        // Finalizes the inventory locks and queues the tickets for a saved order, at most once.
        suspend fun completeCommittedEffects() {
            // successResult is cleared before any work, so the calls from the Saved branch and the
            // finally block never finalize locks or queue tickets twice.
            val saved = successResult ?: return
            successResult = null
            val finalizeFailure: Exception? = try {
                finalizeSubmittedInventoryLocks(inventoryLockOwnerId, "append_items", inventoryLockShopToken)
                null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                error
            }
            if (finalizeFailure == null) {
                // The published flag is cleared only when finalizing succeeds. After a failure the
                // locks still count as published.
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
                if (printingEnabled && !PosDeviceMode.isWaiterDevice(context)) {
                    enqueueOrderPrintRequests(
                        oid,
                        printGuestTicket,
                        printKitchenTicket,
                        detailId = saved.detailId,
                        selectedItems = selectedItems,
                        products = products,
                        token = inventoryLockShopToken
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

        // The outer finally always releases the page operation, the gate and the submitting flag,
        // including after the early returns below.
        try {
            try {
                // The shop scope is checked before any inventory is locked.
                ShopDataScope.requireUnchanged(inventoryLockShopToken)
                val (lockedRequests, checkOnlyRequests) = withContext(Dispatchers.Default) {
                    selectedItems.splitInventoryRequests(products)
                }
                // With no requests the job ends without a notice; the outer finally still resets
                // the gate and flag.
                if (lockedRequests.isEmpty() && checkOnlyRequests.isEmpty()) {
                    return@pageJob
                }
                var inventoryCheckMessage: String? = null
                flowTrace.event("page.items_ready")
                flowTrace.event("page.inventory_mutex.wait")
                // The mutex is locked outside the try, so the finally only unlocks a mutex this
                // coroutine holds.
                inventoryLockMutex.lock()
                val addDishResult = try {
                    flowTrace.event("page.inventory_mutex.acquired")
                    // This is checked only after acquiring the mutex. A cancellation exception is
                    // rethrown below, so no error notice appears for a closed session.
                    if (inventoryLockClosed.get()) {
                        throw CancellationException("inventory lock session closed")
                    }
                    val lockResult = withContext(Dispatchers.IO) {
                        lockInventory(
                            shopToken = inventoryLockShopToken,
                            inventoryLockRepository = inventoryLockRepository,
                            lockRequests = lockedRequests,
                            checkOnlyRequests = checkOnlyRequests
                        )
                    }
                    // The flag is set as soon as locks may exist, before the check or the save can
                    // fail.
                    inventoryLocksPublished.set(true)
                    inventoryCheckMessage = withContext(Dispatchers.IO) {
                        checkInventory(
                            context = context,
                            inventoryLockOwnerId = inventoryLockOwnerId,
                            result = lockResult,
                            shopToken = inventoryLockShopToken
                        )
                    }

                    if (inventoryCheckMessage == null) {
                        flowTrace.event("page.inventory_checked", "limited=false")
                        // NonCancellable keeps the order write and its terminal callbacks from
                        // being cut off once started.
                        withContext(NonCancellable + Dispatchers.IO) {
                            addDishToOrder(
                                flowTrace = flowTrace,
                                deskId = deskId,
                                tableName = tableName,
                                orderId = oid,
                                baseOrderRevision = baseOrderRevision,
                                lockRequests = lockedRequests,
                                checkOnlyRequests = checkOnlyRequests,
                                context = context,
                                shopToken = inventoryLockShopToken,
                                onTerminalPersisted = { terminalDecisionPersisted = true },
                                inventoryLockClosed = inventoryLockClosed,
                                onCommitted = { successResult = it },
                                inventoryLockOwnerId = inventoryLockOwnerId,
                                inventoryLocksPublished = inventoryLocksPublished
                            )
                        }
                    } else {
                        // This placeholder is never inspected, because the check message below
                        // returns first.
                        OrderAddDishResult.Failed
                    }
                } finally {
                    inventoryLockMutex.unlock()
                }

                // The toast is shown after the mutex is released, so other lock users are not held
                // up by the UI.
                if (inventoryCheckMessage != null) {
                    Toaster.show(inventoryCheckMessage)
                    return@pageJob
                }
                when (addDishResult) {
                    // This throws into the catch below, which chooses the notice from
                    // terminalDecisionPersisted.
                    OrderAddDishResult.Failed -> error("加菜保存失败")

                    is OrderAddDishResult.PendingApproval -> {
                        onPendingApproval(selectedItems)
                        CoreProminentNoticeManager.showSuccess(
                            context.getString(com.selvero.xyxpos.core.R.string.core_common_submitted_awaiting_approval)
                        )
                        return@pageJob
                    }

                    is OrderAddDishResult.Saved -> {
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
                        // A failed page rebuild does not undo the saved order; onSuccess then
                        // receives null.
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
                        // onSuccess and the submitting reset are applied in one snapshot, so no
                        // frame sees the new page while still submitting.
                        Snapshot.withMutableSnapshot {
                            flowTrace.event("page.success_publish.begin")
                            onSuccess(oid, selectedItems, updatedPage)
                            onSubmittingChange(false)
                        }
                        flowTrace.event("page.success_publish.end")
                        // A null deskId means a pickup order on the customer display.
                        val displayReference = if (deskId != null) {
                            CustomerDisplayOrderReferenceType.TABLE
                        } else {
                            CustomerDisplayOrderReferenceType.PICKUP
                        }
                        try {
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
                        // Lock finalizing and ticket printing run after the UI is published and
                        // cannot be cancelled midway.
                        withContext(NonCancellable + Dispatchers.IO) {
                            completeCommittedEffects()
                        }
                        try {
                            // With a sync issue, the warning above replaces the success notice.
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
                // Once the terminal decision is saved, the order exists, so the failure is only
                // logged and no retry-inviting error is shown.
                if (terminalDecisionPersisted) {
                    logOrderPagePostCommitFailure(
                        "QuickOrder",
                        "加菜终态已保存但页面收尾失败 orderId=$oid deskId=$deskId",
                        error
                    )
                } else {
                    CoreLogger.e("QuickOrder", "加菜提交失败 orderId=$oid deskId=$deskId", error)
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
                // This covers a commit recorded by onCommitted when a later step threw before the
                // effects in the Saved branch ran.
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
            CorePageTransitionGate.markBusinessOperationFinished(pageOperationId)
            submitGate.set(false)
            onSubmittingChange(false)
        }
    }
    // This releases the page operation and gate even if the job is cancelled before its body runs,
    // when the finally blocks never execute. After a normal finish both paths run.
    pageJob.invokeOnCompletion {
        CorePageTransitionGate.markBusinessOperationFinished(pageOperationId)
        submitGate.set(false)
    }
}
