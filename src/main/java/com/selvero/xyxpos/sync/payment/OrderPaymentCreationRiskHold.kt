/*
 * This hold is the order-level payment creation risk hold. It carries the core hold fields plus
 * the device and session that hold it. Construction first builds a core hold from the shared
 * fields, so the core type's constructor also guards this class. Only after that are holderSn and
 * sessionId checked.
 */
package com.selvero.xyxpos.sync.payment

import com.selvero.xyxpos.core.data.payment.PaymentCreationPurpose
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHold
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldPhase
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource

import java.math.BigDecimal

/**
 * 订单支付创建风险锁：核心风险锁字段外，还记录权威持有设备与会话，二者均不可为空白。
 */
internal data class OrderPaymentCreationRiskHold(
    val shopId: Long,
    val orderId: Long,
    val clientRequestId: String,
    val orderRevision: Long,
    val amount: BigDecimal,
    val source: PaymentRequestSource,
    val purpose: PaymentCreationPurpose,
    val requestFingerprint: String,
    val phase: PaymentCreationRiskHoldPhase,
    val remotePaymentId: Long?,
    val holderSn: String,
    val sessionId: String
) {
    init {
        // The result is thrown away; the call only triggers the core constructor's checks on the
        // shared fields.
        toCoreHold()
        // A value such as holderSn = " " fails here with IllegalArgumentException.
        require(holderSn.isNotBlank()) { "支付风险锁缺少权威持有设备" }
        require(sessionId.isNotBlank()) { "支付风险锁缺少权威持有会话" }
    }

    /**
     * holderSn and sessionId are dropped; every other field is copied one-to-one.
     */
    fun toCoreHold(): PaymentCreationRiskHold = PaymentCreationRiskHold(
        shopId = shopId,
        orderId = orderId,
        clientRequestId = clientRequestId,
        orderRevision = orderRevision,
        amount = amount,
        source = source,
        purpose = purpose,
        requestFingerprint = requestFingerprint,
        phase = phase,
        remotePaymentId = remotePaymentId
    )
}
