/*
 * Obtains a payment session lease for one order. It asks the local session registry for a payment
 * request, reserves or reuses a local session with a fresh random id, then asks OrderSyncBridge to
 * grant that session. A failed grant rolls back the local reservation only when this call created
 * it, so a reused session stays in place.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionOccupiedException
import com.selvero.xyxpos.core.data.payment.requireGrantedOrThrow
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.UUID

internal class PaymentSessionLeaseBlock(
    private val paymentDatabase: CoreRoomDatabase,
    private val shopToken: ShopDataScopeToken,
    private val orderId: Long
) {
    suspend operator fun invoke() {
        val registry = OrderUtil.paymentLocalSessionRegistry
        // A null request is reported as OrderPaymentSessionOccupiedException before anything is
        // reserved.
        val request = registry.paymentRequest(paymentDatabase, shopToken, shopToken.shopId, orderId)
            ?: throw OrderPaymentSessionOccupiedException()
        val reservation = registry.reserveOrReuse(
            paymentDatabase,
            shopToken,
            shopToken.shopId,
            orderId,
            UUID.randomUUID().toString(),
            request
        )
        val sessionId = reservation.sessionId
        val createdLocally = reservation.created
        try {
            OrderSyncBridge.acquirePaymentSession(
                orderId,
                sessionId,
                request,
                shopToken
            ).requireGrantedOrThrow()
        } catch (throwable: Throwable) {
            // Only drop the local reservation if this call created it.
            if (createdLocally) {
                registry.remove(paymentDatabase, shopToken, shopToken.shopId, orderId, sessionId)
            }
            // The original failure is rethrown after any cleanup, so callers see the bridge's
            // error.
            throw throwable
        }
    }
}
