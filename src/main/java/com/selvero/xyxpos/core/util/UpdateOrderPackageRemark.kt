/*
 * Submits a remark for one package item of an order; the item is looked up under the captured shop
 * scope to find the order it belongs to.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderRemarkTargetType
import com.selvero.xyxpos.core.data.shop.ShopDataScope

internal suspend fun updateOrderPackageRemark(packageItemId: Long, remark: String?) {
    val scopeToken = ShopDataScope.captureToken()
    // Throws when no item with this id exists for the captured shop.
    val packageItem = requireNotNull(CoreDatabaseManager.database.orderPackageItemDao().getById(packageItemId, scopeToken.shopId))
    val orderId = requireNotNull(packageItem.orderId)
    OrderUtil.submitRemark(orderId, OrderRemarkTargetType.PACKAGE_ITEM, packageItemId, remark)
}
