/*
 * An immutable receipt for a released lease; construction throws on a blank session or holder, or
 * a non-positive timestamp.
 */
package com.selvero.xyxpos.sync.payment

/** 支付租约释放回执。 */
data class OrderPaymentSessionReleaseReceipt(
    val sessionId: String,
    val holderSn: String,
    val releasedAtMillis: Long,
) {
    init {
        require(sessionId.isNotBlank()) { "支付租约释放回执缺少会话 ID" }
        require(holderSn.isNotBlank()) { "支付租约释放回执缺少持有设备" }
        require(releasedAtMillis > 0L) { "支付租约释放回执时间无效" }
    }
}
