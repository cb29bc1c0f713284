/*
 * Asks the selected master for a manual store-data batch and reports, item by item, whether each
 * task's receipt (and the roles receipt, keyed by null) was accepted. Each item gets a receipt key
 * with its own random request id, and every receipt is put into the shared
 * OrderSyncTaskService.manualStoreReceipts map before the request is made. One coroutine per item
 * does the waiting, and the finally block removes these entries whether the batch succeeds, fails
 * or is cancelled.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * 向 Master 发起手动同步批次，并逐项等待各任务（以及角色）对应 receipt 的结果。
 * 未选出 Master 时所有任务直接以失败回调。
 */
internal suspend fun CoroutineScope.requestManualStoreTasks(
    tasks: List<RealDataSyncTask>,
    includeRoles: Boolean,
    source: DeviceControlRequestContext,
    onResult: suspend (RealDataSyncTask?, Boolean) -> Unit,
    waitMillis: Long
) {
    // At least one item is required, so an empty task list with includeRoles false throws
    // IllegalArgumentException.
    require(
        tasks.isNotEmpty() || includeRoles
    )
    // associateWith would collapse duplicates into one receipt, so a repeated task would get only
    // a single result.
    require(tasks.distinct().size == tasks.size)
    require(tasks.all(RealDataSyncTask.manualStoreTasks::contains))
    val publishedRole = source.readPublishedRole()
    val masterSn = publishedRole?.selectedMasterPeer?.profile?.sn
    // With no master, every item fails at once, before any receipt is registered or any request is
    // sent.
    if (masterSn == null) {
        tasks.forEach { task -> onResult(task, false) }
        if (includeRoles) onResult(null, false)
        return
    }
    val runtimeId = source.runtimeInstanceId
    // null 键代表角色同步
    val receipts = (tasks + if (includeRoles) listOf(null) else emptyList()).associateWith { task ->
        OrderSyncTaskService.ManualStoreReceiptKey(
            runtimeId,
            source.token,
            masterSn,
            UUID.randomUUID().toString()
        ) to OrderSyncTaskService.ManualStoreReceipt(
            task,
            CompletableDeferred(),
            source::requireCurrent
        )
    }
    receipts.values.forEach { (key, receipt) ->
        OrderSyncTaskService.manualStoreReceipts[key] = receipt
    }
    try {
        val batchId = UUID.randomUUID().toString()
        CoreLogger.i(
            "ManualStoreConfigurationSync",
            "手动同步分机发起批次 batchId=$batchId master=$masterSn " +
                "token=${source.token} tasks=$tasks roles=$includeRoles",
        )
        val requested = OrderSyncTaskService.requestMasterDataFromMasterIfNeeded(
            source.manager,
            MasterDataTransferPurpose.MANUAL_REFRESH,
            batchId,
            source.token,
            source = source,
            manualStoreItems = ManualStoreItems(
                tasks.associateWith { task -> receipts.getValue(task).first.requestId },
                receipts[null]?.first?.requestId
            )
        )
        source.requireCurrent()
        coroutineScope {
            receipts.forEach { (task, pair) ->
                launch {
                    // Any exception, including a timeout or a failed request, reports that item as
                    // false; other items are unaffected. Cancellation of this wait is rethrown.
                    val accepted = try {
                        source.requireCurrent()
                        requested.await()
                        // The timeout starts only after requested completes, so an item may wait
                        // longer than waitMillis in total.
                        withTimeout(waitMillis) {
                            pair.second.deferred.await()
                        }
                    } catch (e: Exception) {
                        // A withTimeout expiry leaves this coroutine active, so it becomes false;
                        // if the coroutine itself was cancelled, ensureActive rethrows instead.
                        ensureActive()
                        false
                    }
                    onResult(task, accepted)
                }
            }
        }
    } finally {
        // Two-argument remove deletes the entry only while the key still maps to this same
        // receipt.
        receipts.values.forEach { (key, receipt) ->
            OrderSyncTaskService.manualStoreReceipts.remove(key, receipt)
        }
    }
}
