/*
 * An IllegalStateException whose message is always OFFLINE_ORDER_PAYMENT_ALLOWED.
 */
package com.selvero.xyxpos.core.data.payment

class OfflineOrderPaymentAllowed : IllegalStateException("OFFLINE_ORDER_PAYMENT_ALLOWED")
