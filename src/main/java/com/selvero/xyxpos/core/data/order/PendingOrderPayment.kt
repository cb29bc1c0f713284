/*
 * Holds one confirmed order payment together with the channel attributes and operator recorded at
 * confirmation; the init block refuses to build an instance when those are missing.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import java.math.BigDecimal

data class PendingOrderPayment(
    val createBy: String? = null,
    val deskId: Long? = null,
    val orderId: Long,
    val paymentId: Long,
    val paymentNo: String?,
    val transactionRecordId: Long,
    val transactionId: String,
    val paymentMethodId: Long,
    val channelId: Long?,
    val label: String,
    val channelTypeCode: String,
    val channelType: String,
    val transactionChannelCode: String? = null,
    val scanPayment: Boolean = false,
    val vipMemId: Long? = null,
    val amount: BigDecimal,
    val changeAmount: BigDecimal = BigDecimal.ZERO,
    val payStatus: PayStatus = PayStatus.PAID,
    val qrCode: String? = null,
    val source: PaymentRequestSource,
    val confirmedBy: String,
    val isAccountingPayment: Boolean,
    val createdAt: String,
) {
    /**
     * Each require throws IllegalArgumentException, and copy() runs this block too, so no
     * incomplete confirmation can be built.
     */
    init {
        require(confirmedBy.isNotBlank()) { "支付确认缺少当前操作人" }
        require(channelTypeCode.isNotBlank() && channelType.isNotBlank()) {
            "支付确认缺少冻结支付渠道属性"
        }
        // Only scan payments need a gateway channel code: scanPayment=false passes with any
        // transactionChannelCode, while scanPayment=true with a null or blank code throws.
        require(!scanPayment || !transactionChannelCode.isNullOrBlank()) {
            "扫码支付缺少冻结网关渠道编码"
        }
    }
}
