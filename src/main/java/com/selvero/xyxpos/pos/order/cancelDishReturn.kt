/*
 * Cancels a returned dish by sending package items to OrderUtil.cancelPackageDish and other items
 * to OrderUtil.cancelDish, always with inventory return on, and returns that call's Boolean
 * result.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.dialog.DishReturnOptions

internal suspend fun cancelDishReturn(
    orderActionToken: ShopDataScopeToken,
    refundPackageItemId: Long?,
    quantity: Int,
    reason: String,
    returnOptions: DishReturnOptions,
    refundItemId: Long?,
): Boolean {
    // Runs before either cancel call, so the token check comes before any order change is
    // attempted.
    ShopDataScope.requireUnchanged(orderActionToken)
    return if (refundPackageItemId != null) {
        OrderUtil.cancelPackageDish(
            packageItemId = refundPackageItemId,
            quantity = quantity,
            reason = reason,
            returnInventory = true,
            damagedQuantity = returnOptions.damagedQuantity,
            printKitchenTicket = returnOptions.printKitchenTicket,
        )
    } else {
        // Reached only when refundPackageItemId is null; if refundItemId is also null,
        // requireNotNull throws IllegalArgumentException instead of cancelling.
        OrderUtil.cancelDish(
            itemId = requireNotNull(refundItemId),
            quantity = quantity,
            reason = reason,
            returnInventory = true,
            damagedQuantity = returnOptions.damagedQuantity,
            printKitchenTicket = returnOptions.printKitchenTicket,
        )
    }
}
