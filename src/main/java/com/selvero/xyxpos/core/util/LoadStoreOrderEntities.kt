/*
 * Loads a shop's order entities filtered by both a business date range and a storage date range,
 * each given as a start string and an exclusive end string.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderInfoEntity

/** 只在核心库初始化完成后读取门店明细。 */
internal class LoadStoreOrderEntities(
    private val businessStartDate: String,
    private val businessEndDateExclusive: String,
    private val storageStartDate: String,
    private val storageEndDateExclusive: String,
    private val shopId: Long
) {
    suspend operator fun invoke(): List<OrderInfoEntity> {
        CoreDatabaseManager.awaitInitialized()
        // All five values are passed by name, so the two date ranges cannot be swapped by argument
        // order.
        return OrderUtil.repository.loadStoreOrderEntities(
            businessStartDate = businessStartDate,
            businessEndDateExclusive = businessEndDateExclusive,
            storageStartDate = storageStartDate,
            storageEndDateExclusive = storageEndDateExclusive,
            shopId = shopId
        )
    }
}
