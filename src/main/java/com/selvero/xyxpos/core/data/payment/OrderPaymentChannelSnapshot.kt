/*
 * Freezes a shop payment method and its optional pay channel into an immutable snapshot. capture
 * checks that the two belong together and derives the label, type codes and gateway code using
 * fallbacks. The init block then re-checks whatever capture builds, and also any snapshot built
 * directly.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopPayChannelType

/** 冻结的支付渠道事实。 */
data class OrderPaymentChannelSnapshot(
  val paymentMethodId: Long,
  val channelId: Long?,
  val label: String,
  val channelTypeCode: String,
  val channelType: String,
  val transactionChannelCode: String?,
  val scanPayment: Boolean,
  val isAccountingPayment: Boolean,
) {
  init {
    require(paymentMethodId > 0L) { "冻结支付方式 ID 无效" }
    require(channelId == null || channelId > 0L) { "冻结支付渠道 ID 无效" }
    require(channelTypeCode.isNotBlank() && channelType.isNotBlank()) { "冻结支付渠道属性不完整" }
    // A scan payment must carry a non-blank gateway code, even when the snapshot is built directly
    // rather than through capture.
    require(!scanPayment || !transactionChannelCode.isNullOrBlank()) { "冻结扫码支付缺少标准网关渠道编码" }
  }

  companion object {
    /** 校验支付方式与渠道是否匹配，并生成快照。 */
    fun capture(
      paymentMethod: ShopPayChannelEntity,
      payChannel: PayChannelEntity?,
    ): OrderPaymentChannelSnapshot {
      require(paymentMethod.id > 0L) { "支付方式 ID 无效" }
      // The first clause compares the IDs. The second also requires channelId and payChannel to be
      // either both null or both present.
      require(
        paymentMethod.channelId == payChannel?.id && (paymentMethod.channelId == null) == (payChannel == null),
      ) { "支付方式与渠道快照不匹配" }
      // With no channel this is an empty string.
      val channelCode = payChannel?.code
        ?.trim()
        .orEmpty()
      // Nullable: an unrecognised code, such as an empty one, gives null, which leaves
      // transactionChannelCode null and scanPayment false.
      val normalizedChannelCode = PaymentChannelCode.fromValue(channelCode)
      // Each field falls back in order. For example, with no channel, a blank name and ID 42,
      // channelTypeCode becomes "42". An UNKNOWN type is stored as CUSTOM.
      return OrderPaymentChannelSnapshot(
        paymentMethodId = paymentMethod.id,
        channelId = paymentMethod.channelId,
        label = paymentMethod.name?.trim().orEmpty()
          .ifBlank { payChannel?.name?.trim().orEmpty() },
        channelTypeCode = channelCode.ifBlank { paymentMethod.name?.trim().orEmpty() }
          .ifBlank { paymentMethod.id.toString() },
        channelType = ShopPayChannelType.fromValue(paymentMethod.type)
          .takeIf { it != ShopPayChannelType.UNKNOWN }
          ?.value
          ?: ShopPayChannelType.CUSTOM.value,
        transactionChannelCode = normalizedChannelCode?.value,
        scanPayment = normalizedChannelCode in setOf(
          PaymentChannelCode.QRIS_V1,
          PaymentChannelCode.CDCP_V1,
        ),
        isAccountingPayment = paymentMethod.isAccountingPayment(payChannel),
      )
    }
  }
}
