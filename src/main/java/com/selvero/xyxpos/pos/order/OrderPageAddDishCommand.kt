/*
 * Runs the add-dish command for an existing order through OrderUtil.addDishes and records its
 * outcome in holders owned by the caller. Saved and PendingApproval both mark the terminal
 * persisted and close the inventory lock flag. Saved also stores the result in committedAddDish.
 * PendingApproval instead clears this owner's inventory locks and dispatches an empty lock
 * snapshot, and inventoryLocksPublished is reset only if that cleanup succeeds. The function
 * returns the addDishes result unchanged for every outcome.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context

import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportManager
import com.selvero.xyxpos.core.data.order.OrderAddDishResult
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.util.OrderUtil

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

/**
 * The Ref and Atomic parameters are outputs shared with the caller: this function only writes them
 * and never reads them.
 */
internal suspend fun runAddDishCommand(
    submitTrace: CoreFlowTrace,
    deskId: Long?,
    tableName: String,
    orderId: Long,
    baseOrderRevision: Int,
    submitItems: List<OrderGoodsItemEntity>,
    submitPackageItems: List<OrderPackageItemEntity>,
    context: Context,
    submitScopeToken: ShopDataScopeToken,
    terminalPersisted: Ref.BooleanRef,
    inventoryLockClosed: AtomicBoolean,
    committedAddDish: Ref.ObjectRef<OrderAddDishResult.Saved?>,
    inventoryLockOwnerId: String,
    inventoryLocksPublished: AtomicBoolean
): OrderAddDishResult {
    submitTrace.event("page.order_command.begin")
    val orderSource = resolveLocalOrderSource(context)
    val result = OrderUtil.addDishes(
        deskId,
        tableName,
        orderId,
        baseOrderRevision,
        submitItems,
        submitPackageItems,
        orderSource,
        submitScopeToken
    )
    // The trace records the result's simple class name, for example "result=Saved".
    submitTrace.event("page.order_command.end", "result=${result.javaClass.simpleName}")
    val saved = when (result) {
        is OrderAddDishResult.Saved -> {
            // The holders are set before returning, so the caller sees the persisted state as soon
            // as the command completes.
            terminalPersisted.element = true
            inventoryLockClosed.set(true)
            committedAddDish.element = result
            result
        }

        is OrderAddDishResult.PendingApproval -> {
            terminalPersisted.element = true
            inventoryLockClosed.set(true)
            // Release this submission's inventory locks while the order waits for approval
            val pendingCleanup = runCatching {
                // Only the lock clearing runs inside ShopDataScope.withUnchanged; the snapshot
                // dispatch below runs outside it.
                ShopDataScope.withUnchanged(submitScopeToken) {
                    GoodsInventoryManager.clearLocksByOwner(inventoryLockOwnerId, submitScopeToken)
                }
                // Dispatches an empty lock list for this owner, tagged with the append-items
                // pending reason.
                GoodsInventoryReportManager.dispatchInventoryLockSnapshotAsync(
                    "append_items_pending_approval",
                    inventoryLockOwnerId,
                    emptyList(),
                    submitScopeToken
                )
            }
            val pendingCleanupError = pendingCleanup.exceptionOrNull()
            if (pendingCleanupError != null) {
                logOrderPagePostCommitFailure(
                    "OrderInv",
                    "add dish pending but inventory cleanup failed orderId=$orderId owner=$inventoryLockOwnerId",
                    pendingCleanupError
                )
            } else {
                // The flag is reset only after a successful cleanup, so on failure it keeps
                // whatever value the caller gave it.
                inventoryLocksPublished.set(false)
            }
            result
        }

        // A failed command leaves every holder untouched.
        OrderAddDishResult.Failed -> {
            result
        }
    }
    return saved
}
