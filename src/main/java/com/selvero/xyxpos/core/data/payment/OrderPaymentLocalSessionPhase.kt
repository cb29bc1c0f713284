/*
 * Local payment session phases; recovery reopens a CONSUMED session before resuming its commit.
 */
package com.selvero.xyxpos.core.data.payment

enum class OrderPaymentLocalSessionPhase {
    ACQUIRED,
    COMMITTING,
    CONSUMED,
}
