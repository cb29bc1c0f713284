/*
 * A callable check that first requires the expected shop scope binding to still be published, then
 * runs the supplied origin validation.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal class OrderApproveQueueManagerBackfillPresentationChanged(
    private val expectedScope: ShopDataScopeToken,
    private val validateOrigin: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        ShopDataScope.requirePublishedBinding(expectedScope)
        validateOrigin()
    }
}
