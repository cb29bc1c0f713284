/*
 * Passes its eleven parameters straight through, in declaration order, to
 * completeCommittedEffects; its signature and body match completeCommittedEffectsFirst, so the two
 * entry points behave the same.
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
 * The Ref holder and AtomicBoolean are shared objects rather than copies, so whatever
 * completeCommittedEffects stores in them stays visible to the caller after this returns.
 */
internal suspend fun completeCommittedEffectsSecond(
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
