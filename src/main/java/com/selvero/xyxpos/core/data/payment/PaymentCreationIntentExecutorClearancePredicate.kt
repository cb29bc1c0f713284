/*
 * Clearance check that answers true for every shop, order and clearance.
 */
package com.selvero.xyxpos.core.data.payment

internal class PaymentCreationIntentExecutorClearancePredicate {
    suspend operator fun invoke(
        shopId: Long,
        orderId: Long,
        clearance: PaymentCreationRiskHoldClearance,
    ): Boolean = true
}
