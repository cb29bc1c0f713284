/*
 * Recovers an interrupted order payment commit and checks that recovered payment facts agree with
 * the frozen commit command. resumeBeforeAcquire reads the registry's session snapshot and asks
 * the caller's lookupFact whether the pending payment is already stored. If a consumed session
 * must be reopened, it reopens it, then passes a commit authorization to submit.
 * requireMatchingRequest checks source, amount and remote confirmation against the commit input.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderPaymentCommitFactOrigin
import com.selvero.xyxpos.core.data.order.OrderPaymentCommitInput
import com.selvero.xyxpos.core.data.order.OrderPaymentEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.math.BigDecimal

internal object OrderPaymentCommitRecoveryPolicy {
    /**
     * Returns without action when there is no session, pending payment id or commit input, or when
     * the payment is not resumable; a session changed by others surfaces as an exception.
     */
    suspend fun resumeBeforeAcquire(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        registry: OrderPaymentLocalSessionRegistry,
        shopId: Long,
        orderId: Long,
        lookupFact: (Long) -> OrderPaymentLocalCommitFact,
        submit: suspend (OrderPaymentLocalCommitAuthorization) -> Unit,
    ) {
        val pending = registry.snapshot(
            database = database,
            token = token,
            shopId = shopId,
            orderId = orderId,
        ) ?: return
        val pendingPaymentId = pending.commitPaymentId ?: return
        if (pending.paymentCommitInput == null) return
        // Only a payment that is known locally but not yet committed can be resumed.
        if (lookupFact(pendingPaymentId) != OrderPaymentLocalCommitFact.MATCHING_PAYMENT_NOT_COMMITTED) return
        // Only a CONSUMED session calls reopen, with pending as the expected state; a false result
        // throws IllegalStateException before anything is submitted.
        check(
            pending.phase != OrderPaymentLocalSessionPhase.CONSUMED ||
                registry.reopenUnconfirmedConsumedPayment(
                    database = database,
                    token = token,
                    expected = pending,
                ),
        ) { "支付恢复期间原会话已变化" }
        // A null authorization throws IllegalArgumentException, so submit never receives null.
        val recoveryAuthorization = requireNotNull(
            registry.resumeCommitAuthorization(
                database = database,
                token = token,
                shopId = shopId,
                orderId = orderId,
            ),
        )
        submit(recoveryAuthorization)
    }

    fun localCommitFact(
        shopId: Long,
        orderId: Long,
        paymentId: Long,
        payment: OrderPaymentEntity?,
    ): OrderPaymentLocalCommitFact {
        require(shopId > 0L && orderId > 0L && paymentId > 0L)
        // No local row means nothing is committed yet, so the payment stays resumable.
        if (payment == null) return OrderPaymentLocalCommitFact.MATCHING_PAYMENT_NOT_COMMITTED
        // Any identity mismatch, such as deptId differing from shopId, is a conflict even when the
        // status is terminal.
        if (payment.id != paymentId || payment.orderId != orderId || payment.deptId != shopId) {
            return OrderPaymentLocalCommitFact.IDENTITY_CONFLICT
        }
        // An unrecognised status gives null and so counts as not committed.
        return if (PayStatus.fromValue(payment.payStatus)?.isTerminal == true) {
            OrderPaymentLocalCommitFact.MATCHING_PAYMENT_COMMITTED
        } else {
            OrderPaymentLocalCommitFact.MATCHING_PAYMENT_NOT_COMMITTED
        }
    }

    fun requireMatchingRequest(
        input: OrderPaymentCommitInput,
        remotePayment: RemotePaymentResult?,
        amount: BigDecimal,
        source: PaymentRequestSource,
    ) {
        val payment = input.payment
        require(payment.source == source) { "支付恢复的终端来源与原记账命令不一致" }
        require(OrderPaymentMinorUnitPolicy.amountsMatch(amount, input.paymentRequest)) { "支付完成金额与主机租约冻结金额不一致" }
        // A remote payment must be present exactly when the input's fact origin is
        // REMOTE_CONFIRMED.
        require((remotePayment != null) == (input.factOrigin == OrderPaymentCommitFactOrigin.REMOTE_CONFIRMED)) {
            "支付恢复的到账事实来源与原记账命令不一致"
        }
        if (remotePayment != null) {
            require(remotePayment.id == payment.paymentId) { "支付恢复的 paymentId 与远端强身份不一致" }
            require(remotePayment.payStatus == PayStatus.PAID) { "在线支付尚未取得 PAID 权威终态" }
            // A null remote total falls back to amount, which was already checked above, so only a
            // reported total can fail here.
            require(OrderPaymentMinorUnitPolicy.amountsMatch(remotePayment.totalAmount ?: amount, input.paymentRequest)) {
                "远端支付金额与主机租约冻结金额不一致"
            }
        }
    }
}
