/*
 * Refunds a dish by calling ShopDataScope.requireUnchanged with the order action token, then
 * cancelling through OrderUtil and returning that call's Boolean result, with quantities and
 * kitchen-ticket printing taken from the return options.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.dialog.DishReturnOptions

internal suspend fun dishRefundResult(
    orderActionToken: ShopDataScopeToken,
    refundPackageItemId: Long?,
    quantity: Int,
    reason: String,
    returnOptions: DishReturnOptions,
    refundItemId: Long?
): Boolean {
    ShopDataScope.requireUnchanged(orderActionToken)
    // A non-null package item id takes precedence, so refundItemId is ignored in that case.
    return if (refundPackageItemId != null) {
        OrderUtil.cancelPackageDish(
            refundPackageItemId,
            quantity,
            reason,
            true,
            returnOptions.damagedQuantity,
            returnOptions.printKitchenTicket
        )
    } else {
        // Reached only without a package item id, so refundItemId must be set or requireNotNull
        // throws IllegalArgumentException.
        OrderUtil.cancelDish(
            requireNotNull(refundItemId),
            quantity,
            reason,
            true,
            returnOptions.damagedQuantity,
            returnOptions.printKitchenTicket
        )
    }
}
