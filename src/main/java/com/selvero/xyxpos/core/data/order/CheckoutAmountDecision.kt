package com.selvero.xyxpos.core.data.order

/** 结算弹窗需要的全部金额状态；数据层返回最小货币单位，禁止界面依赖 0 附近的浮点阈值。 */
data class CheckoutAmountDecision(
    val status: CheckoutAmountStatus,
    val balanceMinor: Long
) {
    /** 仍需补齐的金额；无欠款两种状态均为 0。 */
    val paymentDueMinor: Long get() = balanceMinor.coerceAtLeast(0)
    /** 精确找零金额；有欠款两种状态均为 0。 */
    val changeDueMinor: Long get() = (-balanceMinor).coerceAtLeast(0)
}
