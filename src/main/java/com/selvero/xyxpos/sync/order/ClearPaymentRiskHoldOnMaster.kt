/*
 * Decides whether the payment-creation risk hold on an order's payment session may be cleared for
 * a given clearance, and clears it through the lease registry kept by OrderSyncTaskService. It
 * loads the session once, then runs the checks for the clearance reason, and accepts a hold that
 * is already gone only when the session's last clear receipt matches. A live hold must belong to
 * this request and this device before it is cleared. Committed local payments use the authority
 * clear, while the other reasons use the holder-bound clear.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.PaymentCreationIntentCoordinator
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearReason
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearance
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal fun clearPaymentRiskHoldOnMaster(
    orderId: Long,
    expectedShopToken: ShopDataScopeToken,
    localSn: String,
    database: CoreRoomDatabase,
    clearance: PaymentCreationRiskHoldClearance
): Boolean {
    // Non-positive order ids return false before the shop scope is consulted.
    if (orderId <= 0L) return false
    ShopDataScope.requireUnchanged(expectedShopToken)
    // A blank serial can never match a hold's holderSn, so the function stops here.
    if (localSn.isBlank()) return false
    val leaseRegistry = OrderSyncTaskService.paymentSessionLeaseRegistry
    val session = leaseRegistry.load(
        database = database,
        token = expectedShopToken,
        shopId = expectedShopToken.shopId,
        orderId = orderId
    )
    // Null when there is no session or when the session has no hold.
    val riskHold = session?.riskHold
    // These checks run before the session null check. For example, a missing session with a
    // terminal fact gives a null riskHold, so the function returns true below.
    if (clearance.reason == PaymentCreationRiskHoldClearReason.LOCAL_PAYMENT_COMMITTED) {
        if (
            !OrderSyncTaskService.hasLocalPaymentTerminalFact(
                database = database,
                orderId = orderId,
                clearance = clearance,
                expectedShopToken = expectedShopToken
            )
        ) return false
        // No hold for this request is left, so the committed payment needs nothing more.
        if (riskHold == null || riskHold.clientRequestId != clearance.clientRequestId) return true
        // Only a hold with no remote payment id needs the clearance's payment matched to a
        // recorded one; requireNotNull throws if the clearance carries no remote payment id.
        if (
            riskHold.remotePaymentId == null &&
            !PaymentCreationIntentCoordinator.matchesRecordedPayment(
                shopId = expectedShopToken.shopId,
                orderId = orderId,
                paymentId = requireNotNull(clearance.remotePaymentId),
                requestId = clearance.clientRequestId,
                token = expectedShopToken,
                database = database
            )
        ) return false
    }
    // For reasons other than a committed local payment, a missing session is a refusal.
    if (session == null) return false
    if (riskHold == null) {
        // The hold is already gone: accept only if the last clear receipt matches this clearance.
        val receipt = session.lastRiskHoldClearReceipt
        // For committed payments the receipt is matched without a holder and against its own
        // session id, and an authority clear is expected; other reasons must match the local
        // serial.
        val localPaymentCommitted =
            clearance.reason == PaymentCreationRiskHoldClearReason.LOCAL_PAYMENT_COMMITTED
        return receipt?.matches(
            clearance = clearance,
            expectedHolderSn = if (localPaymentCommitted) null else localSn,
            expectedSessionId = if (localPaymentCommitted) null else receipt.sessionId,
            expectedAuthorityClear = localPaymentCommitted
        ) == true
    }
    // A hold taken for another request or by another device is not cleared here.
    if (
        riskHold.clientRequestId != clearance.clientRequestId ||
        riskHold.holderSn != localSn
    ) return false
    val cleared = when (clearance.reason) {
        PaymentCreationRiskHoldClearReason.LOCAL_PAYMENT_COMMITTED -> {
            // The terminal fact is checked a second time, just before the authority clear.
            if (
                !OrderSyncTaskService.hasLocalPaymentTerminalFact(
                    database = database,
                    orderId = orderId,
                    clearance = clearance,
                    expectedShopToken = expectedShopToken
                )
            ) return false
            // Not bound to a holder or session, unlike the branch below.
            leaseRegistry.clearRiskHoldFromAuthority(
                database = database,
                token = expectedShopToken,
                shopId = expectedShopToken.shopId,
                orderId = orderId,
                clearance = clearance
            )
        }
           PaymentCreationRiskHoldClearReason.REMOTE_PAYMENT_CANCELED,
           PaymentCreationRiskHoldClearReason.REMOTE_PAYMENT_EXPIRED_VERIFIED,
           PaymentCreationRiskHoldClearReason.CLIENT_REQUEST_FAILED,
           PaymentCreationRiskHoldClearReason.REMOTE_REQUEST_REJECTED -> {
            // Bound to this device's serial and to the session recorded on the hold.
            leaseRegistry.clearRiskHold(
                database = database,
                token = expectedShopToken,
                shopId = expectedShopToken.shopId,
                orderId = orderId,
                clearance = clearance,
                holderSn = localSn,
                sessionId = riskHold.sessionId
            )
        }
    }
    if (!cleared.accepted) return false
    // An accepted clear that returns no state still counts as failure.
    return cleared.state != null
}
