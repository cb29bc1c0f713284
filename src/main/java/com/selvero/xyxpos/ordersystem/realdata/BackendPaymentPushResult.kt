/*
 * Enumerates six payment push outcomes, with UNKNOWN as a separate value.
 */
package com.selvero.xyxpos.ordersystem.realdata

enum class BackendPaymentPushResult {
    PAID,
    PROCESSING,
    REFUNDED,
    CANCELLED,
    FAILED,
    UNKNOWN,
}
