/*
 * Cancels an order's pending QRIS payment. It uses the given session, or else the saved one, and
 * checks the payment identity. It then asks the remote side to cancel and acts on the result.
 * ALREADY_PAID completes the order and returns true. CANCELED or EXPIRED clears local state and
 * returns false.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.payment.PaymentRemoteRepository
import com.selvero.xyxpos.core.data.payment.QrisPendingSessionStore
import com.selvero.xyxpos.core.data.payment.ScanPaymentCancelResult
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.OrderUtil
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SelfPaymentRepository.cancelQrisPayment(
    sessionOrNull: SelfQrisPaymentSession?,
    orderId: Long,
    amount: BigDecimal,
    token: ShopDataScopeToken,
): Boolean {
    // A null session falls back to the saved pending session. If neither exists, the function
    // returns false before any remote call.
    val paymentSession = sessionOrNull ?: run {
        val pendingSession = loadPendingQrisPayment(orderId) ?: return false
        pendingSession
    }
    // Resolves the payment id from the order, the session and the token's shop id before anything
    // remote is touched.
    val paymentId = requireSelfQrisPaymentIdentity(
        orderId = orderId,
        session = paymentSession,
        expectedShopId = token.shopId,
    )

    // Trimming makes a whitespace-only transaction id count as missing, so it throws before the
    // cancel request.
    val transactionId = paymentSession.remotePayment.transactionId.orEmpty().trim()
    if (transactionId.isBlank()) {
        throw IllegalStateException("支付信息不完整，请重新发起支付")
    }
    // The expected shop id comes from the session's remote payment, not from the token.
    val outcome = PaymentRemoteRepository.cancelPendingScanPayment(
        paymentId = paymentId,
        invoiceNum = transactionId,
        channelCode = paymentSession.channelSnapshot.transactionChannelCode.orEmpty(),
        expectedShopId = paymentSession.remotePayment.shopId,
    )
    when (outcome) {
        // The remote payment already succeeded, so the order is finalized instead of cancelled.
        ScanPaymentCancelResult.ALREADY_PAID -> {
            completeVerifiedQrisPayment(
                orderId = orderId,
                amount = amount,
                session = paymentSession,
                shopToken = token,
            )
            return true
        }
        ScanPaymentCancelResult.CANCELED,
        ScanPaymentCancelResult.EXPIRED,
        -> {
            // 远端已结束该笔支付：重置本地支付处理状态并移除已保存的待支付会话
            runCatching {
                // Checked first, so a changed shop scope skips both the reset and the store
                // removal.
                ShopDataScope.requireUnchanged(token)
                OrderUtil.resetRemotePaymentProcessing(token.shopId, orderId, paymentId)
                withContext(Dispatchers.IO) {
                    QrisPendingSessionStore.remove(token.shopId, orderId, paymentId)
                }
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                CoreLogger.e(
                    "mPayment",
                    "自助在线支付已结束但本地会话清理失败 orderId=$orderId paymentId=$paymentId",
                    throwable,
                )
            }
            // False means no payment was taken.
            return false
        }
    }
}
