package com.selvero.xyxpos.sync.payment

/** 支付风险锁清除决定：是否接受、对应租约状态以及状态是否发生变化。 */
internal data class OrderPaymentRiskHoldClearDecision(
    val accepted: Boolean,
    val state: OrderPaymentSessionLeaseState?,
    val stateChanged: Boolean
)
