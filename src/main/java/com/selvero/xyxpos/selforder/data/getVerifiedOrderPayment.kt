/*
 * Fetches an order payment by id through the DAO, scoped to the token's shop id, and passes on its
 * nullable result.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.order.OrderPaymentEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

private fun SelfPaymentRepository.getVerifiedOrderPayment(
    paymentId: Long,
    shopToken: ShopDataScopeToken
): OrderPaymentEntity? = database.orderPaymentDao().getById(paymentId, shopToken.shopId)
