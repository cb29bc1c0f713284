package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

/**
 * 订单支付事实同步对象。
 */
data class OrderPaymentSyncFact(
    val id: Long?,
    val orderId: Long?,
    val shopId: Long?,
    val amount: BigDecimal?,
    val status: String?,
    val targetId: Long? = null,
    val payNo: String? = null,
    val payType: String? = null,
    val channelType: String? = null,
    val payTime: String? = null,
    val source: String? = null,
    val createBy: String? = null,
    val updateBy: String? = null,
    val paySource: String? = null,
    val vipMemId: Long? = null,
    val feeRate: BigDecimal? = null,
    val feeAmount: BigDecimal? = null,
    val routingType: String? = null,
)
