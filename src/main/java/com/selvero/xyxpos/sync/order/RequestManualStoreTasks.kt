/*
 * Asks the master to store each table order in turn and reports true, false or null per task
 * through onTaskResult. Each task registers a CompletableDeferred under its table/order key in
 * manualStoreReceiptWaiters before sending, so a receipt that arrives during the send is caught.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

private suspend fun DeviceControlRequestContext.requestManualStoreTasks(
    tasks: List<RealDataSyncTask>,
    waitTimeoutMillis: Long,
    onTaskResult: suspend (RealDataSyncTask, Boolean?) -> Unit
) {
    requireCurrent()
    // Read once, so every task in the list is checked against the same master.
    val masterSn = readPublishedRole()?.masterSn?.trim().orEmpty()
    for (task in tasks) {
        requireCurrent()
        val key = OrderSyncTaskService.ManualStoreReceiptKey(task.tableNo, task.orderSn)
        val receipt = OrderSyncTaskService.ManualStoreReceipt(CompletableDeferred())
        OrderSyncTaskService.manualStoreReceiptWaiters[key] = receipt
        val requested = try {
            OrderSyncTaskService.onRequestStoreOrderToMaster(task.tableNo, task.orderSn)
        } catch (e: Throwable) {
            // A failed send removes only this receipt and reports false before moving on.
            // Cancellation is rethrown instead.
            OrderSyncTaskService.manualStoreReceiptWaiters.remove(key, receipt)
            if (e is CancellationException) throw e
            receipt.complete.complete(false)
            onTaskResult(task, false)
            requireCurrent()
            continue
        }
        requireCurrent()
        try {
            val completion = receipt.complete
            // A receipt that has already arrived is used even if the request did not reach only the master.
            val received = if ((requested.targetSns.singleOrNull() != masterSn || !requested.isAllSuccess) &&
                !completion.isCompleted
            ) {
                false
            } else {
                // A null result means no receipt arrived within waitTimeoutMillis.
                withTimeoutOrNull(waitTimeoutMillis) {
                    completion.await()
                }
            }
            requireCurrent()
            onTaskResult(task, received)
        } finally {
            // The two-argument remove leaves a newer waiter registered for the same key in place.
            OrderSyncTaskService.manualStoreReceiptWaiters.remove(key, receipt)
        }
    }
}
