/*
 * Holds one order's payment barrier: the lease holder and session, the lease expiry, a frozen
 * order snapshot, risk-hold details and an optional requested amount with frozen currency rules.
 * The init block throws IllegalArgumentException for any inconsistent combination, so a
 * constructed instance always satisfies these pairing rules. blocksMutationAt then judges blocking
 * from the lease expiry alone.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import java.math.BigDecimal

data class OrderPaymentMutationBarrierProjection(
    val shopId: Long,
    val orderId: Long,
    val stateVersion: Long,
    val holderSn: String?,
    val sessionId: String?,
    val leaseExpiresAtMillis: Long?,
    val frozenOrder: OrderPaymentMutationSnapshot?,
    val riskHoldActive: Boolean,
    val riskRequestFingerprint: String?,
    val riskClientRequestId: String? = null,
    val requestedAmount: String? = null,
    val amountMode: OrderPaymentRequestAmountMode? = null,
    val currencyScale: Int? = null,
    val currencyCalculation: ShopCurrencyCalculation? = null,
    val requestedMinorUnit: Long? = null,
    val remainingMinorUnit: Long? = null,
    val riskRemotePaymentId: Long? = null
) {
    init {
        require(shopId > 0) { "支付屏障缺少有效店铺" }
        require(orderId > 0) { "支付屏障缺少有效订单" }
        require(stateVersion >= 0) { "支付屏障状态版本无效" }
        // Holder and session must be both set or both null, and a set value must not be blank.
        require((holderSn == null) == (sessionId == null)) {
            "支付屏障 holder/session 不完整"
        }
        require(holderSn == null || holderSn.isNotBlank()) { "支付屏障 holder 为空" }
        require(sessionId == null || sessionId.isNotBlank()) { "支付屏障 session 为空" }
        require(leaseExpiresAtMillis == null || leaseExpiresAtMillis > 0) {
            "支付屏障租约截止时间无效"
        }
        require(!riskHoldActive || !riskRequestFingerprint.isNullOrBlank()) {
            "支付风险锁缺少请求摘要"
        }
        // A client request ID is allowed only while a risk hold is active, and then must not be
        // blank.
        require(
            riskClientRequestId == null ||
                riskHoldActive && riskClientRequestId.isNotBlank()
        ) {
            "支付风险锁客户端请求 ID 与状态不一致"
        }
        require((requestedAmount == null) == (amountMode == null)) {
            "支付屏障请求金额与模式不完整"
        }
        // The frozen currency rules are either all present or all absent.
        require(
            listOf(currencyScale, currencyCalculation, requestedMinorUnit, remainingMinorUnit)
                .let { values -> values.all { it != null } || values.all { it == null } }
        ) { "支付屏障冻结币种规则不完整" }
        // An amount requires the currency rules, but the rules may be present without an amount.
        require(
            requestedAmount == null ||
                listOf(currencyScale, currencyCalculation, requestedMinorUnit, remainingMinorUnit)
                    .all { it != null }
        ) { "支付屏障请求缺少冻结币种规则" }
        require(currencyScale == null || currencyScale in 0..3) {
            "支付屏障冻结货币精度无效"
        }
        require(requestedMinorUnit == null || requestedMinorUnit > 0) {
            "支付屏障请求最小单位无效"
        }
        require(remainingMinorUnit == null || remainingMinorUnit > 0) {
            "支付屏障剩余最小单位无效"
        }
        // The amount must have no surrounding whitespace and must parse as a positive BigDecimal.
        // For example, "12.50" passes, while "0" and " 5" fail. A parse failure becomes null and
        // also fails the signum check.
        requestedAmount?.let { amount ->
            require(amount == amount.trim()) { "支付屏障请求金额格式无效" }
            val decimal = runCatching { BigDecimal(amount) }.getOrNull()
            require(decimal?.signum() == 1) { "支付屏障请求金额无效" }
        }
        require(riskRemotePaymentId == null || riskRemotePaymentId > 0) {
            "支付屏障远端支付 ID 无效"
        }
        // A snapshot is required whenever a lease expiry is set or a risk hold is active.
        require(frozenOrder != null || leaseExpiresAtMillis == null && !riskHoldActive) {
            "有效支付屏障缺少冻结订单快照"
        }
    }

    /**
     * Returns true only while the expiry lies strictly after nowMillis, so expiry equal to now
     * returns false. An active risk hold is not consulted here.
     */
    fun blocksMutationAt(nowMillis: Long): Boolean {
        return leaseExpiresAtMillis != null && leaseExpiresAtMillis > nowMillis
    }
}
