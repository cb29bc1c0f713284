/*
 * Pairs one pickup target with the pickup action to apply and its shop data scope token.
 */
package com.selvero.xyxpos.kds.bean

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.pickup.PickupAction

data class KdsPickupConfirmation(
    val target: KdsPickupTarget,
    val action: PickupAction,
    val token: ShopDataScopeToken
)
