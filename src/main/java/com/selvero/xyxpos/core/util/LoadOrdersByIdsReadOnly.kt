/*
 * Reads orders for a read-only preview, with a shop scope check before and after the repository
 * read.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

/**
 * 只读预览单据后台读取。调用前会等待核心库完成初始化。
 */
internal class LoadOrdersByIdsReadOnly(
    private val expectedShopId: Long,
    private val orderIds: Collection<Long>
) {
    suspend operator fun invoke(): List<OrderInfoEntity> {
        // The shop id returned here, not the constructor argument, is what the query and the
        // second check use.
        val shopId = ShopDataScope.requireUnchanged(expectedShopId)
        CoreDatabaseManager.awaitInitialized()
        val rows = OrderUtil.repository.loadOrdersByIdsReadOnly(orderIds, shopId)
        ShopDataScope.requireUnchanged(shopId)
        return rows
    }
}
