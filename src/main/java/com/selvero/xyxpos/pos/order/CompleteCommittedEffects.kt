/*
 * Runs the follow-up work for an add-dish that is already saved: finalizing its inventory locks
 * and, on devices that print, queuing its tickets. A failure in either step is logged, not thrown,
 * so neither step stops the other. Cancellation still propagates.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context
import com.selvero.xyxpos.core.data.order.OrderAddDishResult
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState
import com.selvero.xyxpos.pos.device.PosDeviceMode
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * Finalizes the inventory locks and queues the tickets for a saved add-dish, at most once:
 * committedAddDish is cleared before any work, so a second call does nothing.
 */
internal suspend fun completeCommittedEffects(
    committedAddDish: Ref.ObjectRef<OrderAddDishResult.Saved?>,
    inventoryLockOwnerId: String,
    submitScopeToken: ShopDataScopeToken,
    inventoryLocksPublished: AtomicBoolean,
    orderId: Long?,
    printingEnabled: Boolean,
    context: Context,
    printGuestTicket: Boolean,
    printKitchenTicket: Boolean,
    selectedItems: List<StartOrderSelectedItemUiState>,
    products: List<StartOrderProductUiState>
) {
    val saved = committedAddDish.element ?: return
    // The reference is cleared before the first suspending call, so even if finalizing is
    // cancelled, the saved result is consumed and is not run again.
    committedAddDish.element = null
    // The failure is kept as a value rather than thrown, so printing below still runs after a
    // failed finalize.
    val finalizeFailure: Exception? = try {
        finalizeSubmittedInventoryLocks(inventoryLockOwnerId, "append_items", submitScopeToken)
        null
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        error
    }
    if (finalizeFailure == null) {
        // After a failure the locks still count as published.
        inventoryLocksPublished.set(false)
    } else {
        logOrderPagePostCommitFailure(
            "OrderInv",
            "add dish saved but inventory finalize failed orderId=$orderId owner=$inventoryLockOwnerId " +
                "token=$submitScopeToken",
            finalizeFailure
        )
    }
    try {
        // Waiter devices never queue print requests, even when printing is enabled.
        if (printingEnabled && !PosDeviceMode.isWaiterDevice(context)) {
            enqueueOrderPrintRequests(
                orderId,
                printGuestTicket,
                printKitchenTicket,
                detailId = saved.detailId,
                labelItems = selectedItems,
                labelProducts = products,
                expectedShopToken = submitScopeToken
            )
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // A print submission failure is only logged, with the order, detail id and token for
        // tracing.
        logOrderPagePostCommitFailure(
            "QuickOrder",
            "add dish saved but print task submit failed orderId=$orderId detailId=${saved.detailId} " +
                "token=$submitScopeToken",
            error
        )
    }
}
