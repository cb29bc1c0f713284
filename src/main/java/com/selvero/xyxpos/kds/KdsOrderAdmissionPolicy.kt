/*
 * Decides whether an order may appear on the kitchen display. It works out a pay-first flag, then
 * passes that flag with the order and payment status to KdsOrderReadinessPolicy, which gives the
 * answer.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.core.data.order.KdsOrderReadinessPolicy
import com.selvero.xyxpos.core.data.order.OrderAggregatePaymentStatus
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.shop.ShopScanConfigEntity
import com.selvero.xyxpos.core.data.shop.ShopScanConfigPayModel
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.data.shop.resolveSelfFrontPayReceivingRule

/** KDS 入口是否接收订单；未付款的自助扫码订单在先付款规则下按先付款订单判断。 */
object KdsOrderAdmissionPolicy {
    fun canEnterKds(
        order: OrderInfoEntity,
        scanOrderRules: List<ShopScanConfigEntity>,
        paymentStatus: OrderAggregatePaymentStatus
    ): Boolean {
        // Pay-first holds only for an order that is not PAID, comes from the SELF source, and
        // whose self-front pay rule for its order type has payModel BEFORE. If no rule is found,
        // fromValue gets a null payModel.
        val isPayFirst = paymentStatus != OrderAggregatePaymentStatus.PAID &&
            ShopScanConfigSource.fromValue(order.orderSource) == ShopScanConfigSource.SELF &&
            ShopScanConfigPayModel.fromValue(
                scanOrderRules.resolveSelfFrontPayReceivingRule(order.orderType)?.payModel
            ) == ShopScanConfigPayModel.BEFORE
        return KdsOrderReadinessPolicy.isReady(order, paymentStatus, isPayFirst)
    }
}
