/*
 * Completes a pushed QRIS payment only after checking that the push names the token's shop and the
 * payment id derived for this order and session; either mismatch throws IllegalArgumentException
 * before anything is completed.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.math.BigDecimal

internal suspend fun SelfPaymentRepository.finalizePushedQrisPaymentFor(
    token: ShopDataScopeToken,
    pushedShopId: Long,
    orderId: Long,
    qrisSession: SelfQrisPaymentSession,
    pushedPaymentLocalId: Long,
    paidAmount: BigDecimal
) {
    require(pushedShopId == token.shopId) {
        "QRIS 推送店铺不匹配：expected=${token.shopId}, actual=$pushedShopId"
    }
    // The expected id comes from the order and session, not from the push.
    val expectedPaymentLocalId = requireSelfQrisPaymentIdentity(
        orderId,
        qrisSession,
        token.shopId,
    )
    require(expectedPaymentLocalId == pushedPaymentLocalId) {
        "QRIS 推送支付编号不匹配：expected=$expectedPaymentLocalId, actual=$pushedPaymentLocalId"
    }
    completeVerifiedQrisPayment(
        orderId,
        paidAmount,
        qrisSession,
        token,
    )
}
