/*
 * Reads through a fresh Scope on the shared database and checks the shop scope token both before
 * and after the read, so a scope change during the read throws rather than returning its result.
 */
package com.selvero.xyxpos.core.diningqueue

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * 在确认作用域未变化后读取数据，避免读到已失效店铺的结果。
 */
internal inline fun <T> readWithScope(
    token: ShopDataScopeToken,
    crossinline read: (DiningQueueRepository.Scope) -> T
): T {
    ShopDataScope.requireUnchanged(token)
    val value = read(DiningQueueRepository.Scope(CoreDatabaseManager.database, token.shopId))
    ShopDataScope.requireUnchanged(token)
    return value
}
