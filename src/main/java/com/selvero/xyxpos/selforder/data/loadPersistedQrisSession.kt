/*
 * Loads a stored pending QRIS session keyed by both the token's shop id and the order id, unlike
 * the order-only lookup.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.data.payment.QrisPendingSessionStore
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

private fun SelfPaymentRepository.loadPersistedQrisSession(
    shopToken: ShopDataScopeToken,
    orderId: Long
): QrisPendingSession? = QrisPendingSessionStore.load(shopToken.shopId, orderId)
