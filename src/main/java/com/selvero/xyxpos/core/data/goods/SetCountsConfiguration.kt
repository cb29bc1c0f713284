/*
 * Forwards one batch of inventory set requests to the configuration coordinator, along with the
 * clear-configured-only flag and routing token, and returns the count the coordinator reports.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * 交给配置协调器执行库存设置请求，返回其结果计数。
 */
internal class SetCountsConfiguration(
    private val coordinator: InventoryConfigurationCoordinator,
    private val requests: List<GoodsInventorySetRequest>,
    private val clearConfiguredOnly: Boolean
    , private val routingToken: ShopDataScopeToken
) {
    suspend fun invoke(): Int {
        return coordinator.configure(requests, clearConfiguredOnly, routingToken)
    }
}
