/*
 * Forwards every argument unchanged and in the same order to completeCommittedEffects, which
 * carries out the follow-up work once an add-dish result has been committed.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context
import com.selvero.xyxpos.core.data.order.OrderAddDishResult
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * committedAddDish is a mutable holder and inventoryLocksPublished an atomic flag, both passed by
 * reference, so any change completeCommittedEffects makes to either is seen by this function's
 * caller.
 */
internal suspend fun completeCommittedEffectsFirst(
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
    completeCommittedEffects(
        committedAddDish,
        inventoryLockOwnerId,
        submitScopeToken,
        inventoryLocksPublished,
        orderId,
        printingEnabled,
        context,
        printGuestTicket,
        printKitchenTicket,
        selectedItems,
        products
    )
}
