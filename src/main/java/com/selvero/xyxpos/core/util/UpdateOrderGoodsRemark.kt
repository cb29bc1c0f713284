/*
 * Sets the remark on one ordered goods item. It loads the item in the current shop, takes its
 * order id and submits through OrderUtil.submitRemark with the GOODS_ITEM target.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderRemarkTargetType
import com.selvero.xyxpos.core.data.shop.ShopDataScope

internal suspend fun updateOrderGoodsRemarkInternal(itemId: Long, remark: String?) {
    val scopeToken = ShopDataScope.captureToken()
    // A goods item from another shop or a missing id throws IllegalArgumentException.
    val goodsItem = requireNotNull(CoreDatabaseManager.database.orderGoodsItemDao().getById(itemId, scopeToken.shopId))
    // An item without an order id throws before anything is submitted.
    val orderId = requireNotNull(goodsItem.orderId)
    OrderUtil.submitRemark(orderId, OrderRemarkTargetType.GOODS_ITEM, itemId, remark)
}
