/*
 * Holds several pickup targets that share one action and one shop data scope token.
 */
package com.selvero.xyxpos.kds.bean

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.pickup.PickupAction

data class KdsPickupOrderSelection(
    val targets: List<KdsPickupTarget>,
    val action: PickupAction,
    val token: ShopDataScopeToken
)
