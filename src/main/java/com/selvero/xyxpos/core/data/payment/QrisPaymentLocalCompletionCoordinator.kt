/*
 * Turns a backend-confirmed QRIS payment from a pending session into a locally recorded order
 * payment, then returns the order's completed payment lines. complete checks the session against a
 * captured shop scope token. It first tries loadLocallyCompletedPaymentLines to reuse an existing
 * completed projection. Otherwise it writes the payment through OrderUtil.completeOrderPayment and
 * re-reads it to verify. A payment counts as done when its id appears among the completed lines or
 * when a reversed row exists for it. Both paths call ShopDataScope.requireUnchanged before
 * returning, so a shop switch during the work makes the call throw.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.KeyedSuspendOperationGate
import com.selvero.xyxpos.core.util.OrderUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The when has no else branch, so adding a QrisSessionSource value will not compile until it is
 * mapped here.
 */
fun QrisSessionSource.toPaymentRequestSource(): PaymentRequestSource =
    when (this) {
        QrisSessionSource.POS -> PaymentRequestSource.POS
        QrisSessionSource.SELF -> PaymentRequestSource.SELF
    }

/**
 * Projects backend-confirmed QRIS payments into local order payments.
 * Completion runs exclusively per (shopId, paymentId).
 */
object QrisPaymentLocalCompletionCoordinator {

    private const val TAG = "QrisLocalCompletion"
    /**
     * Keyed by the (shopId, paymentId) pair that complete passes to runExclusive.
     */
    private val completionGate = KeyedSuspendOperationGate<Pair<Long, Long>>()

    /**
     * Returns null when the payment id is missing or not positive, when no row is stored, or when
     * CompletedRemotePaymentReplayPolicy says the row is not completed. Throws on a shop or order
     * mismatch, or when a completed row has neither a payment line nor a recorded reversal.
     */
    suspend fun loadLocallyCompletedPaymentLines(
        session: QrisPendingSession
    ): List<OrderSettlementPaymentLine>? = withContext(Dispatchers.IO) {
        val paymentId = session.remotePayment.id?.takeIf { it > 0 } ?: return@withContext null
        val token = ShopDataScope.captureToken()
        val expectedShopId = token.shopId
        // The session, the remote payment and the current scope must all share one shop. A remote
        // payment with a null order id is accepted for any order.
        require(session.shopId == expectedShopId && session.remotePayment.shopId == expectedShopId) {
            "QRIS 本地完成态查询店铺不匹配"
        }
        require(session.remotePayment.orderId == null || session.remotePayment.orderId == session.orderId) {
            "QRIS 本地完成态查询订单不匹配"
        }
        val database = CoreDatabaseManager.getDatabase()
        val existingEntity = database.orderPaymentDao().getById(paymentId, expectedShopId) ?: return@withContext null
        if (
            !CompletedRemotePaymentReplayPolicy.isLocallyCompleted(
                localPayment = existingEntity,
                expectedShopId = expectedShopId,
                expectedOrderId = session.orderId,
                expectedPaymentId = paymentId
            )
        ) {
            return@withContext null
        }
        val paymentLines = OrderUtil.loadCompletedPaymentLines(session.orderId)
        when {
            paymentLines.any { it.paymentId == paymentId } -> {
                ShopDataScope.requireUnchanged(token)
                paymentLines
            }

            // The payment id is absent from the lines but a reversed row exists, so the lines are
            // still returned as they are.
            hasRecordedReversal(session.shopId, session.orderId, paymentId) -> {
                ShopDataScope.requireUnchanged(token)
                paymentLines
            }

            else -> error("QRIS 本地完成态缺少已收款行 paymentId=$paymentId")
        }
    }

