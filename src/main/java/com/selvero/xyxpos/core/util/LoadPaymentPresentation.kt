/*
 * Builds an order's payment presentation from one repository snapshot; its settlement data
 * refreshes the completed payment cache, and its history passes through unchanged.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderPaymentPresentation
import com.selvero.xyxpos.core.data.shop.ShopDataScope

internal class LoadPaymentPresentation(
    private val orderId: Long
) {
    suspend operator fun invoke(): OrderPaymentPresentation {
        // Captured before the read, so the refresh gets the shop scope as it stood before loading.
        val shopScopeToken = ShopDataScope.captureToken()
        val snapshot = OrderUtil.repository.loadPaymentReadSnapshot(orderId)
        return OrderPaymentPresentation(
            receivedPayments = OrderUtil.refreshCompletedPaymentLineCacheFromDatabase(
                orderId = orderId,
                suppliedSnapshot = snapshot.settlement,
                expectedShopToken = shopScopeToken
            ),
            history = snapshot.history
        )
    }
}
