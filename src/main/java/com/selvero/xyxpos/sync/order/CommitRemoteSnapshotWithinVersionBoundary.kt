/*
 * Runs the publication steps that follow an imported remote order's commit, in a fixed order:
 * approval backfill, handover view, order revision, an optional inventory cache refresh, the
 * inventory notice and the order notice. Each step goes through publishSnapshot, which checks the
 * import shop token and runs the step inside the current flow trace when one exists. A failing
 * step does not stop the steps after it. It sets a shared flag, and once all steps have run, that
 * flag leads to a deferred view refresh being recorded for the order. A normal return yields a
 * default AppliedTaskResult whether or not any step failed.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.log.diagnosticOrNull
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import java.util.concurrent.CancellationException

internal suspend fun commitRemoteSnapshotWithinVersionBoundary(
    envelope: OrderSyncEnvelope,
    database: CoreRoomDatabase,
    orderId: Long,
    importShopToken: ShopDataScopeToken,
    manager: MasterSlaveSyncManager,
    syncInboxEventId: String,
    content: String,
    remoteShopId: Long?,
): OrderSyncTaskService.AppliedTaskResult {
    // Shared by every publishSnapshot call and never reset, so a failure in any one phase is
    // enough to trigger the defer_views step at the end.
    var orderSnapshotImportPublicationFailed = false

    // Runs one publication phase; any failure except cancellation is logged and flagged
    // so the affected views can be deferred afterwards.
    suspend fun publishSnapshot(phase: String, block: suspend () -> Unit) {
        try {
            // Checked before each phase. If this throws, the block is skipped, and the failure is
            // flagged and logged like any other.
            ShopDataScope.requireUnchanged(importShopToken)
            val trace = CoreFlowTrace.current()
            if (trace != null) {
                trace.run("replica.publish.$phase", block)
            } else {
                block()
            }
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            orderSnapshotImportPublicationFailed = true
            diagnosticOrNull("remote_order_$phase") {
                CoreLogger.e(
                    "OrderSyncTaskService",
                    "远端订单提交后发布失败 phase=$phase taskId=$syncInboxEventId " +
                        "orderId=$orderId content=$content",
                    throwable,
                )
            }
        }
    }

    publishSnapshot("approval_view") {
        OrderSyncTaskService.backfillCommittedOrderApprovals(database, orderId, importShopToken, manager)
    }
    publishSnapshot("handover_view") {
        // A null remoteShopId falls back to the shop of the import token.
        OrderSyncTaskService.publishHandoverView(remoteShopId ?: importShopToken.shopId)
    }
    publishSnapshot("order_revision") {
        AdvanceOrderRevisionForImport(orderId, remoteShopId)()
    }
    // The cache is refreshed only when the envelope carried inventory snapshots. The inventory
    // notice below is sent either way.
    if (envelope.inventorySnapshots.isNotEmpty()) {
        publishSnapshot("inventory_cache") {
            GoodsInventoryManager.refreshCache(
                database = database,
                expectedShopToken = importShopToken,
            )
        }
    }
    publishSnapshot("inventory_notice") {
        OrderSyncBridge.notifyInventoryChanged()
    }
    publishSnapshot("order_notice") {
        // The revision was advanced above, so only the listeners are replayed here.
        OrderSyncBridge.notifyRemoteOrderImportedListenersOnly(orderId)
    }
    // If defer_views itself fails, it only logs and sets the flag, which is already true. Nothing
    // here retries it.
    if (orderSnapshotImportPublicationFailed) {
        publishSnapshot("defer_views") {
            ShopDataScope.requireUnchanged(importShopToken)
            // The marker asks for the order's committed views to be published again later.
            ConfirmedLocalMutation.deferCommittedViewRefresh(
                database = database,
                token = importShopToken,
                orderId = orderId,
            )
        }
    }
    return OrderSyncTaskService.AppliedTaskResult()
}
