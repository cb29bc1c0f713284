/*
 * Runs GoodsInventoryManager.clearCounts for the given requests on the IO dispatcher and writes
 * its Boolean result into the caller's inventoryChanged holder.
 */
package com.selvero.xyxpos.pos.goods

import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventorySetRequest
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearInventoryCountsOnIo(
    inventoryChanged: Ref.BooleanRef,
    requests: List<GoodsInventorySetRequest>,
    expectedShopToken: ShopDataScopeToken
) {
    withContext(Dispatchers.IO) {
        // The holder is set only once clearCounts returns, so the caller should read it after this
        // function resumes.
        inventoryChanged.element = GoodsInventoryManager.clearCounts(
            requests,
            expectedShopToken
        )
    }
}
