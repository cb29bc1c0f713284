/*
 * Holds a fixed pickup selection with two targets, a COLLECT action and a generation 1 scope
 * token.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.pickup.PickupAction
import com.selvero.xyxpos.kds.bean.KdsPickupOrderSelection
import com.selvero.xyxpos.kds.bean.KdsPickupTarget

internal object KdsPickupPreviewData {
    /**
     * Created when the object is first accessed, so every caller shares this one instance.
     */
    val selection: KdsPickupOrderSelection =
        KdsPickupOrderSelection(
            targets = listOf(
                KdsPickupTarget(orderId = 101L, displayNumber = "A001"),
                KdsPickupTarget(orderId = 102L, displayNumber = "A002"),
            ),
            action = PickupAction.COLLECT,
            token = ShopDataScopeToken(shopId = 88720001L, generation = 1L),
        )
}
