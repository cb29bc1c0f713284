/*
 * Clears inventory counts for the requests on the IO dispatcher, passing the expected shop token,
 * and reports whether anything changed through the shared inventoryChanged holder.
 */
package com.selvero.xyxpos.pos.goods

import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventorySetRequest
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearInventoryCountsOnIoAlt(
    inventoryChanged: Ref.BooleanRef,
    requests: List<GoodsInventorySetRequest>,
    expectedShopToken: ShopDataScopeToken
) {
    withContext(Dispatchers.IO) {
        // The Boolean lands in the caller-owned Ref, which is readable once the IO block finishes
        // and this function resumes.
        inventoryChanged.element = GoodsInventoryManager.clearCounts(
            requests,
            expectedShopToken
        )
    }
}
