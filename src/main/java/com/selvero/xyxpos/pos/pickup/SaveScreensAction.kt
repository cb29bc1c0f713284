/*
 * Saves a list of screen configs through the runtime's saveScreens hook, after checking the shop
 * data scope against the token captured at construction.
 */
package com.selvero.xyxpos.pos.pickup

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.pickup.PickupScreenConfig

internal class SaveScreensAction(
    private val shopToken: ShopDataScopeToken,
) : suspend (List<PickupScreenConfig>) -> Unit {
    override suspend operator fun invoke(list: List<PickupScreenConfig>) {
        ShopDataScope.requireUnchanged(shopToken)
        // Throws IllegalArgumentException when the runtime has no saveScreens hook set.
        requireNotNull(PickupRuntime.saveScreens).invoke(list)
    }
}
