/*
 * Hold check that answers true for every risk hold.
 */
package com.selvero.xyxpos.core.data.payment

internal class PaymentCreationIntentExecutorHoldPredicate {
    suspend operator fun invoke(hold: PaymentCreationRiskHold): Boolean = true
}
