/*
 * Forwards payment-creation risk hold upserts and clears to OrderSyncTaskService, limiting each
 * call to 15 seconds.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHold
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearance
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldCoordinator
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 支付风控暂挂的协调器；超时按失败处理。
 */
class OrderPaymentRiskHoldCoordinator : PaymentCreationRiskHoldCoordinator {
	override suspend fun upsert(
		hold: PaymentCreationRiskHold,
		expectedShopToken: ShopDataScopeToken
	): Boolean {
		// On timeout withTimeoutOrNull yields null, which the elvis turns into false, the same
		// outcome as a failed upsert.
		return withTimeoutOrNull(15_000L) {
			OrderSyncTaskService.upsertOrderPaymentRiskHold(hold, expectedShopToken)
		} ?: false
	}

	override suspend fun clear(
		orderId: Long,
		clearance: PaymentCreationRiskHoldClearance,
		expectedShopToken: ShopDataScopeToken
	): Boolean {
		// Uses the same 15,000 ms limit as upsert, and a timeout again reports false.
		return withTimeoutOrNull(15_000L) {
			OrderSyncTaskService.clearOrderPaymentRiskHold(orderId, clearance, expectedShopToken)
		} ?: false
	}
}