    /**
     * Throws before entering the gate when the payment id is null or not positive, for example 0.
     */
    suspend fun complete(session: QrisPendingSession): List<OrderSettlementPaymentLine> =
        withContext(Dispatchers.IO) {
            val paymentId = session.remotePayment.id?.takeIf { it > 0 }
                ?: error("QRIS 支付结果缺少有效支付编号")
            completionGate.runExclusive(session.shopId to paymentId) {
                val token = ShopDataScope.captureToken()
                val expectedShopId = token.shopId
                require(session.shopId == expectedShopId) {
                    "QRIS 会话店铺不匹配：expected=$expectedShopId, actual=${session.shopId}"
                }
                // The frozen channel snapshot must name the session's method and be a scan payment
                // channel.
                val channelIdentity = session.channelSnapshot
                require(
                    channelIdentity.paymentMethodId == session.methodId &&
                        channelIdentity.scanPayment
                ) { "QRIS 会话冻结渠道身份无效" }
                require(session.remotePayment.shopId == expectedShopId) {
                    "QRIS 支付店铺不匹配：expected=$expectedShopId, actual=${session.remotePayment.shopId}"
                }
                require(session.remotePayment.orderId == null || session.remotePayment.orderId == session.orderId) {
                    "QRIS 支付订单不匹配：expected=${session.orderId}, actual=${session.remotePayment.orderId}"
                }
                val database = CoreDatabaseManager.getDatabase()
                // This runs inside the gate, so a second complete for the same payment finds the
                // first call's rows and only finishes the session.
                loadLocallyCompletedPaymentLines(session)?.also {
                    OrderUtil.finishBackendConfirmedPaymentSession(
                        paymentDatabase = database,
                        orderId = session.orderId,
                        token = token,
                        confirmedPaymentId = paymentId
                    )
                    CoreLogger.i(
                        TAG,
                        "复用已完成 QRIS 本地到账投影 orderId=${session.orderId} paymentId=$paymentId"
                    )
                    return@runExclusive it
                }

                val source = session.source.toPaymentRequestSource()
                val orderPaymentDao = database.orderPaymentDao()
                // The scope is checked before reading, so the rows below are looked up for the
                // shop captured above.
                ShopDataScope.requireUnchanged(token)
                val existingEntity = orderPaymentDao.getById(paymentId, expectedShopId)
                val existingOwnedByCurrentOrder =
                    existingEntity?.orderId == session.orderId && existingEntity?.deptId == expectedShopId
                // An existing row may be reused only when it belongs to this order and this shop.
                check(existingEntity == null || existingOwnedByCurrentOrder) {
                    "QRIS 支付编号已属于其它订单，拒绝覆盖 paymentId=$paymentId"
                }
                // When no row matches this shop, existsById must report the id as unused;
                // otherwise completion stops rather than overwrite it.
                check(existingEntity != null || orderPaymentDao.existsById(paymentId).not()) {
                    "QRIS 支付编号已被其它店铺占用，拒绝覆盖 paymentId=$paymentId"
                }
                // An empty map goes with a null paymentMethod; the channel comes in through
                // paymentChannelSnapshot.
                val payChannelMap = emptyMap<Long, PayChannelEntity>()
                // remotePayment is copied with this session's order id and PAID status, so a
                // backend result with a null order id is bound to this order.
                OrderUtil.completeOrderPayment(
                    orderId = session.orderId,
                    deskId = session.deskId,
                    paymentMethod = null,
                    payChannelMap = payChannelMap,
                    amount = session.amount,
                    changeAmount = session.changeAmount,
                    paymentSource = source,
                    finalizeSettlement = session.finalizeSettlement,
                    remotePayment = session.remotePayment.copy(
                        orderId = session.orderId,
                        payStatus = PayStatus.PAID
                    ),
                    paymentChannelSnapshot = session.channelSnapshot
                )
                CoreLogger.i(
                    TAG,
                    "完成 QRIS 本地到账投影 orderId=${session.orderId} paymentId=$paymentId source=${session.source} existingStatus=${existingEntity?.payStatus}"
                )
                // Re-read after the write to confirm the row was stored under this order and shop.
                val persistedEntity = orderPaymentDao.getById(paymentId, expectedShopId)
                check(
                    persistedEntity?.orderId == session.orderId &&
                        persistedEntity?.deptId == expectedShopId
                ) {
                    "QRIS 支付本地校验失败 paymentId=$paymentId"
                }
                // Same completion test as the reuse path: the id appears among the completed
                // lines, or a reversed row exists.
                val paymentLines = OrderUtil.loadCompletedPaymentLines(session.orderId)
                check(
                    paymentLines.any { it.paymentId == paymentId } ||
                        hasRecordedReversal(session.shopId, session.orderId, paymentId)
                ) {
                    "QRIS 支付尚未形成有效已收款记录 paymentId=$paymentId"
                }
                ShopDataScope.requireUnchanged(token)
                paymentLines
            }
        }

    /**
     * True only when a row of this order and shop has the payment id and its PayStatus marks it as
     * reversed. A status string that PayStatus.fromValue does not recognize counts as false.
     */
    internal fun hasRecordedReversal(
        shopId: Long,
        orderId: Long,
        paymentId: Long
    ): Boolean {
        return CoreDatabaseManager.getDatabase()
            .orderPaymentDao()
            .getByOrderId(orderId, shopId)
            .any { entity ->
                entity.id == paymentId &&
                    entity.deptId == shopId &&
                    entity.orderId == orderId &&
                    PayStatus.fromValue(entity.payStatus)?.isReversed == true
            }
    }
}
