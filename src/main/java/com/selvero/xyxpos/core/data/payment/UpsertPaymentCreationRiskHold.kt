/*
 * This checks that the hold belongs to the token's shop, then delegates the upsert to the order
 * sync bridge and returns its result.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * 校验风险锁店铺作用域与当前数据作用域一致后，通过订单同步桥补写支付创建风险锁状态。
 */
internal suspend fun upsertPaymentCreationRiskHold(hold: PaymentCreationRiskHold, token: ShopDataScopeToken): Boolean {
    // A mismatch throws IllegalArgumentException before anything is written.
    require(hold.shopId == token.shopId) {
        "支付风险锁店铺作用域不匹配"
    }
    return OrderSyncBridge.upsertPaymentCreationRiskHold(hold, token)
}
