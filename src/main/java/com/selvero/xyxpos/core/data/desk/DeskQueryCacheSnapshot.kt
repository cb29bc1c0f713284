/*
 * Holds one shop's desk query result with the order revision it was built at, and indexes its
 * desks by id.
 */
package com.selvero.xyxpos.core.data.desk

/**
 * 桌台查询结果的门店作用域缓存。缓存内所有桌台都必须属于同一门店。
 */
class DeskQueryCacheSnapshot(
    val shopId: Long,
    val orderRevision: Long,
    val queryResult: DeskQueryResult
) {
    private val deskInfoById = queryResult.desks.associateBy { it.id }

    init {
        require(shopId > 0L) { "桌台缓存缺少有效门店编号" }
        require(orderRevision >= 0L) { "桌台缓存订单修订无效" }
        require(queryResult.desks.all { it.deptId == shopId }) { "桌台缓存包含其它门店数据" }
    }

    fun matchesShop(requestShopId: Long): Boolean = shopId == requestShopId

    /**
     * Fresh only when both shop and revision match exactly; any revision change makes it stale.
     */
    fun isFreshFor(requestShopId: Long, currentOrderRevision: Long): Boolean {
        return matchesShop(requestShopId) && orderRevision == currentOrderRevision
    }

    fun deskInfo(deskId: Long): DeskInfoEntity? = deskInfoById[deskId]
}
